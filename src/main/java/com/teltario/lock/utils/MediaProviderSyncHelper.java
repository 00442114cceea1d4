/*
 * Keeps MediaStore's external files table in step with file changes the app makes. Folders are
 * written into the table directly, together with their parent's row id, while single files are
 * handed to the media scanner. Deletes remove rows by id and can follow the PARENT links to remove
 * a whole subtree. Every path is canonicalized and passed through
 * MyUserEnvironment.getCanonicalPathForUser before it is stored or matched, so inserts and lookups
 * use the same form. addFile and deleteFile call the worker's handleMessage directly, so the work
 * runs synchronously on the caller's thread rather than through the message queue.
 */
package com.teltario.lock.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.teltario.lock.debug.MyLog;
import com.teltario.lock.framework.FrameworkDependency;

import java.io.File;
import java.io.IOException;

public class MediaProviderSyncHelper {
    private static MediaProviderSyncHelper sInstance;
    /**
     * Static but reassigned whenever the constructor runs, so it belongs to the newest instance.
     */
    private static WorkerHandler sWorkerHandler;

    private static final Uri MEDIASTORE_FILES_URI = MediaStore.Files.getContentUri("external");
    /**
     * getFileID reads only column 0, the _ID.
     */
    private static final String[] ALL_PROJECTION = new String[] {
        BaseColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.TITLE,
        MediaStore.Files.FileColumns.PARENT,
    };

    /**
     * deleteFileID reads only column 0, the child's _ID.
     */
    private static final String[] TREE_PROJECTION = new String[] {
        BaseColumns._ID,
        MediaStore.Files.FileColumns.PARENT,
        MediaStore.Files.FileColumns.DATA,
    };

    public static MediaProviderSyncHelper getMediaProviderSyncHelper(Context ctx) {
        // The context matters only on the first call; later calls return the existing instance and
        // ignore it.
        if (sInstance == null) {
            sInstance = new MediaProviderSyncHelper(ctx);
        }
        return sInstance;
    }

    protected MediaProviderSyncHelper(Context ctx) {
        // WorkerHandler uses the implicit Handler() constructor, which binds to the calling
        // thread's Looper, so the first call must come from a thread that has one.
        sWorkerHandler = new WorkerHandler(ctx);
    }

    public void addFile(File f, boolean subfolder) {
        WorkerHandler.Arguments arg = new WorkerHandler.Arguments();
        arg.file = f;
        arg.subfolder = subfolder;
        // The message is built but handled here on the calling thread rather than queued, so this
        // returns only after the work, including any scanner waits, is done.
        sWorkerHandler.handleMessage(sWorkerHandler.obtainMessage(WorkerHandler.MSG_ADD_FILE, arg));
    }

    public void deleteFile(File f, boolean subfolder) {
        WorkerHandler.Arguments arg = new WorkerHandler.Arguments();
        arg.file = f;
        arg.subfolder = subfolder;
        sWorkerHandler.handleMessage(sWorkerHandler.obtainMessage(WorkerHandler.MSG_DELETE_FILE, arg));
    }

    /**
     * Also acts as the scan-completion listener; its own monitor is what addFile waits on while
     * the scanner runs.
     */
    protected static class WorkerHandler extends Handler implements MediaScannerConnection.OnScanCompletedListener {

        private Context mAppContext;
        private ContentResolver mContentResolver;

        public WorkerHandler(Context ctx) {
            // The handler sits in a static field, so it keeps the application context rather than
            // the context passed in.
            mAppContext = ctx.getApplicationContext();
            mContentResolver = ctx.getContentResolver();
        }

        protected static class Arguments {
            File file;
            boolean subfolder;
        }

        private static final int MSG_ADD_FILE = 2;
        private static final int MSG_DELETE_FILE = 3;

