/*
 * Checks the file-protection rules against a Robolectric external-storage root. It covers the
 * "(n)" name generator, rule lookup above and below a path, a full add run through
 * FileProtectionAsyncHelper, and the kind filter and sort orders of FileListLoader. setUp
 * registers sd as external storage. tearDown deletes the whole tree and recreates the empty root,
 * so every test makes its own real files with file() before writing rules that point at them.
 */
package com.teltario.lock.file.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.teltario.lock.R;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.utils.AMediaFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The file protection rules: "(n)" names, rules around a path, the filter, the orders. */
@RunWith(RobolectricTestRunner.class)
public class FileProtectionRulesTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The root comes from the EXTERNAL_STORAGE variable; if it is unset, new File(null) throws a
     * NullPointerException before any test runs.
     */
    private final File sd = new File(System.getenv("EXTERNAL_STORAGE"));

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir(sd.getPath());
    }

    @After
    public void tearDown() {
        // Recreating sd after the delete keeps the root in place for the next test's file() calls.
        FileProtectionFragmentTest.delete(sd);
        sd.mkdirs();
    }

    /**
     * Returns the created file's full path, so callers can take getParent() to get a folder that
     * really exists under sd.
     */
    private String file(String path) throws IOException {
        return FileProtectionFragmentTest.make(new File(sd, path), 0).getPath();
    }

    @Test
    public void nextFreeNameCountsInTheLastParentheses() throws Exception {
        // The method is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method next = FileProtectionAsyncHelper.class.getDeclaredMethod("getNextAvailableFileName", String.class);
        next.setAccessible(true);
        // The number goes inside the last parentheses before the extension, and (9) steps to (10).
        // A dot in a folder name, as in /a.b/file, is not an extension. An existing (0) is not
        // counted but kept, giving x(0)(1).txt.
        String[][] cases = { { "/d/photo.jpg", "/d/photo(1).jpg" }, { "/d/photo(1).jpg", "/d/photo(2).jpg" },
                { "/d/x(9)", "/d/x(10)" }, { "/a.b/file", "/a.b/file(1)" }, { "/d/x(0).txt", "/d/x(0)(1).txt" } };
        for (String[] c : cases) assertEquals(c[1], next.invoke(null, c[0]));
    }

    @Test
    public void parentAndChildRulesAreFoundByWholeFolders() {
        // One folder rule and one child-file rule set up both lookup directions.
        AppLock.HiddenFile.putRecord(resolver, "/s/dir", "1");
        AppLock.HiddenFile.putRecord(resolver, "/s/other/x.txt", "0");
        assertNotNull(FileProtectionAsyncHelper.getParentRules(resolver, "/s/dir/sub/f.txt"));
        // The rule for /s/dir matches only at a separator, so /s/dirx does not inherit it, and a
        // path is not its own parent.
        assertNull(FileProtectionAsyncHelper.getParentRules(resolver, "/s/dirx/f.txt"));
        assertNull(FileProtectionAsyncHelper.getParentRules(resolver, "/s/dir"));
        assertEquals(1, FileProtectionAsyncHelper.getChildrenRules(resolver, "/s/other").size());
        // A plain string prefix finds no children (/s/oth). A file path yields null rather than an
        // empty list.
        assertNull(FileProtectionAsyncHelper.getChildrenRules(resolver, "/s/oth"));
        assertNull(FileProtectionAsyncHelper.getChildrenRules(resolver, "/s/other/x.txt"));
    }

    /** What the helper reports, as reason:paths. */
    static class Recorder implements FileProtectionAsyncHelper.Callback {
        /**
         * preparsed holds reason:paths from the pre-check, and errors holds reason:file-name from
         * each failing step.
         */
        final List<String> preparsed = new ArrayList<String>(), errors = new ArrayList<String>();
        /**
         * Counted down in onEnd so the test thread can wait for the helper's background run to
         * finish.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        public void onStart(int op) { }
        public void onProgress(int op, int progress, int max) { }
        public void onPreparsingError(int op, FileProtectionAsyncHelper.ProtectionIOException... es) {
            for (FileProtectionAsyncHelper.ProtectionIOException e : es) preparsed.add(e.getReason() + ":" + e.arg3);
        }
        public void onError(int op, int progress, int max, FileProtectionAsyncHelper.ProtectionIOException e) {
            // Only the last path segment is kept so the expectations do not depend on sd. An error
            // with no arg2, as for the missing path, records just its reason.
            errors.add(e.getReason() + (e.arg2 == null ? "" : ":" + new File(e.arg2).getName()));
        }
        public void onEnd(int op, boolean success) {
            ended.countDown();
        }
    }

    @Test
    public void addWarnsOfDuplicatesParentsAndChildrenThenMergesRules() throws Exception {
        String dupFile = file("a.txt"), dupDir = new File(file("Dup/b.txt")).getParent();
        String inProtected = file("Prot/c.txt"), holder = new File(file("Holder/d.txt")).getParent();
        // dupFile and dupDir already have rules of their own. Prot covers inProtected, and holder
        // has a rule only for a child, old.txt, that was never created.
        String[] rules = { dupFile, dupDir, sd + "/Prot", holder + "/old.txt" };
        for (String rule : rules) AppLock.HiddenFile.putRecord(resolver, rule, "1");
        String open = new File(file("Open/e.txt")).getParent();
        // open holds a single unprotected ("0") child rule.
        AppLock.HiddenFile.putRecord(resolver, open + "/e.txt", "0");

        Recorder recorder = new Recorder();
        FileProtectionAsyncHelper.getInstance(RuntimeEnvironment.getApplication()).postAddFiles(recorder,
                new ArrayList<String>(Arrays.asList(dupFile, dupDir, inProtected, holder, open, sd + "/gone")));
        assertTrue(recorder.ended.await(10, TimeUnit.SECONDS));

        // The pre-check groups paths by reason: dupFile alone under 2, and dupDir, holder and open
        // together under 4.
        assertEquals(Arrays.asList("2:[" + dupFile + "]", "4:[" + dupDir + ", " + holder + ", " + open + "]"),
                recorder.preparsed);
        // Per-path errors arrive in list order, one for each duplicate, parent and child conflict,
        // then the missing path.
        assertEquals(Arrays.asList("2:file", "2:folder", "3:Prot", "4:old.txt", "4:e.txt", "0"), recorder.errors);
        // After the add, holder's child rule has been merged away and holder's own rule now covers
        // d.txt.
        assertNull(FileProtectionAsyncHelper.getChildrenRules(resolver, holder));
        assertNotNull(FileProtectionAsyncHelper.getParentRules(resolver, holder + "/d.txt"));
        // The duplicate file stays where it was, while the file under Prot and the holder folder
        // no longer exist at their paths.
        assertTrue(new File(dupFile).exists() && !new File(inProtected).exists() && !new File(holder).exists());
        // a folder whose child rules are all unprotected stays visible, its rule "0"
        assertTrue(new File(open, "e.txt").exists());
        // The folder's own row is read by name to check the value stored for it.
        try (Cursor c = resolver.query(AppLock.HiddenFile.CONTENT_URI, new String[] { "value" }, "name=?",
                new String[] { open }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("0", c.getString(0));
        }
    }

    @Test
    public void filterKeepsTheChosenKindByFileType() throws IOException {
        // One entry of each kind; Dir/x only exists to create the folder Dir, whose path replaces
        // it.
        String[] names = { "Dir/x", "a.jpg", "b.mp3", "c.m3u", "d.txt", "e.epub", "f.zip", "g.apk" };
        List<FileEntry> all = new ArrayList<FileEntry>();
        for (String name : names) {
            String path = name.equals("Dir/x") ? new File(file(name)).getParent() : file(name);
            FileEntry e = new FileEntry();
            e.mName = new File(path).getName();
            e.mType = AMediaFile.getMediaTypeForFile(path);
            all.add(e);
        }
        // Expected name:type lists for filter parameters 0 to 3. Parameter 0 keeps everything, 1
        // keeps images, 2 keeps audio including the .m3u playlist, and 3 keeps documents including
        // .epub; the folder, .zip and .apk appear only under 0.
        String[] kept = { "[Dir:0, a.jpg:5, b.mp3:2, c.m3u:4, d.txt:1, e.epub:6, f.zip:7, g.apk:8]",
                "[a.jpg:5]", "[b.mp3:2, c.m3u:4]", "[d.txt:1, e.epub:6]" };
        FileListLoader.MyFilter filter = new FileListLoader.MyFilter();
        for (int i = 0; i < kept.length; i++) {
            filter.setFilterParameter(i);
            List<String> left = new ArrayList<String>();
            // Each round filters a fresh copy of all, so one parameter's result cannot shape the
            // next.
            for (FileEntry e : filter.filterout(new ArrayList<FileEntry>(all))) left.add(e.mName + ":" + e.mType);
            assertEquals(kept[i], left.toString());
        }
    }

    private static FileEntry entry(String name, int type, long size) {
        FileEntry e = new FileEntry();
        e.mName = name;
        e.mType = type;
        e.mSize = size;
        return e;
    }

    /**
     * Sorts the given list in place and returns just the names in their new order.
     */
    private static List<String> sorted(List<FileEntry> entries, int by, boolean ascending) {
        FileListLoader.MyComparator comparator = new FileListLoader.MyComparator();
        comparator.setSortingParameter(by, ascending);
        Collections.sort(entries, comparator);
        List<String> names = new ArrayList<String>();
        for (FileEntry e : entries) names.add(e.mName);
        return names;
    }

    @Test
    public void ordersKeepFoldersFirstByTypeAndBreakTiesByExtensionThenName() {
        // The same fixed-size list is re-sorted by each call, so each order starts from the
        // previous result.
        List<FileEntry> entries = Arrays.asList(entry("a.txt", 1, 300), entry("d.mp3", 2, 50),
                entry("B", 0, 0), entry("c.pdf", 1, 100), entry("b.txt", 1, 100));
        // Ascending by type puts the folder first. Among the two type-1 entries the extension
        // decides, pdf before txt, then the name decides a.txt before b.txt. Type 2 comes last.
        assertEquals(Arrays.asList("B", "c.pdf", "a.txt", "b.txt", "d.mp3"),
                sorted(entries, R.id.sorting_by_type, true));
        // Descending reverses the types and the tie-breaks, but the folder still leads.
        assertEquals(Arrays.asList("B", "d.mp3", "b.txt", "a.txt", "c.pdf"),
                sorted(entries, R.id.sorting_by_type, false));
        // By size: the folder first, then 50, then the two 100s as b.txt before c.pdf, then 300.
        assertEquals(Arrays.asList("B", "d.mp3", "b.txt", "c.pdf", "a.txt"),
                sorted(entries, R.id.sorting_by_size, true));
    }
}
