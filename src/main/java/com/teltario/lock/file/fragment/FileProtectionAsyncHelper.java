/*
 * Moves files and folders between their normal location and a mirror tree under the protected root
 * directory, and keeps one rule per path in the AppLock hidden-file provider whose value marks it
 * hidden ("1") or not ("0"). Callers get the singleton and post add, protect, unprotect or delete
 * batches. Each batch is queued as a message to a handler on one background thread, so batches run
 * one at a time in the order they were posted. The handler walks the paths, calls the matching
 * per-path method, and reports start, progress, errors and end through the caller's Callback on
 * that background thread. Adding also reconciles the new path with existing duplicate, ancestor
 * and descendant rules before moving anything.
 */
package com.teltario.lock.file.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.teltario.lock.debug.MyLog;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.utils.MediaProviderSyncHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileProtectionAsyncHelper
{
    /**
     * Receives batch events on the worker thread, not the UI thread. op is one of the handler's
     * MSG_ constants. progress is the 1-based index of the path being handled, reported before
     * that path is processed, and max is the batch size.
     */
    public interface Callback
    {
        public void onStart( int op );
        
        /**
         * Only the add batch calls this, once, before any file is touched. Each exception's arg3
         * holds the list of paths in that category.
         */
        public void onPreparsingError( int op, ProtectionIOException... exception );
        
        public void onProgress( int op, int progress, int max );
        
        public void onError( int op, int progress, int max, ProtectionIOException exception );
        
        public void onEnd( int op, boolean success );
    }
    
    /**
     * Carries a reason code plus extra detail fields that addFile and the add pre-parse fill in
     * for the callback.
     */
    public static class ProtectionIOException extends IOException
    {
        private static final long serialVersionUID = 1L;
        
        public static final int PROTECTION_FAIL_FILE_NOT_FOUND       = 0;// standard IOException
        public static final int PROTECTION_FAIL_FILE_EXISTS          = 1;// standard IOException
        public static final int PROTECTION_FAIL_DUPLICATED_RULE      = 2;// a rule for the same path exists
        public static final int PROTECTION_FAIL_MERGED_TO_PARENT_RULE= 3;// folder rule exists, when we add a file.
        public static final int PROTECTION_FAIL_MERGE_CHILDREN_RULES = 4;// child rule exists, when we add a folder
        
        /**
         * Indexed by the reason constants, so a reason outside 0..4 makes the constructor throw
         * ArrayIndexOutOfBoundsException. The chosen entry becomes the exception message.
         */
        private static final String[] REASONS = {
            "PROTECTION_FAIL_FILE_NOT_FOUND",
            "PROTECTION_FAIL_FILE_EXISTS",
            "PROTECTION_FAIL_DUPLICATED_RULE",
            "PROTECTION_FAIL_MERGED_TO_PARENT_RULE",
            "PROTECTION_FAIL_MERGE_CHILDREN_RULES"
        };
        
        private int mReason = PROTECTION_FAIL_DUPLICATED_RULE;
        private String mPath = "";
        
        /**
         * Set by addFile to 1 when the conflicting rule is marked hidden, and to 0 otherwise.
         */
        public int arg1;
        /**
         * Holds "file" or "folder" for a duplicate rule, the parent rule's path for a parent
         * merge, or the first child rule's path for a children merge.
         */
        public String arg2;
        /**
         * The pre-parse stores the ArrayList of affected paths here.
         */
        public Object arg3;
        
        /**
         * Leaves the path null, as the not-found throws do.
         */
        public static ProtectionIOException newInstance( int reason ) {
            return newInstance(reason, null);
        }
        
        public static ProtectionIOException newInstance( int reason, String path ) {
            return new ProtectionIOException(reason, path);
        }
        
        private ProtectionIOException( int reason, String path ) {
            super(REASONS[reason]);
            mReason = reason;
            mPath = path;
        }
        
        public int getReason() {
            return mReason;
        }
    }
    
    static FileProtectionAsyncHelper sFileProtectionAsyncHelper = null;
    
    /**
     * Lazily creates the one shared instance together with its worker thread. Once the instance
     * exists, the context passed to later calls is ignored.
     */
    public static final FileProtectionAsyncHelper getInstance( Context ctx ) {
        if ( null == sFileProtectionAsyncHelper ) {
            synchronized(FileProtectionAsyncHelper.class)
            {
                sFileProtectionAsyncHelper = new FileProtectionAsyncHelper(ctx);
            }
        }
        return sFileProtectionAsyncHelper;
    }
    
    /**
     * Returns the text after the last separator. For example "/a/b.txt" gives "b.txt", while a
     * path with no separator, or the single-character path "/", is returned unchanged.
     */
    public static String getFileName( String path ) {
        int lastslash = path.lastIndexOf(File.separatorChar);
        boolean no_root = !( lastslash == -1 || path.length() == 1 );

        return no_root ? path.substring(lastslash+1) : path;
    }
    
    /**
     * Builds a sibling name that differs by a numbered suffix before the extension. "/x/a.txt"
     * becomes "/x/a(1).txt" and "/x/a(1).txt" becomes "/x/a(2).txt". Callers loop on it until the
     * name is free.
     */
    private static String getNextAvailableFileName( String pathname ) {
        String rs;
        
        int lastdot = pathname.lastIndexOf('.');
        int lastslash = pathname.lastIndexOf(File.separatorChar);
        
        // A dot before the last separator belongs to a folder name, not an extension. So
        // "/x.d/readme" is treated as having no extension and becomes "/x.d/readme(1)".
        lastdot = ( lastdot < lastslash ) ? -1 : lastdot;
        
        String name = ( lastdot >= 0 ) ? pathname.substring(0, lastdot) : pathname;
        String extname = ( lastdot >= 0 ) ? pathname.substring(lastdot) : "";
        
        // Only a trailing "(n)" with n starting 1..9 is incremented, so "a(0)" becomes "a(0)(1)".
        // A value beyond int range makes parseInt throw.
        Pattern pat = Pattern.compile("(.*\\()([1-9][0-9]*)(\\))$");
        Matcher matcher = pat.matcher(name);
        if ( matcher.find() ) {
            int value = Integer.parseInt(matcher.group(2));
            name = matcher.replaceAll("$1" + Integer.toString(value+1) + "$3");
        } else {
            name = name + "(1)";
        }
        rs = name + extname;
        
        return rs;
    }
    
    /**
     * Returns rules for paths strictly below original_path. The trailing separator in the pattern
     * keeps "/a/b" from matching "/a/bc", and "%" or "_" in the path match only themselves.
     * Returns null rather than an empty list when there are no rows; the add pre-parse relies on
     * this null.
     */
    public static List<FileItem> getChildrenRules( ContentResolver resolver, String original_path ) {
        List<FileItem> results = null;
        
        final Cursor c = resolver.query( AppLock.HiddenFile.CONTENT_URI, 
                new String[] { "_id", "name", "value" },
                "name like ? escape '\\'",
                new String[] { original_path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + File.separator + "%" },
                null);
        if( null != c ) {
            try {
                while( c.moveToNext() ) {
                    // The list is created only when the first row arrives, which is what makes the
                    // no-rows result null.
                    if ( null == results ) {
                        results = new ArrayList<FileItem>();
                    }
                    
                    FileItem r = new FileItem();
                    r._id = c.getInt(0);
                    r.path = c.getString(1);
                    // The value column is read as an integer, and only 1 counts as hidden.
                    r.hidden = (c.getInt(2) == 1 );
                    results.add(r);
                }
            } finally {
                c.close();
            }
        }
        return results; 
    }

    /**
     * Finds the nearest ancestor that has a rule, walking upward. For "/a/b/c" it queries "/a/b",
     * then "/a". The prefix before a leading separator (index 0) is never queried, and the first
     * match ends the search.
     */
    public static FileItem getParentRules( ContentResolver resolver, String original_path ) {
        FileItem result = null;
        
        int last_idx_slash = original_path.lastIndexOf( File.separator );
        do {
            if ( last_idx_slash > 0 ) {
                final Cursor c = resolver.query( AppLock.HiddenFile.CONTENT_URI, 
                        new String[] { "_id", "name", "value" },
                        "name = ?",
                        new String[] { original_path.substring(0, last_idx_slash) },
                        null);
                if( null != c ) {
                    try {
                        if( c.moveToFirst() ) {
                            result = new FileItem();
                            result._id = c.getInt(0);
                            result.path = c.getString(1);
                            result.hidden = ( c.getInt(2) == 1 );
                            // Breaking here still runs the finally block, so the cursor is closed
                            // before leaving the loop.
                            break;
                        }
                    } finally {
                        c.close();
                    }
                }
            }
            
            // When last_idx_slash is 0, searching from -1 returns -1, which ends the loop. A path
            // without any separator therefore makes no query at all.
            last_idx_slash = original_path.lastIndexOf( File.separator, last_idx_slash - 1 );
        } while ( last_idx_slash >= 0 );

        return result;
    }
    
    /**
     * Looks up a rule stored for exactly this path. Only the first matching row is used.
     */
    private static FileItem getDuplicatedRules( ContentResolver resolver, String original_path ) {
        FileItem result = null;
        
        final Cursor c = resolver.query( AppLock.HiddenFile.CONTENT_URI, 
                new String[] { "_id", "name", "value" },
                "name = ?",
                new String[] { original_path },
                null);
        if( null != c ) {
            try {
                if( c.moveToFirst() ) {
                    result = new FileItem();
                    result._id = c.getInt(0);
                    result.path = c.getString(1);
                    result.hidden = ( c.getInt(2) == 1 );
                }
            } finally {
                c.close();
            }
        } 
        
        return result;
    }

    Context mCtx;
    FileDispatchingHandler mFileDispatchingHandler;

    /**
     * The HandlerThread is started before getLooper() is called, because getLooper() returns null
     * for a thread that has not started. The thread is never quit, so it lives as long as the
     * process.
     */
    private FileProtectionAsyncHelper( Context ctx ) {
        HandlerThread thread = new HandlerThread("FileProtectionAsyncHelper");
        thread.start();
        mFileDispatchingHandler = new FileDispatchingHandler(thread.getLooper());
        mCtx = ctx;
    }

    public Context getContext() {
        return mCtx;
    }
    
    /**
     * The path list is kept by reference and read later on the worker thread, so changes the
     * caller makes after posting show up in the batch.
     */
    public void postAddFiles( Callback callback, ArrayList<String> original_paths ) {
        Arg a = new Arg(callback, original_paths);
        mFileDispatchingHandler.obtainMessage(FileDispatchingHandler.MSG_ADD_FILES, a).sendToTarget();
    }

    public void postProtectFiles( Callback callback, ArrayList<String> original_paths ) {
        Arg a = new Arg(callback, original_paths);
        mFileDispatchingHandler.obtainMessage(FileDispatchingHandler.MSG_LOCK_FILES, a).sendToTarget();
    }
    
    public void postUnprotectFiles( Callback callback, ArrayList<String> original_paths ) {
        Arg a = new Arg(callback, original_paths);
        mFileDispatchingHandler.obtainMessage(FileDispatchingHandler.MSG_UNLOCK_FILES, a).sendToTarget();
    }

    public void postDeleteFiles( Callback callback, ArrayList<String> original_paths ) {
        Arg a = new Arg(callback, original_paths);
        mFileDispatchingHandler.obtainMessage(FileDispatchingHandler.MSG_DELETE_FILES, a).sendToTarget();
    }

    /**
     * Resolves conflicts with existing rules in a fixed priority: an exact rule first, then an
     * ancestor rule, then descendant rules, and only then a plain protect. Each conflict is
     * reported through arg.error with this item's position before acting on it. Returns false when
     * a move failed or a duplicate file rule blocks the add.
     */
    private boolean addFile( Context ctx, String original_path, Arg arg, int count, int total_count ) throws ProtectionIOException {
        boolean success = true;
        
        File original_file = new File(original_path);
        if ( ! original_file.exists() ) {
            throw ProtectionIOException.newInstance(ProtectionIOException.PROTECTION_FAIL_FILE_NOT_FOUND);
        }

        FileItem parent_rule, duplicate_rule;
        if ( null != ( duplicate_rule = FileProtectionAsyncHelper.getDuplicatedRules( ctx.getContentResolver(), original_path) ) ) {
            // A folder that already has a rule is hidden again and marked "1", which also picks up
            // files added to it since.
            if ( original_file.isDirectory() ) {
                ProtectionIOException e;
                e = ProtectionIOException.newInstance(ProtectionIOException.PROTECTION_FAIL_DUPLICATED_RULE, original_path);
                e.arg1 = duplicate_rule.hidden ? 1 : 0;
                e.arg2 = "folder";
                arg.error(FileDispatchingHandler.MSG_ADD_FILES, count, total_count, e );
                success = protectFile(ctx, original_path);
            } else {
                ProtectionIOException e;
                e = ProtectionIOException.newInstance(ProtectionIOException.PROTECTION_FAIL_DUPLICATED_RULE, original_path);
                e.arg1 = duplicate_rule.hidden ? 1 : 0;
                e.arg2 = "file";
                arg.error(FileDispatchingHandler.MSG_ADD_FILES, count, total_count, e );
                // A file that already has a rule is left as it is and counted as a failure.
                success = false;
            }
        } else if ( null != ( parent_rule = FileProtectionAsyncHelper.getParentRules(ctx.getContentResolver(), original_path) ) ) {
                ProtectionIOException e; 
                e = ProtectionIOException.newInstance(ProtectionIOException.PROTECTION_FAIL_MERGED_TO_PARENT_RULE, original_path);
                e.arg1 = parent_rule.hidden ? 1 : 0;
                e.arg2 = parent_rule.path;
                arg.error(FileDispatchingHandler.MSG_ADD_FILES, count, total_count, e );
                // The parent folder, not the requested path, is hidden and its rule set to "1".
                // This covers the requested path as part of the parent.
                success = protectFile( ctx, parent_rule.path );
        } else {
            List<FileItem> children_rules = FileProtectionAsyncHelper.getChildrenRules(ctx.getContentResolver(), original_path);
            // The empty check is defensive: getChildrenRules returns null rather than an empty
            // list.
            if ( null != children_rules && !children_rules.isEmpty() ) {
                // The merged rule becomes hidden if any child rule was hidden, so no hidden
                // descendant becomes visible through the merge.
                boolean hidden = false;
                for ( FileItem item : children_rules ) {
                    if ( item.hidden ) {
                        hidden = true;
                        break;
                    }
                }
                int i = 0;
                for ( FileItem r : children_rules ) {
                    
                    // Only the first child rule is reported, with its path in arg2. Every child
                    // rule is still removed.
                    if ( ++i == 1 ) {
                        ProtectionIOException e; 
                        e = ProtectionIOException.newInstance(ProtectionIOException.PROTECTION_FAIL_MERGE_CHILDREN_RULES, original_path);
                        e.arg1 = hidden ? 1 : 0;
                        e.arg2 = r.path;
                        arg.error(FileDispatchingHandler.MSG_ADD_FILES, count, total_count, e );
                    }
                    
                    AppLock.HiddenFile.removeRecord( ctx.getContentResolver(), r.path );
                }

                // When no child was hidden, the folder gets a "0" rule and no files are moved.
                if ( hidden ) {
                    success = hideFileInner( ctx, original_path, null );
                }

                AppLock.HiddenFile.putRecord( ctx.getContentResolver(), original_path, hidden ? "1" : "0" );
            } else {
                success = protectFile( ctx, original_path );
            }
        }
        return success;
    }
    
    /**
     * Moves the path into the protected tree and always writes the rule as "1", even when some
     * moves failed. The failure shows only in the return value.
     */
    private boolean protectFile( Context ctx, String original_path ) throws ProtectionIOException {
        File original_file = new File(original_path);
        if ( ! original_file.exists() ) {
            throw ProtectionIOException.newInstance(ProtectionIOException.PROTECTION_FAIL_FILE_NOT_FOUND);
        }
        
        boolean success = hideFileInner( ctx, original_path, null );
        AppLock.HiddenFile.putRecord( ctx.getContentResolver(), original_path, "1" );
        return success;
    }
    
    private boolean unprotectFile( Context ctx, String original_path ) throws ProtectionIOException {
        // The protected location is the root directory prefixed to the full original path. For
        // example "/sdcard/a.jpg" is stored at the root followed by "/sdcard/a.jpg".
        String protected_path = FileEntry.getProtectedRootDir() + original_path;
        File protected_file = new File(protected_path);
        if ( ! protected_file.exists() ) {
            throw ProtectionIOException.newInstance(ProtectionIOException.PROTECTION_FAIL_FILE_NOT_FOUND);
        }
        
        boolean success = unhideFileInner( ctx, protected_path, null );
        // The rule is kept with value "0" rather than removed. deleteFile is the only method here
        // that drops it.
        AppLock.HiddenFile.putRecord( ctx.getContentResolver(), original_path, "0" );
        
        return success;
    }
    
    /**
     * Restores the file to its original place and then removes its rule. The removal runs in
     * finally, so the rule is dropped even when the protected copy is missing and the not-found
     * exception propagates to the caller.
     */
    private boolean deleteFile( Context ctx, String original_path ) throws ProtectionIOException {
        boolean success;
        try {
            success = unprotectFile( ctx, original_path );
        } finally {
            // 1) there is not such a instance
            // 2) delete operation fail
            AppLock.HiddenFile.removeRecord( ctx.getContentResolver(), original_path );
        }
        return success;
    }
    
    /**
     * Recursively renames every file under original_path into the mirror tree and creates the
     * matching folders. Paths in excludes are skipped along with their subtrees. Returns false if
     * any single rename failed, but keeps going for the rest.
     */
    private boolean hideFileInner( Context ctx, String original_path, HashSet<String> excludes ) {
        MyLog.logv("FileProtectionAsyncHelper", "Hiding File ... " + original_path);
        
        boolean success = true;
        String protected_path = FileEntry.getProtectedRootDir() + original_path;
        
        if ( null != excludes && excludes.contains(original_path) ) {
            MyLog.logv("FileProtectionAsyncHelper", "Excluding ... " + original_path);
            success = true;
        } else {
            File original_file = new File(original_path);
            if ( original_file.isDirectory() ) {
                File protected_file = new File(protected_path);
                protected_file.mkdirs();
                
                String underfiles[] = original_file.list();
                if ( null != underfiles ) {
                    for ( String child : underfiles ) {
                        if ( ! hideFileInner(ctx, original_path + File.separator + child, excludes) ) {
                            success = false;
                        }
                    }
                    
                    // The folder is listed again after its children were moved. It is deleted, and
                    // the media provider told, only when nothing stayed behind, so failed renames
                    // keep their parent folder.
                    if ( original_file.list().length == 0 ) {
                        original_file.delete();
                        MediaProviderSyncHelper.getMediaProviderSyncHelper(ctx).deleteFile(original_file, false);
                    }
                }
            } else {
                File protected_file = new File(protected_path);
                protected_file.getParentFile().mkdirs();
                // An existing protected file is never overwritten. The incoming file gets the next
                // free numbered name, such as "a(1).txt" and then "a(2).txt".
                while ( protected_file.exists() ) {
                    protected_file = new File( getNextAvailableFileName( protected_file.getPath() ) );
                    MyLog.logv("FileProtectionAsyncHelper", "DUPLICATED! The next file is: " + protected_file.getPath());
                }
                if( !original_file.renameTo( protected_file ) ) {
                    success = false;
                    MyLog.logw("FileProtectionAsyncHelper", "rename fail: ");
                    MyLog.logv("FileProtectionAsyncHelper", "rename " + original_file + " to " + protected_file + " fail");
                } else {
                    // The media provider is told the original is gone only after a successful
                    // rename.
                    MediaProviderSyncHelper.getMediaProviderSyncHelper(ctx).deleteFile(original_file, false);
                }
            }
        }
        
        return success;
    }
    
    /**
     * Mirrors hideFileInner in reverse, starting from a path inside the protected tree. The
     * original path is recovered by cutting off the root prefix, so protected_path must start with
     * FileEntry.getProtectedRootDir().
     */
    private boolean unhideFileInner( Context ctx, String protected_path, HashSet<String> excludes ) {
        MyLog.logv("FileProtectionAsyncHelper", "Unhiding File ... " + protected_path);

        boolean success = true;
        String original_path = protected_path.substring(FileEntry.getProtectedRootDir().length());
        if ( null != excludes && excludes.contains(original_path) ) {
            MyLog.logv("FileProtectionAsyncHelper", "Excluding ... " + original_path);
            success = true;
        } else {
            File protected_file = new File(protected_path);
            if ( protected_file.isDirectory() ) {
                File original_file = new File(original_path);
                original_file.mkdirs();
                // The restored folder is announced to the media provider before its contents are
                // moved back.
                MediaProviderSyncHelper.getMediaProviderSyncHelper(ctx).addFile(original_file, false);
                
                String[] underfiles = protected_file.list();
                for ( String child : underfiles ) {
                    if ( ! unhideFileInner(ctx, protected_path + File.separator + child, excludes) ) {
                        success = false;
                    }
                }
                
                // The protected folder is removed only when every child was moved out.
                if ( protected_file.list().length == 0 ) {
                    protected_file.delete();
                }
            } else {
                File original_file = new File(original_path);
                original_file.getParentFile().mkdirs();
                // A file that now exists at the original place is kept. The restored file takes a
                // numbered name beside it instead.
                while ( original_file.exists() ) {
                    original_file = new File( getNextAvailableFileName( original_file.getPath() ) );
                    MyLog.logv("FileProtectionAsyncHelper", "DUPLICATED! The next file is: " + original_file.getPath());
                }
                if( ! protected_file.renameTo(original_file) ) {
                    success = false;
                    MyLog.logw("FileProtectionAsyncHelper", "rename fail: ");
                    MyLog.logv("FileProtectionAsyncHelper", "rename " + protected_file + " to " + original_file + " fail");
                } else {
                    MediaProviderSyncHelper.getMediaProviderSyncHelper(ctx).addFile(original_file, false);
                }
            }
        }
        
        return success;
    }

    /**
     * Runs on the helper's worker looper and reaches the helper through the static singleton, so
     * it depends on getInstance having created it. Each case ends with end(op, true), whatever
     * errors were reported during the batch.
     */
    private static class FileDispatchingHandler extends Handler
    {
        static final int MSG_ADD_FILES            = 0;
        static final int MSG_DELETE_FILES         = 1; 
        static final int MSG_LOCK_FILES           = 2; 
        static final int MSG_UNLOCK_FILES         = 3; 

        public FileDispatchingHandler(Looper looper) {
            super(looper);
        }

        /*
         *  obj  - Arg
         */
        @Override
        public void handleMessage(Message msg) {
            Arg arg = (Arg)msg.obj;
            
            switch ( msg.what ) {
            case MSG_ADD_FILES:
                // A batch posted with a null list produces no callbacks at all, not even start.
                if ( null != arg.original_paths ) {
                    arg.start( MSG_ADD_FILES );
                    // The pre-parse sorts paths into categories using only database rules. A path
                    // with an exact rule is a duplicate file or, if it is a folder, joins the
                    // merge list. Otherwise a path with descendant rules joins the merge list, and
                    // otherwise one with an ancestor rule joins with_parents.
                    ArrayList<String> duplicate_files = new ArrayList<String>();
                    ArrayList<String> duplicates_or_with_childrens = new ArrayList<String>();
                    ArrayList<String> with_parents = new ArrayList<String>();

                    for ( String path : arg.original_paths ) {
                        if ( null != FileProtectionAsyncHelper.getDuplicatedRules(
                                sFileProtectionAsyncHelper.getContext().getContentResolver(), path) ) {
                            
                            if ( new File(path).isDirectory() ) {
                                duplicates_or_with_childrens.add(path);
                            } else {
                                duplicate_files.add(path);
                            }
                        } else if ( null != FileProtectionAsyncHelper.getChildrenRules(
                                sFileProtectionAsyncHelper.getContext().getContentResolver(), path) ) {
                            
                            duplicates_or_with_childrens.add(path);
                        } else if ( null != FileProtectionAsyncHelper.getParentRules(
                                sFileProtectionAsyncHelper.getContext().getContentResolver(), path) ) {
                            
                            with_parents.add(path);
                        }
                    }
                    
                    // Parent merges are reported only when there are no duplicate or merge cases.
                    // When both duplicate files and merges exist, for example one file already
                    // ruled and one folder with ruled children, a single call carries two
                    // exceptions.
                    if ( 0 == duplicate_files.size() && 0 == duplicates_or_with_childrens.size() ) {
                        if ( 0 != with_parents.size() ) {
                            ProtectionIOException e = 
                                    ProtectionIOException.newInstance(
                                            ProtectionIOException.PROTECTION_FAIL_MERGED_TO_PARENT_RULE, null);
                            e.arg3 = with_parents;
                            arg.preparsingerror(MSG_ADD_FILES, e);
                        }
                    } else {
                        ProtectionIOException _duplicate = null;
                        if ( 0 != duplicate_files.size() ) {
                            _duplicate = ProtectionIOException.newInstance(ProtectionIOException.PROTECTION_FAIL_DUPLICATED_RULE, null);
                            _duplicate.arg3 = duplicate_files;
                        }
                        
                        ProtectionIOException _merge_children = null;
                        if ( 0 != duplicates_or_with_childrens.size() ) {
                            _merge_children = ProtectionIOException.newInstance(ProtectionIOException.PROTECTION_FAIL_MERGE_CHILDREN_RULES, null);
                            _merge_children.arg3 = duplicates_or_with_childrens;
                        }
                        
                        if ( null != _duplicate && null != _merge_children ) {
                            arg.preparsingerror(MSG_ADD_FILES, _duplicate, _merge_children);
                        } else if ( null != _duplicate ) {
                            arg.preparsingerror(MSG_ADD_FILES, _duplicate);
                        } else if ( null != _merge_children ) {
                            arg.preparsingerror(MSG_ADD_FILES, _merge_children);
                        }
                    }

                    // Processing runs after the pre-parse whatever it reported, because the
                    // callback has no way to cancel the batch. addFile reports each conflict again
                    // per item.
                    int count = 0;
                    int total_count = arg.original_paths.size();
                    for ( String path : arg.original_paths ) {
                        ++count;
                        try {
                            arg.progress(MSG_ADD_FILES, count, total_count);
                            sFileProtectionAsyncHelper.addFile( sFileProtectionAsyncHelper.getContext(), 
                                                                path, 
                                                                arg,
                                                                count, 
                                                                total_count );
                        } catch ( ProtectionIOException e ) {
                            arg.error(MSG_ADD_FILES, count, total_count, e);
                        }
                    }
                    arg.end( MSG_ADD_FILES, true );
                }
                break;
                
            case MSG_DELETE_FILES: 
                if ( null != arg.original_paths ) {
                    arg.start( MSG_DELETE_FILES );
                    int count = 0;
                    int total_count = arg.original_paths.size();
                    for ( String path : arg.original_paths ) {
                        ++count;
                        try {
                            arg.progress(MSG_DELETE_FILES, count, total_count);
                            sFileProtectionAsyncHelper.deleteFile( sFileProtectionAsyncHelper.getContext(), path );
                        } catch ( ProtectionIOException e ) {
                            // Delete failures are only logged. The caller gets no onError for
                            // them.
                            MyLog.logw("FileProtectionAsyncHelper", "MSG_DELETE_FILES error - " + e.getMessage());
                        }
                    }

                    arg.end(MSG_DELETE_FILES, true);
                }
                break;
            
            case MSG_LOCK_FILES: 
                if ( null != arg.original_paths ) {
                    int count = 0;
                    int total_count = arg.original_paths.size();
                    arg.start(MSG_LOCK_FILES);
                    for ( String path : arg.original_paths ) {
                        ++count;
                        try {
                            arg.progress(MSG_LOCK_FILES, count, total_count);
                            sFileProtectionAsyncHelper.protectFile( sFileProtectionAsyncHelper.getContext(), path );
                        } catch ( ProtectionIOException e ) {
                            MyLog.logw("FileProtectionAsyncHelper", "MSG_LOCK_FILES error - " + e.getMessage());
                            arg.error(MSG_LOCK_FILES, count, total_count, e);
                        }
                    }
                    arg.end(MSG_LOCK_FILES, true);
                }
                break;
            
            case MSG_UNLOCK_FILES:
                if ( null != arg.original_paths ) {
                    int count = 0;
                    int total_count = arg.original_paths.size();
                    arg.start(MSG_UNLOCK_FILES);
                    for ( String path : arg.original_paths ) {
                        ++count;
                        try {
                            arg.progress(MSG_UNLOCK_FILES, count, total_count);
                            sFileProtectionAsyncHelper.unprotectFile( sFileProtectionAsyncHelper.getContext(), path );
                        } catch ( ProtectionIOException e ) {
                            MyLog.logw("FileProtectionAsyncHelper", "MSG_UNLOCK_FILES error - " + e.getMessage());
                            arg.error(MSG_UNLOCK_FILES, count, total_count, e);
                        }
                    }
                    arg.end(MSG_UNLOCK_FILES, true);
                }
                break;
            }
        }
    }

    /**
     * One rule row: _id is the provider row id, and hidden is true when the value column is 1.
     */
    private static class FileItem
    {
        int _id;
        String path;
        boolean hidden;
    }
    
    /**
     * Pairs a batch's paths with its callback. The callback may be null, and every notify method
     * then does nothing.
     */
    private static class Arg
    {
        ArrayList<String>  original_paths;
        Callback           callback;
        
        public Arg(Callback _callback, ArrayList<String> paths) {
            original_paths = paths;
            callback = _callback;
        }
        
        public void start( int op ) {
            if ( null != callback ) {
                callback.onStart(op);
            }
        }

        public void end( int op, boolean success ) {
            if ( null != callback ) {
                callback.onEnd(op, success);
            }
        }

        public void progress( int op, int progress, int max ) {
            if ( null != callback ) {
                callback.onProgress(op, progress, max);
            }
        }
        
        public void error( int op, int progress, int max, ProtectionIOException exception ) {
            if ( null != callback ) {
                callback.onError(op, progress, max, exception);
            }
        }
        
        public void preparsingerror( int op, ProtectionIOException... exception ) {
            if ( null != callback ) {
                callback.onPreparsingError(op, exception);
            }
        }
    }
}
