/*
 * Tests for the file protection tab of the main screen in a tablet-width layout. HiddenFile rows
 * map a path under external storage to "1" or "0". A "1" row's item sits under the protected root
 * and shows the hidden mark, while a "0" row's item stays at its path. Work runs on the singleton
 * FileProtectionAsyncHelper's handler thread, which posts results to the main thread. The helper
 * can stop to wait on its own monitor until a warning dialog is acknowledged. idle() therefore
 * waits for the helper's looper to drain before running the main looper, and tearDown wakes a
 * waiting helper and empties storage so each test starts clean.
 */
package com.teltario.lock.file.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.teltario.lock.R;
import com.teltario.lock.activity.AppLockerV4;
import com.teltario.lock.activity.Start;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.shadows.PhoneMediaProvider;
import com.teltario.lock.shadows.ShadowActivityManagerNative;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

/** The protected files list, adding, locking, unlocking, removing protection and sorting, in the
 * main screen's File protection tab (pad). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class FileProtectionFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root of external storage; rules() and row() strip this prefix, so assertions read like
     * "/DCIM/a.jpg".
     */
    private final File sd = new File(System.getenv("EXTERNAL_STORAGE"));
    private ActivityController<AppLockerV4> controller;
    private Activity activity;
    private FileProtectionFragment frag;

    @Before
    public void setUp() {
        // The phone's user storage volume (init's EXTERNAL_STORAGE); loads run on the calling thread.
        ShadowEnvironment.addExternalDir(sd.getPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers the media provider under the MediaStore authority, so index() and indexed() go
        // through a working provider.
        Robolectric.setupContentProvider(PhoneMediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        ShadowActivityManagerNative.reset();
        // notifyAll needs the helper's monitor to be held, or it throws
        // IllegalMonitorStateException.
        synchronized (FileProtectionAsyncHelper.getInstance(app)) {
            FileProtectionAsyncHelper.getInstance(app).notifyAll(); // a helper left waiting on a warning
        }
        // Empties storage, including the protected root, and recreates the root so the next test
        // starts with no files.
        delete(sd);
        sd.mkdirs();
    }

    /**
     * Deletes children first because File.delete fails on a directory that is not empty.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    private File file(String path, int size) throws IOException {
        return make(new File(sd, path), size);
    }

    /**
     * Creates the parent folders, then writes size zero bytes, so the file length equals size.
     */
    static File make(File f, int size) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /**
     * The hidden copy of a file is the protected root followed by the file's full path, so
     * "DCIM/a.jpg" under sd maps to the root plus sd's path plus "/DCIM/a.jpg".
     */
    private static File hidden(File f) {
        return new File(FileEntry.getProtectedRootDir() + f.getPath());
    }

    private void open() throws InterruptedException {
        // Stores tab 1 as selected before the activity is built, so the main screen opens on file
        // protection; commit() writes it synchronously.
        app.getSharedPreferences("tab_switch", 0).edit().putInt("selected", 1).commit();
        controller = Robolectric.buildActivity(AppLockerV4.class).setup();
        activity = controller.get();
        frag = (FileProtectionFragment) activity.getFragmentManager().findFragmentByTag("fileprotection");
        idle();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper on each pass in
     * case the condition waits on main-thread work, then asserts the condition.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Looper helper() {
        // The helper's dispatching handler is read as a Handler to reach the looper of its worker
        // thread.
        return ((Handler) FileProtectionAsyncHelper.getInstance(app).mFileDispatchingHandler).getLooper();
    }

    /** Lets the helper finish its work, then the main thread its dialogs and reloads. */
    private void idle() throws InterruptedException {
        await(() -> shadowOf(helper()).isIdle());
        // 100 ms of main-looper time also runs delayed posts such as dialog dismissals and list
        // reloads.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void pick(File... files) {
        frag.getView().findViewById(R.id.add_file).performClick();
        // The add button must ask a file picker for multiple selection; the test answers with the
        // file URIs in EXTRA_STREAM, as the picker would.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.teltario.filemanager.action.MULTIPLE_SELECTION", request.getAction());
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File f : files) uris.add(Uri.fromFile(f));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
    }

    /**
     * Reads every rule with the storage prefix stripped; a TreeMap keeps the keys sorted, so
     * toString is stable, for example "{/DCIM/a.jpg=1, /Docs=1}".
     */
    private Map<String, String> rules() {
        Map<String, String> rules = new TreeMap<String, String>();
        Cursor c = app.getContentResolver().query(AppLock.HiddenFile.CONTENT_URI,
                new String[] { "name", "value" }, null, null, null);
        while (c.moveToNext()) rules.put(c.getString(0).substring(sd.getPath().length()), c.getString(1));
        c.close();
        return rules;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A row as the user sees it: name, size, path, icon, hidden mark. */
    private String row(int i) {
        ListView list = frag.getListView();
        View v = list.getAdapter().getView(i, null, list);
        Drawable icon = ((ImageView) v.findViewById(R.id.item_icon)).getDrawable();
        String iconName = null;
        for (Map.Entry<Integer, Drawable> e : FileEntry.sIconMapping.entrySet())
            if (e.getValue() == icon) iconName = app.getResources().getResourceEntryName(e.getKey());
        return text(v, R.id.item_name) + "|" + text(v, R.id.item_size) + "|"
                + text(v, R.id.item_path).substring(sd.getPath().length()) + "|" + iconName
                + (v.findViewById(R.id.item_icon_mask).getVisibility() == View.VISIBLE ? "|hidden" : "");
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < frag.mAdapter.getCount(); i++) names.add(frag.mAdapter.getItem(i).mName);
        return names;
    }

    private String emptyText() {
        return ((TextView) frag.getListView().getEmptyView()).getText().toString();
    }

    /**
     * Formatted the same way the list formats sizes, so expected rows match on any locale.
     */
    private String size(int bytes) {
        return Formatter.formatFileSize(app, bytes);
    }

    @Test
    public void listShowsEachRuleAndFiltersByTabAndSpinner() throws Exception {
        // The photo exists only as a hidden copy and the song only at its own path. The Zeta
        // folder exists only hidden, and gone.pdf has a rule but no file at all.
        File photo = new File(sd, "DCIM/a.jpg"), song = file("Music/b.mp3", 2000);
        make(hidden(photo), 3000);
        make(hidden(new File(sd, "Zeta/x.txt")), 10);
        AppLock.HiddenFile.putRecord(app.getContentResolver(), photo.getPath(), "1");
        AppLock.HiddenFile.putRecord(app.getContentResolver(), song.getPath(), "0");
        AppLock.HiddenFile.putRecord(app.getContentResolver(), sd + "/Zeta", "1");
        AppLock.HiddenFile.putRecord(app.getContentResolver(), sd + "/gone.pdf", "0");
        open();

        // The folder comes first with a blank size, the hidden photo shows its hidden copy's size,
        // and the missing gone.pdf shows size 0 and the plain file icon.
        assertEquals(Arrays.asList("Zeta||/Zeta|asus_ep_ic_media_folder_a|hidden",
                "a.jpg|" + size(3000) + "|/DCIM/a.jpg|asus_ep_ic_media_photo_a|hidden",
                "b.mp3|" + size(2000) + "|/Music/b.mp3|asus_ep_ic_media_music",
                "gone.pdf|" + size(0) + "|/gone.pdf|asus_ep_ic_media_file"),
                Arrays.asList(row(0), row(1), row(2), row(3)));

        TabHost tabs = (TabHost) frag.getView().findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1); // Robolectric's TabHost keeps no tab views to click
        idle();
        // Tab 1 shows only the photo, and tab 3 (documents) is empty with its own empty text.
        assertEquals(Collections.singletonList("a.jpg"), names());
        tabs.setCurrentTab(3);
        idle();
        assertEquals(0, frag.mAdapter.getCount());
        assertEquals("No protected documents", emptyText());

        ((Spinner) frag.getView().findViewById(R.id.type_filter)).setSelection(2);
        idle();
        assertEquals(Collections.singletonList("b.mp3"), names());
        assertEquals("No protected music", emptyText());
    }

    @Test
    public void headersAndSortDialogOrderFiles() throws Exception {
        // Three files of different sizes in different folders, plus the folder w/Dir added as a
        // rule of its own.
        String[][] files = { { "x/a.jpg", "2000" }, { "z/b.mp3", "1000" }, { "y/c.txt", "3000" } };
        for (String[] f : files)
            AppLock.HiddenFile.putRecord(app.getContentResolver(), file(f[0], Integer.parseInt(f[1])).getPath(), "0");
        AppLock.HiddenFile.putRecord(app.getContentResolver(), file("w/Dir/in", 1).getParent(), "0");
        open();
        // By default the folder comes before the files, and the files are sorted by name.
        assertEquals(Arrays.asList("Dir", "a.jpg", "b.mp3", "c.txt"), names());

        // Clicking the name header reverses the order; the size header then sorts smallest first,
        // with the folder before b (1000), a (2000) and c (3000).
        frag.getView().findViewById(R.id.sorting_by_name).performClick();
        idle();
        assertEquals(Arrays.asList("c.txt", "b.mp3", "a.jpg", "Dir"), names());
        frag.getView().findViewById(R.id.sorting_by_size).performClick();
        idle();
        assertEquals(Arrays.asList("Dir", "b.mp3", "a.jpg", "c.txt"), names());

        // Each sort choice is found by its label, so the test does not depend on where it sits in
        // the dialog. Largest first moves Dir to the end, Type puts c.txt, b.mp3, a.jpg after Dir,
        // and Path follows the folders w, x, y, z.
        String[] choices = { "Size (largest first)", "Type", "Path" };
        String[] orders = { "[c.txt, a.jpg, b.mp3, Dir]", "[Dir, c.txt, b.mp3, a.jpg]", "[Dir, a.jpg, c.txt, b.mp3]" };
        for (int i = 0; i < choices.length; i++) {
            shadowOf(activity).clickMenuItem(R.id.menu_sort_item);
            idle();
            AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                    .findFragmentByTag("SortTypeSelectDialog")).getDialog();
            shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(choices[i]));
            idle();
            assertEquals(choices[i], orders[i], names().toString());
        }
    }

    /** A row of the media index for f, as the phone's scanner writes it. */
    private void index(File f) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Files.FileColumns.DATA, f.getPath());
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
    }

    private int indexed(File f) {
        Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
                "_data=?", new String[] { f.getPath() }, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void addedFilesMoveUnderTheProtectedRootWithWarnings() throws Exception {
        open();
        File photo = file("DCIM/a.jpg", 10), note = file("Docs/note.txt", 10);
        // The photo is indexed, so the check that follows can show that hiding it removes its
        // index row.
        index(photo);
        // Picks a file and a whole folder; the folder's rule covers the note inside it, so the
        // note gets no rule of its own.
        pick(photo, note.getParentFile());
        idle();
        assertTrue(hidden(photo).exists() && hidden(note).exists());
        assertFalse(photo.exists() || note.getParentFile().exists());
        assertEquals(0, indexed(photo));
        assertEquals("{/DCIM/a.jpg=1, /Docs=1}", rules().toString());
        assertEquals(Arrays.asList("Docs", "a.jpg"), names());

        // An existing rule for Pics/old.jpg, with no file behind it.
        AppLock.HiddenFile.putRecord(app.getContentResolver(), new File(sd, "Pics/old.jpg").getPath(), "1");
        // Each pick triggers one warning: a.jpg again after it was already protected, a new file
        // inside the protected Docs, and a folder that holds the protected old.jpg.
        File[] picks = { file("DCIM/a.jpg", 10), file("Docs/new.txt", 10), file("Pics/c.jpg", 10).getParentFile() };
        String[] warnings = { "These items are already protected:\na.jpg",
                "These items are inside a folder that is already protected:\nnew.txt",
                "These folders hold items that are already protected:\nPics" };
        for (int i = 0; i < picks.length; i++) {
            pick(picks[i]);
            // While the warning shows, the progress dialog must stay up behind it.
            await(() -> activity.getFragmentManager().findFragmentByTag("warning") != null);
            DialogFragment progress = (DialogFragment) activity.getFragmentManager().findFragmentByTag("progressing");
            assertTrue(progress.getDialog().isShowing());
            AlertDialog warning = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                    .findFragmentByTag("warning")).getDialog();
            View content = warning.getWindow().getDecorView();
            assertEquals(warnings[i], text(content, R.id.the_first_line) + "\n" + text(content, R.id.the_middle_line));
            // Presses OK only once the helper thread is waiting for the acknowledgement.
            await(() -> helper().getThread().getState() == Thread.State.WAITING);
            warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(progress.getDialog() != null && progress.getDialog().isShowing());
        }
        // The repeated a.jpg is left at its own path. The Pics folder's rule takes the place of
        // the old.jpg rule, as the final rules show.
        assertTrue(new File(sd, "DCIM/a.jpg").exists());
        assertTrue(hidden(picks[1]).exists() && hidden(new File(sd, "Pics/c.jpg")).exists());
        assertEquals("{/DCIM/a.jpg=1, /Docs=1, /Pics=1}", rules().toString());
        assertEquals(Arrays.asList("Docs", "Pics", "a.jpg"), names());
    }

    @Test
    public void warningThatArrivesAfterTheScreenClosedLetsTheHelperGoOn() throws Exception {
        open();
        File note = file("a.txt", 10);
        AppLock.HiddenFile.putRecord(app.getContentResolver(), note.getPath(), "1");
        // Holding the helper pins the worst order: the screen closes and the main thread runs
        // before the helper has begun to wait for the warning's acknowledgement.
        synchronized (FileProtectionAsyncHelper.getInstance(app)) {
            pick(note);
            // Waits until the helper is blocked on the monitor this test holds, then destroys the
            // screen before the helper can start waiting.
            for (int i = 0; i < 500 && helper().getThread().getState() != Thread.State.BLOCKED; i++) Thread.sleep(10);
            assertEquals(Thread.State.BLOCKED, helper().getThread().getState());
            controller.pause().stop().destroy();
            ShadowLooper.idleMainLooper();
        }
        // Once the monitor is released, the helper must still finish and leave the rule unchanged.
        await(() -> shadowOf(helper()).isIdle());
        assertEquals("{/a.txt=1}", rules().toString());
    }

    private void tapRow(int i) {
        // A null view with position i and id i selects the row as a tap would, opening or
        // extending the action mode.
        frag.getListView().performItemClick(null, i, i);
    }

    private Button selectionMenu() {
        // The action mode's custom view shows the selection count on this button.
        return (Button) frag.mActionMode.getCustomView().findViewById(R.id.selection_menu);
    }

    private void popup(String item) {
        selectionMenu().performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(item, popup.getMenu().getItem(0).getTitle().toString());
        // Checks the popup's first item title, then calls its listener directly with that item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
    }

    private void action(int id) throws InterruptedException {
        // performIdentifierAction returns true only when the action mode handled the id.
        assertTrue(frag.mActionMode.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    @Test
    public void actionModeLocksUnlocksAndRemovesProtection() throws Exception {
        // The photo is hidden with rule "1", and the Docs folder is visible with rule "0".
        File photo = new File(sd, "DCIM/a.jpg"), note = file("Docs/b.txt", 20), docs = note.getParentFile();
        make(hidden(photo), 10);
        AppLock.HiddenFile.putRecord(app.getContentResolver(), photo.getPath(), "1");
        AppLock.HiddenFile.putRecord(app.getContentResolver(), docs.getPath(), "0");
        open();

        // One tap selects one row, Select all selects both, and Deselect all ends the action mode.
        tapRow(1);
        assertEquals("1 item selected", selectionMenu().getText().toString());
        popup("Select all");
        assertEquals("2 items selected", selectionMenu().getText().toString());
        popup("Deselect all");
        assertEquals(null, frag.mActionMode);

        // A new 5-byte a.jpg now holds the name, so unlocking restores the 10-byte hidden copy as
        // a(1).jpg and passes that path to the media scanner.
        file("DCIM/a.jpg", 5);
        tapRow(1);
        action(R.id.action_unlock_file);
        assertEquals(null, frag.mActionMode);
        File restored = new File(sd, "DCIM/a(1).jpg");
        assertEquals(10, restored.length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(restored.getPath()));
        assertEquals("{/DCIM/a.jpg=0, /Docs=0}", rules().toString());

        // Locking both rows moves the photo and the whole Docs folder under the protected root and
        // sets both rules to "1".
        tapRow(0);
        tapRow(1);
        action(R.id.action_lock_file);
        assertTrue(hidden(photo).exists() && hidden(note).exists() && !docs.exists());
        assertEquals("{/DCIM/a.jpg=1, /Docs=1}", rules().toString());
        assertTrue(row(0).endsWith("|hidden") && row(1).endsWith("|hidden"));

        // Removing protection from both rows moves everything back, indexes Docs once, and deletes
        // both rules, leaving the list empty.
        tapRow(0);
        popup("Select all");
        action(R.id.action_remove_protection);
        assertEquals(20, note.length());
        assertEquals(1, indexed(docs));
        assertFalse(hidden(photo).exists() || hidden(note).exists());
        assertEquals("{}", rules().toString());
        assertEquals(0, frag.mAdapter.getCount());
        assertEquals("No protected files", emptyText());
    }

    @Test
    public void movesThatFailLeaveTheMediaIndexAsItWas() throws Exception {
        // a plain file holds the name of the folder each move needs, so both renames fail
        File photo = file("DCIM/a.jpg", 10), note = new File(sd, "Notes/c.txt");
        // A plain file takes the name of the hidden DCIM folder, so locking a.jpg cannot move it
        // there; it must stay indexed once.
        make(hidden(photo.getParentFile()), 1);
        make(hidden(note), 20);
        // A plain file named Notes blocks unlocking c.txt, so its hidden copy stays and the
        // scanner is never given its path.
        make(note.getParentFile(), 1);
        index(photo);
        AppLock.HiddenFile.putRecord(app.getContentResolver(), photo.getPath(), "0");
        AppLock.HiddenFile.putRecord(app.getContentResolver(), note.getPath(), "1");
        open();

        tapRow(0);
        action(R.id.action_lock_file);
        assertTrue(photo.exists());
        assertEquals(1, indexed(photo));
        tapRow(1);
        action(R.id.action_unlock_file);
        assertTrue(hidden(note).exists());
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(note.getPath()));
    }

    @Test
    public void cancelledPickAfterLeavingForAnotherAppRestartsAtStart() throws Exception {
        open();
        frag.getView().findViewById(R.id.add_file).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Starting the picker registers one watcher on the front task.
        assertEquals(1, ShadowActivityManagerNative.getWatchers().size());
        // A cancel while the main screen is still in front only removes the watcher.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        assertEquals(0, ShadowActivityManagerNative.getWatchers().size());

        shadowOf(activity).clickMenuItem(R.id.add_files_action);
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.baseActivity = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Activity.ACTIVITY_SERVICE));
        am.setTasks(Collections.singletonList(other));
        // Another app's task is in front when the watcher is told the front task changed.
        ShadowActivityManagerNative.frontTaskChanged();
        // Clears earlier starts, so the next read sees only the activity started by the cancel.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A cancel after leaving for another app finishes the screen, restarts at Start and
        // removes the watcher.
        assertTrue(activity.isFinishing());
        assertEquals(Start.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, ShadowActivityManagerNative.getWatchers().size());
    }
}