        @Override
        public void handleMessage(Message msg) {
            Arguments arg;

            // Any other message code is ignored.
            switch (msg.what) {
            case MSG_ADD_FILE:
                arg = (Arguments) msg.obj;
                doAddFile(arg.file, arg.subfolder);
                break;
            case MSG_DELETE_FILE:
                arg = (Arguments) msg.obj;
                doDeleteFile(arg.file, arg.subfolder);
                break;
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Wakes the thread waiting in addFile. If the 100 ms wait has already ended, nobody is
            // waiting and the call has no effect.
            synchronized (this) {
                notifyAll();
            }
        }

        /**
         * Returns the _ID of the first row whose DATA equals the path exactly, or 0 when nothing
         * matches or the query returns null. Callers treat 0 as not found.
         */
        private int getFileID(String canonical_path) throws IOException {
            Cursor cur = mContentResolver.query(MEDIASTORE_FILES_URI, ALL_PROJECTION,
                                                MediaStore.Files.FileColumns.DATA + "=?", new String[] { canonical_path }, null);
            int fileId = 0;
            if (cur != null) {
                try {
                    if (cur.moveToFirst())
                        fileId = cur.getInt(0);
                } finally {
                    cur.close();
                }
            }
            return fileId;
        }

        void doAddFile(File file, boolean subfolder) {
            try {
                MyLog.logv("MediaProviderSyncHelper", "doAddFile file=" + file);
                addFile(file, subfolder);
            } catch (IOException e) {
                // The failure is only logged, and the caller gets no signal.
                MyLog.logw("MediaProviderSyncHelper", "add file fail due to " + e.toString());
            }
        }

        void doDeleteFile(File file, boolean subfolder) {
            try {
                MyLog.logv("MediaProviderSyncHelper", "doDeleteFile file=" + file);
                final int id = getFileID(MyUserEnvironment.getCanonicalPathForUser(file.getCanonicalPath()));
                // An id of 0 means the file has no row, so nothing is deleted.
                if (id != 0) {
                    deleteFileID(id, subfolder);
                }
            } catch (IOException e) {
                MyLog.logw("MediaProviderSyncHelper", "delete file fail due to " +  e.toString());
            }
        }

        private void addFile(File file, boolean subfolder) throws IOException {

            // Paths outside the scan directories are only logged and skipped.
            if (FrameworkDependency.MediaScanner_isPathInScanDirectories(file.getCanonicalPath())) {
                if (file.isDirectory()) {
                    ContentValues values = new ContentValues();
                    String path = MyUserEnvironment.getCanonicalPathForUser(file.getCanonicalPath());
                    values.put(MediaStore.Files.FileColumns.DATA, path);
                    values.put(MediaStore.Files.FileColumns.FORMAT, MtpConstants.FORMAT_ASSOCIATION);
                    values.put(MediaStore.Files.FileColumns.TITLE, file.getName());
                    // When the parent has no row, getFileID gives 0, and 0 is stored as the
                    // parent.
                    values.put(MediaStore.Files.FileColumns.PARENT,
                               getFileID(MyUserEnvironment.getCanonicalPathForUser(file.getParentFile().getCanonicalPath())));
                    // Updates first and inserts only when no row matched, so adding the same
                    // folder twice leaves one row.
                    if (mContentResolver.update(MEDIASTORE_FILES_URI, values, MediaStore.Files.FileColumns.DATA + "=?", new String[] { path }) == 0) {
                        mContentResolver.insert(MEDIASTORE_FILES_URI, values);
                    }
                    if (subfolder) {
                        File[] files = file.listFiles();
                        // The recursion runs after the folder's own row is written, so each
                        // child's parent lookup finds that row.
                        for (File f : files) {
                            addFile(f, subfolder);
                        }
                    }
                } else {
                    // wait needs the monitor and releases it while waiting, so onScanCompleted can
                    // take it and call notifyAll.
                    synchronized (this) {
                        try {
                            String[] paths = new String[1];
                            paths[0] = MyUserEnvironment.getCanonicalPathForUser(file.getCanonicalPath());
                            MediaScannerConnection.scanFile(mAppContext, paths, null, this);
                            // Waits at most 100 ms per file for the scan, then carries on whether
                            // or not the scan finished; an interrupt just ends the wait early.
                            wait(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } else {
                MyLog.logd("MediaProviderSyncHelper", "isPathInScanDirectories is false for " + MyUserEnvironment.getCanonicalPathForUser(file.getCanonicalPath()));
            }
        }

        private boolean deleteFileID(int id, boolean subfolder) {
            // Children are found through PARENT and deleted depth first, before the row itself.
            // For example, folder 10 with child 11, which holds 12, is removed as 12, then 11,
            // then 10. Without subfolder, only the one row is removed.
            if (subfolder) {
                Cursor cur = mContentResolver.query(MEDIASTORE_FILES_URI,
                                                    TREE_PROJECTION, MediaStore.Files.FileColumns.PARENT + "=?",
                                                    new String[] { Integer.toString(id) }, null);
                if (cur != null) {
                    try {
                        while (cur.moveToNext()) {
                            deleteFileID(cur.getInt(0), subfolder);
                        }
                    } finally {
                        cur.close();
                    }
                }
            }
            int result = mContentResolver.delete(MEDIASTORE_FILES_URI, BaseColumns._ID + "=?",
                                                 new String[] { Integer.toString(id) });
            // True only when exactly one row was removed; doDeleteFile ignores the result.
            return (result == 1);
        }
    }
}
