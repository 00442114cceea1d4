/*
 * Loads entries from the hidden-file content provider on a background thread, builds a FileEntry
 * for each row, drops entries that fail the active filter and sorts the rest. The constructor
 * configures the static filter and comparator. The selection list it receives marks matching
 * entries as chosen on the next load only. A ContentObserver registered in onStartLoading turns
 * provider changes into onContentChanged calls, and onReset unregisters it and drops the cached
 * list. deliverResult keeps the newest list in mFiles, so a restarted loader can hand it back
 * without querying again.
 */
package com.teltario.lock.file.fragment;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.teltario.lock.R;
import com.teltario.lock.debug.MyLog;
import com.teltario.lock.provider.AppLock;
import com.teltario.lock.utils.AMediaFile;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FileListLoader extends AsyncTaskLoader<List<FileEntry>> {
	List<FileEntry> mFiles;
	/**
	 * Consumed by the first loadInBackground after construction, which sets it to null, so later
	 * reloads mark no entry as chosen.
	 */
	List<String> mSelectedFiles = null;
	/**
	 * Created on the thread that constructs the loader, so observer callbacks are posted to that
	 * thread's looper.
	 */
	Handler mHandler = new Handler();
	FileProtectionObserver mFileProtectionObserver;
	
	public FileListLoader(Context context, int sorting_by, int sorting_order, int filter, List<String> selected_files) {
	    super(context);
	    MyLog.logv("FileListLoader", "FileListLoader selected_files="+selected_files);
	    
	    // sorting_order 0 means ascending; any other value sorts descending. Because the
	    // comparator and filter are static, these settings apply to every loader that uses them.
	    sComparator.setSortingParameter(sorting_by, sorting_order==0);
	    sFilter.setFilterParameter(filter);
	    mSelectedFiles = selected_files;
	}

	

	@Override
	public List<FileEntry> loadInBackground() {
		MyLog.logv("FileListLoader", "loadInBackground mSelectedFiles="+mSelectedFiles);
		List<String> selected_files = mSelectedFiles;
		mSelectedFiles = null;
		if (selected_files != null) {
			// Sorts the caller's list in place, because binarySearch below needs input sorted in
			// String natural order.
			Collections.sort(selected_files);
		}
		
		Cursor cur = getContext().getContentResolver().query(AppLock.HiddenFile.CONTENT_URI, new String[] {"name", "value"}, null, null, null);
		List<FileEntry> files = new ArrayList<FileEntry>();
		if (cur != null) {
			try {
				while (cur.moveToNext()) {
					FileEntry e = new FileEntry();
					e.mPath = cur.getString(0);
					// A value of 1 marks a hidden entry, whose file lives under the protected
					// root. For example, a stored "/DCIM/a.jpg" resolves to the protected root
					// followed by "/DCIM/a.jpg". Any other value uses the stored path unchanged.
					boolean is_hidden = (cur.getInt(1) == 1);
					String ref_path = is_hidden ? (FileEntry.getProtectedRootDir()+e.mPath) : e.mPath;
					File f = new File(ref_path);
					// A missing file is still listed, with mIsFileExist false; File.length returns
					// 0 for it.
					e.mIsFileExist = f.exists();
					e.mType = AMediaFile.getMediaTypeForFile(ref_path);
					e.mSize = f.length();
					e.mName = f.getName();
					e.setIsHidden(is_hidden);
					
					if (selected_files != null) {
						// Matches on the stored path, not the resolved one. A non-negative index
						// means an exact match.
						int find = Collections.binarySearch(selected_files, e.mPath);
						e.setIsChosen(find >= 0);
					} else {
						e.setIsChosen(false);
					}
					
					files.add(e);
				}
			} finally {
	    		cur.close();
	    	}
		}
		
		// Apply the filter
		sFilter.filterout(files);
		
		Collections.sort(files, sComparator);
		return files;
	}


	@Override
	public void deliverResult(List<FileEntry> data) {
		MyLog.logv("FileListLoader", "deliverResult");
		
		// A result that arrives after reset is discarded, so mFiles becomes null instead of
		// holding a list no client will use.
		if (isReset()) {
			// The Loader has been reset; ignore the result and invalidate the data.
	        if (data != null) onReleaseResources(data);
	        data = null;
	    }
		
		
		List<FileEntry> old_db = mFiles;
		mFiles = data;
		
		
		if (isStarted()) {
	    	super.deliverResult(data);
	    }
		
	    // onReleaseResources for the previous list runs only after the new list has been handed to
	    // the client.
	    if (old_db != null) {
	    	onReleaseResources(old_db);
	    }
	}
	
	protected void onReleaseResources(List<FileEntry> data) {
		MyLog.logv("FileListLoader", "onReleaseResources");
	}
	
	@Override
	protected void onStartLoading() {
		MyLog.logv("FileListLoader", "onStartLoading");
		// Hands the cached list back immediately. A fresh load is forced only if content changed
		// while the loader was stopped, or if nothing has been loaded yet.
		if (mFiles != null) {
	    	super.deliverResult(mFiles);
	    }
		// The observer is registered once, on the first start, with notifyForDescendants true. It
		// stays registered across stops until onReset.
		if (mFileProtectionObserver == null) {
			mFileProtectionObserver = new FileProtectionObserver(mHandler, FileListLoader.this);
			getContext().getContentResolver().registerContentObserver(
					AppLock.HiddenFile.CONTENT_URI, true, mFileProtectionObserver);
		}
		
		if (takeContentChanged() || mFiles == null) {
			forceLoad();
	    }
	}
	
	@Override
	protected void onStopLoading() {
		MyLog.logv("FileListLoader", "onStopLoading");
		cancelLoad();
	}
	
	@Override
	public void onCanceled(List<FileEntry> data) {
		MyLog.logv("FileListLoader", "onCanceled");
		super.onCanceled(data);
		onReleaseResources(data);
	}
	
	@Override
	protected void onReset() {
		MyLog.logv("FileListLoader", "onReset");
		super.onReset();
		
		// Cancels any running load before the cached list and the observer are dropped.
		onStopLoading();
		
		if (mFiles != null) {
            onReleaseResources(mFiles);
            mFiles = null;
        }
		
		if (mFileProtectionObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(mFileProtectionObserver);
			mFileProtectionObserver = null;
		}
	}
	
	static class FileProtectionObserver extends ContentObserver {

        public FileListLoader mLoader;

        public FileProtectionObserver(Handler handler, FileListLoader loader) {
            super(handler);
            mLoader = loader;
        }

        @Override
        public void onChange(boolean selfChange) {
        	// onContentChanged forces a load while the loader is started. Otherwise it records the
        	// change for takeContentChanged in onStartLoading.
        	mLoader.onContentChanged();
        }
    }
	public static class MyFilter {
		/**
		 * Empty-list messages listed in the same order as filter values 0 to 3 in filterout.
		 */
		public static final int[] sEmptyText = new int[] {
			R.string.empty_text_no_files,
			R.string.empty_text_no_photo,
			R.string.empty_text_no_music,
			R.string.empty_text_no_documents
		};
		private int mFilter = 0;
		public void setFilterParameter(int filter) {
			mFilter = filter;
		}
		/**
		 * Removes failing entries from the given list in place through the iterator and returns
		 * that same list. Filter 0, or any value outside 1 to 3, keeps every entry.
		 */
		public List<FileEntry> filterout(List<FileEntry> in) {
			for (Iterator<FileEntry> it=in.iterator();it.hasNext();) {
	        	FileEntry entry = it.next();
	        	boolean pass = true;
	        	switch (mFilter) {
		        	case 0://All Files
		        		break;
		        	case 1://Photo
		        		if (!AMediaFile.MediaType.isImageType(entry.mType))
		        			pass = false;
		        		break;
		        	case 2://Music
		        		if (!AMediaFile.MediaType.isMusicType(entry.mType))
		        			pass = false;
		        		break;
		        	case 3://Document
		        		if (!AMediaFile.MediaType.isDocumentType(entry.mType))
		        			pass = false;
		        		break;
	        	}
	        	if (!pass) {
	        		it.remove();
	        	}
			}
			return in;
		}
	}
	public static class MyComparator implements Comparator<FileEntry> {
        private final Collator sCollator = Collator.getInstance();
        private int mSorting = 0;
        private boolean mAscending = true;
        
        private static final String getExtName(String name) {
        	int last_dot = name.lastIndexOf('.');
        	// A dot at index 0, as in ".nomedia", or no dot at all gives an empty string.
        	// Otherwise the dot is included, so "a.tar.gz" yields ".gz".
        	return last_dot <= 0 ? "" : name.substring(last_dot);
        }
        
        public void setSortingParameter(int sorting_by, boolean ascending) {
        	mSorting = sorting_by;
        	mAscending = ascending;
        }
        
		@Override
		public int compare(FileEntry object1, FileEntry object2) {
			int compare_value = 0;
			
			// Folders always come before other entries
			if (object1.mType != object2.mType) {
				if (object1.mType == 0) {
					compare_value = -1;
				} else if (object2.mType == 0) {
					compare_value = 1;
				}
				// With type sorting, the folder result returns here before the descending flip. In
				// other modes it skips the switch below and is negated when the order is
				// descending.
				if (mSorting == R.id.sorting_by_type && compare_value != 0) {
					return compare_value;
				}
			}
			
			
			if (compare_value == 0) {
				switch (mSorting) {
					case R.id.sorting_by_name:
						compare_value = sCollator.compare(object1.mName, object2.mName);
						break;
					case R.id.sorting_by_type:
						// For example, types 3 and 5 give -2. Equal types fall back to comparing
						// extensions.
						compare_value = object1.mType - object2.mType;
						if (compare_value == 0) {
							compare_value = sCollator.compare(getExtName(object1.mName), getExtName(object2.mName));
						}
						break;
					case R.id.sorting_by_size:
						compare_value = 0;
						// Compares the longs explicitly, so the result is always -1, 0 or 1.
						if (object1.mSize < object2.mSize) {
							compare_value = -1;
						} else if (object1.mSize > object2.mSize) {
							compare_value = 1;
						}
						break;
					case R.id.sorting_by_path:
						compare_value = sCollator.compare(object1.mPath, object2.mPath);
						break;
					default:
						break;
				}
			}
			
			if (compare_value == 0 && mSorting != R.id.sorting_by_name) {//If still equal, order by name
				compare_value = sCollator.compare(object1.mName, object2.mName);
			}
			// Every path except the early return above passes through this flip, including the
			// name tie-breaker.
			compare_value = mAscending ? compare_value : -compare_value;
			return compare_value;
		}
        
    }

	/**
	 * Shared by every FileListLoader; each constructor overwrites their settings.
	 */
	public static final MyComparator sComparator = new MyComparator();
	public static final MyFilter sFilter = new MyFilter();
}
