/*
 * Shows a checkable list of protected files and sends add, lock, unlock and remove requests for
 * the chosen paths to FileProtectionAsyncHelper. A loader builds the list from the current sort
 * column, sort order and type filter, plus any paths that were selected before a reload; every
 * reload goes through restartFileLoader. Selection is stored on the FileEntry objects held by the
 * adapter, and a contextual action mode mirrors it, ending itself once nothing is chosen. Helper
 * callbacks are turned into mHandler messages that show or dismiss a progress dialog, show a
 * warning and reload the list. TaskChangeWatcher is started when the file picker is launched, then
 * read and stopped in onActivityResult.
 */
package com.teltario.lock.file.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.ITaskWatcher;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.teltario.lock.R;
import com.teltario.lock.activity.Start;
import com.teltario.lock.debug.MyLog;
import com.teltario.lock.fragment.SortTypeSelectDialogFragment;
import com.teltario.lock.utils.AsusTracker;
import com.teltario.lock.widget.PopupList;
import com.teltario.lock.widget.SelectionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FileProtectionFragment extends ListFragment 
        implements LoaderManager.LoaderCallbacks<List<FileEntry>>
                 , ActionMode.Callback, View.OnClickListener
                 , AdapterView.OnItemSelectedListener
                 , TabHost.OnTabChangeListener
                 , FileProtectionAsyncHelper.Callback
                 , PopupList.OnPopupItemClickListener {

    /**
     * Message codes for mHandler: STARTING shows the progress dialog, ENDING dismisses it and
     * reloads the list, ERROR shows a warning built from the message's obj and arg1.
     */
    private static final int MSG_STARTING = 0x0004;
    private static final int MSG_ENDING = 0x0006;
    private static final int MSG_ERROR = 0x0008;
    
    /**
     * Request code for the multi-selection picker, matched in onActivityResult.
     */
    private static final int REQUEST_ADD = 0x00;
    
    /**
     * Used by both initLoader and restartLoader, so each restart replaces the one list loader
     * instead of adding another.
     */
    private static final int LOADER_FILE_SYSTEM_LIST = 1;
            
    private static final String TAG = "file.FileProtectionFragment";
    private static final String SORT_TYPE_SELECT_DIALOG_TAG = "SortTypeSelectDialog";
    
    FileListAdapter mAdapter;
    SelectionMenu mSelectionMenu;
    ActionMode mActionMode;
    
    SortingManager mSortingManager = new SortingManager();
    
    /**
     * Index of the current type filter, set from the tab tags "0" to "3" or the spinner position;
     * it indexes FileListLoader.MyFilter.sEmptyText and is passed to every new loader.
     */
    int mFilter = 0;
    
    /**
     * Prefix for the saved-state keys, giving keys such as "SortingManager.mSortingBy".
     */
    private static final String SAVED_INSTANCE_SORTING_MANAGER = SortingManager.class.getSimpleName();
    
    /**
     * Process-wide flag holder that records whether, after startWatch, a task reorder put a task
     * from another package on top.
     */
    public static class TaskChangeWatcher {
        private static TaskChangeWatcher sTaskChangeWatcher;
        
        /**
         * Reset to false by both startWatch and stopWatch; only onTaskReOrder sets it to true.
         */
        public boolean mTaskChanged = false;
        
        private Context mCtx;
        
        public TaskChangeWatcher(Context ctx) {
            this.mCtx = ctx;
        }
        
        /**
         * The first caller's context is kept for good and later contexts are ignored; callers here
         * pass the application context.
         */
        public static TaskChangeWatcher getInstance(Context ctx) {
            if (sTaskChangeWatcher == null) {
                sTaskChangeWatcher = new TaskChangeWatcher(ctx);
            }
            return sTaskChangeWatcher;
        }
        
        /**
         * The flag is cleared before registering; a failed registration is swallowed, so the flag
         * then just stays false.
         */
        public void startWatch() {
            mTaskChanged = false;
            IActivityManager iam = ActivityManagerNative.getDefault();
            
            try {
                iam.registerTaskWatcher(mTaskWatcher);
            } catch (Exception e) { }
        }
        
        /**
         * Clears the flag as well, so callers must read mTaskChanged before stopping the watch.
         */
        public void stopWatch() {
            mTaskChanged = false;
            IActivityManager iam = ActivityManagerNative.getDefault();
            
            try {
                iam.unregisterTaskWatcher(mTaskWatcher);
            } catch (Exception e) { }
        }

        ITaskWatcher.Stub mTaskWatcher = new ITaskWatcher.Stub() {
            @Override
            public void onTaskReOrder() { 
                // Asks for one running task and takes entry 0, the task currently on top.
                ActivityManager.RunningTaskInfo currentTask = ((ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningTasks(1, 16777216, null)
                        .get(0);
                String baseActivityOfRunningPkg = currentTask.baseActivity.getPackageName();
                
                // The flag is only ever raised here, never lowered, so one switch to another
                // package stays recorded until the next start or stop.
                if (!baseActivityOfRunningPkg.equals(mCtx.getApplicationContext().getPackageName() )){
                    mTaskChanged = true;
                }
            }
            
            @Override
            public void onActivityPausedTimeoutIfTaskWillBeChanged(ComponentName componentname) {
            }
        };
    }
    
    /**
     * Holds the sort column, stored as the view id of its header, and a sort order of 0 or 1; -1
     * for the column means nothing has been chosen yet.
     */
    public class SortingManager {
        private int mSortingBy = -1;
        private int mSortingOrder = 0;
        private HashMap<Integer, ImageView> mIndicator = new HashMap<Integer, ImageView>();
        
        /**
         * Writes both values under prefixed keys; the fragment is also retained, so the fields
         * survive configuration changes on their own.
         */
        public void onSaveInstanceState(Bundle outState) {
            outState.putInt(SAVED_INSTANCE_SORTING_MANAGER+".mSortingBy", mSortingBy);
            outState.putInt(SAVED_INSTANCE_SORTING_MANAGER+".mSortingOrder", mSortingOrder);
        }
        
        int getSortingBy() {
            return mSortingBy;
        }
        
        int getSortingOrder() {
            return mSortingOrder;
        }
        
        void addIndicator(int identity, ImageView v) {
            mIndicator.put(identity, v);
        }
        
        /**
         * Clicking the current column flips the order, clicking another column starts it at 0.
         * Example: name/0, click name gives name/1, click name again gives name/0, click size
         * gives size/0.
         */
        void switchTo(int identity) {
            if (mSortingBy == identity) {
                mSortingOrder = 1 - mSortingOrder;
            } else {
                mSortingBy = identity;
                mSortingOrder = 0;
            }
        }
        
        /**
         * Sets column and order directly, with no toggling; used for the initial default and by
         * sortBy.
         */
        void switchTo(int identity, int sortingOrder) {
            mSortingBy = identity;
            mSortingOrder = sortingOrder;
        }
    }
    
    /**
     * ArrayAdapter that also keeps a reference to the last list given to addAll; selection queries
     * walk that list rather than the adapter's own contents.
     */
    public static class FileListAdapter extends ArrayAdapter<FileEntry> {
        private final LayoutInflater mInflater;

        /**
         * The list delivered by the loader; because the adapter holds the same FileEntry objects,
         * a toggle made through getItem shows up here too.
         */
        private List<FileEntry> mData;

        public FileListAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set on each call rather than only when a
            // view is first inflated.
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.checkable_file_list_item_view, parent, false);
            } else {
                view = convertView;
            }

            FileEntry item = getItem(position);
            ((CheckBox) view.findViewById(R.id.item_check)).setChecked(item.getIsChosen());
            ((ImageView) view.findViewById(R.id.item_icon)).setImageDrawable(item
                    .getIcon(getContext()));
            ((ImageView) view.findViewById(R.id.item_icon_mask)).setVisibility(item.getIsHidden() ? View.VISIBLE
                    : View.INVISIBLE);
            ((TextView) view.findViewById(R.id.item_name)).setText(item.mName);
            // The size and path views are optional, as some row layouts lack them, hence the null
            // checks.
            TextView item_size = (TextView) view.findViewById(R.id.item_size);
            // Entries with mType 0 show an empty size; all others show mSize formatted by the
            // platform Formatter.
            if (item_size != null)
                item_size.setText(item.mType == 0 ? "" : Formatter.formatFileSize(getContext(),
                        item.mSize));
            TextView item_path = (TextView) view.findViewById(R.id.item_path);
            if (item_path != null)
                item_path.setText(item.mPath);
            
            ((TextView) view.findViewById(R.id.item_name)).setTextColor(item.getIsHidden() ? 0xffb8b8b8: Color.BLACK);
            // Colors are set in both branches because a recycled row may still carry the grey of a
            // hidden entry shown earlier.
            if (item_size != null)
                item_size.setTextColor(item.getIsHidden() ? 0xffb8b8b8: Color.BLACK);
            if (item_path != null)
                item_path.setTextColor(item.getIsHidden() ? 0xffb8b8b8: Color.BLACK);

            return view;
        }

        /**
         * Clears first, so a null list leaves the adapter empty and mData null.
         */
        public void setData(List<FileEntry> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        /**
         * Also drops mData, so after a clear the selection queries return null or zero.
         */
        @Override
        public void clear() {
            super.clear();
            mData = null;
        }

        /**
         * setData's call resolves to this overload because List is more specific than
         * ArrayAdapter's Collection form; it adds the items and remembers the list.
         */
        public void addAll(List<FileEntry> collection) {
            super.addAll(collection);
            mData = collection;
        }
        
        /**
         * Returns null when no data is loaded, otherwise the paths of the chosen entries in list
         * order, which may be an empty list.
         */
        public ArrayList<String> getSelectedItems() {
            ArrayList<String> s = null;
            
            if (mData != null) {
                s = new ArrayList<String>();
                Iterator<FileEntry> i = mData.iterator();
                while (i.hasNext()) {
                    FileEntry f = i.next();
                    if (f.getIsChosen())
                        s.add(f.mPath);
                }
            }
            return s;
        }
        
        public int getSelectedCount() {
            int count = 0;
            
            if (mData != null) {
                Iterator<FileEntry> i = mData.iterator();
                while (i.hasNext()) {
                    FileEntry f = i.next();
                    if (f.getIsChosen())
                        count++;
                }
            }
            return count;
        }
        
        /**
         * Both select helpers redraw only when data is loaded; with no data they do nothing.
         */
        public void deselectall() {
            if (mData != null) {
                Iterator<FileEntry> i = mData.iterator();
                while (i.hasNext()) {
                    FileEntry f = i.next();
                    f.setIsChosen(false);
                }
                notifyDataSetChanged();
            }
        }
        
        public void selectall() {
            if (mData != null) {
                Iterator<FileEntry> i = mData.iterator();
                while (i.hasNext()) {
                    FileEntry f = i.next();
                    f.setIsChosen(true);
                }
                notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Handles the helper's lifecycle messages on the thread that created the fragment.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // return if fragment is detached or removed from its activity
            if (!isAdded()) {
                // notify the waiting thread to confirm it is not in an endless waiting
                switch (msg.what) {
                // While detached, STARTING and ENDING are dropped, so no dialog is shown and no
                // reload runs; only ERROR still wakes the thread blocked in onPreparsingError.
                case MSG_ERROR:
                    synchronized (FileProtectionAsyncHelper.getInstance(getActivity())) {
                        FileProtectionAsyncHelper.getInstance(getActivity()).notifyAll();
                    }
                }
                return;
            }
            switch (msg.what) {
            case MSG_STARTING:
                MyLog.logv(TAG, "MSG_STARTING");
                // Shown under the tag "progressing", which the MSG_ENDING branch uses to find and
                // dismiss it.
                ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance();
                if (null != getFragmentManager())
                    progressDialog.show(getFragmentManager(), "progressing");
                break;
            case MSG_ENDING:
                MyLog.logv(TAG, "MSG_ENDING");
                if (null != getFragmentManager()) {
                    ProgressDialogFragment progress = (ProgressDialogFragment) getFragmentManager()
                            .findFragmentByTag("progressing");
                    // dismissAllowingStateLoss avoids the exception a plain dismiss throws once
                    // the activity's state has been saved.
                    if (null != progress)
                        progress.dismissAllowingStateLoss();
                }
                // Deselecting first means restartFileLoader passes an empty list of previously
                // selected paths, so the reloaded list starts with nothing chosen.
                if (mAdapter != null) {    
                    mAdapter.deselectall();
                    restartFileLoader();
                }
                break;
            case MSG_ERROR:
                AttentionDialogFragment.newInstance((String) msg.obj, msg.arg1).show(
                        getFragmentManager(), "warning");
                break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mSortingManager and mFilter across configuration changes;
        // only the views are rebuilt in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        MyLog.logv(TAG, "onCreateView: savedInstanceState=" + savedInstanceState);
        
        // Each header column gets this fragment as its click listener and registers its indicator
        // with the sorting manager; the size and path columns exist only in some layouts.
        View content = inflater.inflate(R.layout.fileprotection_fragment, container, false);
        
        TextView view_add_file = (TextView) content.findViewById(R.id.add_file);
        view_add_file.setOnClickListener(this);
        
        View column = content.findViewById(R.id.sorting_by_type);
        column.setOnClickListener(this);
        ((TextView)column.findViewById(R.id.title)).setText(R.string.column_type);
        mSortingManager.addIndicator(R.id.sorting_by_type, (ImageView)column.findViewById(R.id.indicator));
        
        column = content.findViewById(R.id.sorting_by_name);
        column.setOnClickListener(this);
        ((TextView)column.findViewById(R.id.title)).setText(R.string.column_name);
        mSortingManager.addIndicator(R.id.sorting_by_name, (ImageView)column.findViewById(R.id.indicator));
        
        column = content.findViewById(R.id.sorting_by_size);
        if(column != null){
            column.setOnClickListener(this);
            ((TextView)column.findViewById(R.id.title)).setText(R.string.column_size);
            mSortingManager.addIndicator(R.id.sorting_by_size, (ImageView)column.findViewById(R.id.indicator));
        }
        
        column = content.findViewById(R.id.sorting_by_path);
        if(column != null){
            column.setOnClickListener(this);
            ((TextView)column.findViewById(R.id.title)).setText(R.string.column_path);
            mSortingManager.addIndicator(R.id.sorting_by_path, (ImageView)column.findViewById(R.id.indicator));
        }
        
        // initialize sorting manager
        if(mSortingManager.getSortingBy() == -1){
            // Only runs on first creation; a retained instance keeps the column and order chosen
            // earlier.
            mSortingManager.switchTo(R.id.sorting_by_name, 0);
        }
        
        // type filter spinner
        Spinner type_filter = (Spinner)content.findViewById(R.id.type_filter);
        // The spinner and the tabs both drive mFilter, through onItemSelected and onTabChanged.
        type_filter.setOnItemSelectedListener(this);
        
        // setup tabhost
        TabHost tabHost = (TabHost)content.findViewById(android.R.id.tabhost);
        tabHost.setup();
        // Tab tags are the filter indexes as text, parsed back to an int in onTabChanged.
        tabHost.addTab(getTabSpec(tabHost, String.valueOf(0), R.drawable.asus_ep_ic_all_files));
        tabHost.addTab(getTabSpec(tabHost, String.valueOf(1), R.drawable.asus_ep_ic_image));
        tabHost.addTab(getTabSpec(tabHost, String.valueOf(2), R.drawable.asus_ep_ic_music));
        tabHost.addTab(getTabSpec(tabHost, String.valueOf(3), R.drawable.asus_ep_ic_document));
        // The saved filter is selected before the listener is attached, so restoring the tab does
        // not start a reload.
        tabHost.setCurrentTab(mFilter);
        
        tabHost.setOnTabChangedListener(this);
        ((TextView)content.findViewById(16909053)).setTextColor(Color.GRAY);
        
        return content;
    }
    
    /**
     * Builds a tab whose indicator is an inflated icon view; its content is an empty view, since
     * the list lives outside the tab content.
     */
    private TabHost.TabSpec getTabSpec(TabHost tabHost, String tabTag, int drawableId){
        View tab = LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab_view, null);
        ImageView buttonImage = (ImageView)tab.findViewById(R.id.icon);
        buttonImage.setImageResource(drawableId);
        
        TabHost.TabSpec spec = tabHost.newTabSpec(tabTag);
        spec.setContent(new DummyTabFactory(getActivity()));
        spec.setIndicator(tab);
        return spec;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyLog.logv(TAG, "onActivityCreated");
        AsusTracker.sendView(getActivity().getApplicationContext(), "FileProtection Screen");

        // A new adapter is made every time the activity is created, and initLoader reconnects to
        // the existing loader if there is one.
        mAdapter = new FileListAdapter(getActivity());
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_FILE_SYSTEM_LIST, null, this);
        // The empty text follows the current filter and is updated again wherever mFilter changes.
        setEmptyText(getText(FileListLoader.MyFilter.sEmptyText[mFilter]));
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MyLog.logv(TAG, "onSaveInstanceState");
        mSortingManager.onSaveInstanceState(outState);
    }
    
    /**
     * Clears the adapter before finishing the action mode, so onDestroyActionMode's null check
     * skips the deselect, then wakes any thread blocked on the helper.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        MyLog.logv(TAG, "onDetach");
        mAdapter = null;
        if (mActionMode != null)
            mActionMode.finish();
        
        // notify the async thread to avoid in an endless waitting
        synchronized (FileProtectionAsyncHelper.getInstance(getActivity())) {
            FileProtectionAsyncHelper.getInstance(getActivity()).notifyAll();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.logv(TAG, "onActivityResult = " + resultCode);
        // A canceled or empty result falls to the else branch, where the task watcher decides
        // whether to restart.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
            case REQUEST_ADD:
                ArrayList<String> selecteds = new ArrayList<String>();
                // Each returned item is treated as a Uri and only its path is kept for the add
                // request.
                for (Parcelable p : data.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
                    Uri u = (Uri) p;
                    selecteds.add(u.getPath());
                }
                addFiles(selecteds);
                break;
            }
        }
        else
		{
			// Meaningful only because startWatch ran when the picker was launched; true means
			// another package's task came on top in the meantime.
			if(TaskChangeWatcher.getInstance(getActivity().getApplicationContext()).mTaskChanged)
			{
				// Finishes this activity and then passes it to Start.startActivity.
				getActivity().finish();
				Start.startActivity(getActivity());
			}
        }
        // Runs after the flag is read, since stopWatch clears it; it runs on every result, success
        // or not.
        TaskChangeWatcher.getInstance(getActivity().getApplicationContext()).stopWatch();
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        
        FileEntry entry = mAdapter.getItem(position);
        // Toggles the row; startActionMode then either opens the mode or refreshes it, and a zero
        // selection makes the mode end.
        entry.setIsChosen(!entry.getIsChosen());
        
        mAdapter.notifyDataSetChanged();
        startActionMode();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fileprotection_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_sort_item:
            Bundle args = new Bundle();
            // Passes the current column and order so the sort dialog opens with them, plus an
            // "options" value of 1.
            args.putInt("options", 1);
            args.putInt("sortBy", mSortingManager.getSortingBy());
            args.putInt("sortOrder", mSortingManager.getSortingOrder());
            SortTypeSelectDialogFragment.newInstance(args).show(getFragmentManager(), SORT_TYPE_SELECT_DIALOG_TAG);
            break;
        case R.id.select_all_action:
            mAdapter.selectall();
            startActionMode();
            break;
        case R.id.add_files_action:
            // Same picker launch as the add_file button in onClick.
            Intent intent = new Intent("com.teltario.filemanager.action.MULTIPLE_SELECTION", null); 
            intent.putExtra("extra_hide_removable_storage", true); //set true will hide Removable storage
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);                       
            startActivityForResult(intent, REQUEST_ADD);
            // The watch starts after the picker is launched; startWatch clears the flag, so only a
            // reorder that happens afterwards counts.
            TaskChangeWatcher.getInstance(getActivity().getApplicationContext()).startWatch();
            break;
        }
        return true;
    }

    /**
     * initLoader passes no args, so last_selected_items is null; restartFileLoader passes the
     * paths selected before the reload. The loader takes a snapshot of sort and filter, so any
     * change needs a restart.
     */
    @Override
    public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
        MyLog.logv(TAG, "onCreateLoader args=" + args);
        
        ArrayList<String> last_selected_items = (args == null ? null : args
                .getStringArrayList("last_selected_items"));
        return new FileListLoader(getActivity(),
                mSortingManager.getSortingBy(),
                mSortingManager.getSortingOrder(),
                mFilter,
                last_selected_items);
    }

    @Override
    public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> data) {
        MyLog.logv(TAG, "onLoadFinished");
        Iterator<FileEntry> i = data.iterator();
        while (i.hasNext()) {
            FileEntry f = i.next();
            MyLog.logv(TAG, "   > " + f.mPath);
        }
        // Loaded entries replace the adapter contents; startActionMode then opens or refreshes the
        // mode, which declines or ends itself if nothing is chosen.
        mAdapter.setData(data);
        startActionMode();
    }

    @Override
    public void onLoaderReset(Loader<List<FileEntry>> loader) {
        MyLog.logv(TAG, "onLoaderReset");
        // Drops the adapter's contents and its mData reference, since the loader's list is no
        // longer valid.
        mAdapter.setData(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sorting_by_type:
        case R.id.sorting_by_name:
        case R.id.sorting_by_path:
        case R.id.sorting_by_size:
            // The header's view id is the sort key; for example, clicking Name twice gives name/1.
            mSortingManager.switchTo(v.getId());
            restartFileLoader();
            break;
        case R.id.add_file:
            Intent addfile = new Intent("com.teltario.filemanager.action.MULTIPLE_SELECTION", null); 
            addfile.putExtra("extra_hide_removable_storage", true); //set true will hide Removable storage
            addfile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);                       
            startActivityForResult(addfile, REQUEST_ADD);
            TaskChangeWatcher.getInstance(getActivity().getApplicationContext()).startWatch();
            break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only an actual change reloads; unlike onTabChanged, this keeps the selection and carries
        // it into the reload through restartFileLoader.
        if (mFilter != position) {
            mFilter = position;
            setEmptyText(getText(FileListLoader.MyFilter.sEmptyText[mFilter]));
            restartFileLoader();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        int select_count = mAdapter.getSelectedCount();
        MyLog.logv(TAG, "onCreateActionMode select_count=" + select_count);
        // Returning false refuses the mode, so Activity.startActionMode returns null and
        // startActionMode leaves mActionMode unset.
        if(select_count == 0)
            return false;
        
        mActionMode = mode;
        getActivity().getMenuInflater().inflate(R.menu.fileprotection_edit_mode, menu);
        
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int select_count = mAdapter.getSelectedCount();
        MyLog.logv(TAG, "onPrepareActionMode select_count=" + select_count);
        // Ends the mode once the selection becomes empty, for example after an action click
        // deselects and invalidates; otherwise it refreshes the title and select-all state.
        if(select_count == 0){
            mode.finish();
        } else 
            updateSelectionMenu();
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        MyLog.logv(TAG, "onActionItemClicked");
        switch (item.getItemId()) {
        case R.id.action_lock_file:
            // The paths are read before deselectall, which would otherwise empty the list;
            // invalidate then reaches onPrepareActionMode, which finishes the mode because the
            // count is now zero.
            protectFiles(mAdapter.getSelectedItems());
            mAdapter.deselectall();
            mode.invalidate();
            break;
        case R.id.action_unlock_file:
            unprotectFiles(mAdapter.getSelectedItems());
            mAdapter.deselectall();
            mode.invalidate();
            break;
        case R.id.action_remove_protection:
            deleteFiles(mAdapter.getSelectedItems());
            mAdapter.deselectall();
            mode.invalidate();
            break;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        MyLog.logv(TAG, "onDestroyActionMode");
        // Null while detaching, because onDetach clears the adapter before finishing the mode.
        if (mAdapter != null)
            mAdapter.deselectall();
        mActionMode = null;
    }

    @Override
    public boolean onPopupItemClick(int itemId) {
        // itemId is ignored, so any popup item toggles: 5 of 5 chosen clears everything, while 3
        // of 5 selects all 5; invalidate then updates or ends the mode.
        if(mAdapter.getSelectedCount() == mAdapter.getCount()){
            mAdapter.deselectall();
        }else{
            mAdapter.selectall();
        }
        
        mActionMode.invalidate();
        return true;
    }

    private void updateSelectionMenu() {
        if (mSelectionMenu != null) {
            int count = mAdapter.getSelectedCount();
            
            // The plural string is picked by count and then formatted with count; the select-all
            // mode is on only when every row is chosen.
            String format = getActivity().getResources().getQuantityString(
                    R.plurals.number_of_items_selected, count);
            
            mSelectionMenu.setTitle(String.format(format, count));
            mSelectionMenu.updateSelectAllMode(count == mAdapter.getCount());
        }
    }
    
    @Override
    public void onStart(int which) {
        // Posted rather than shown directly, so onEnd can still cancel it while it waits in the
        // queue.
        Message.obtain(mHandler, MSG_STARTING, null).sendToTarget();
    }
    
    @Override
    public void onPreparsingError(int which, FileProtectionAsyncHelper.ProtectionIOException... errors) {
        // Only which 0 is handled. Example: files a, b, c, d give "a,\nb,\nc ..."; files a, b, c
        // give "a,\nb,\nc" with no dots; a single file gives just its name.
        if (which == 0) {
            StringBuilder sb = new StringBuilder(100);
            // only the first error's files are listed, at most three names
            for (FileProtectionAsyncHelper.ProtectionIOException e: errors) {
                ArrayList<String> files = (ArrayList<String>) e.arg3;
                int i = 1, size = files.size();
                for (String p: files) {
                    sb.append(FileProtectionAsyncHelper.getFileName(p));
                    if (i < size) {
                        if (i <= 2)
                            sb.append(",\n");
                        else if (i == 3)
                            sb.append(" ...");
                    }
                    if (i == 3)
                        break;
                    i++;
                }
                break;
            }
            // errors must hold at least one entry, since its first reason becomes arg1 of the
            // message. After posting, this worker thread blocks on the helper instance until
            // something calls notifyAll on it. The detached branch of mHandler and onDetach both
            // do so, so the worker is not left waiting once the fragment goes away. The message is
            // posted while holding the helper, so no notifyAll can come before the wait.
            // waitting until UI thread confirm it has gotten this message
            synchronized (FileProtectionAsyncHelper.getInstance(getActivity())) {
                Message.obtain(mHandler, MSG_ERROR, errors[0].getReason(), 0, sb.toString()).sendToTarget();
                try {
                    FileProtectionAsyncHelper.getInstance(getActivity()).wait();
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    @Override
    public void onProgress(int which, int progress, int total_progress) {
    }
    
    @Override
    public void onError(int which, int result, int fail_rsn, FileProtectionAsyncHelper.ProtectionIOException e) {
        if (which == 0) {
            switch (e.getReason()) {
            default:
                break;
            }
        }
    }
    
    @Override
    public void onEnd(int which, boolean success) {
        // If the operation ends before MSG_STARTING is handled, that message is removed so no
        // dialog appears, and ENDING is posted at once; otherwise ENDING is posted with a 20 ms
        // delay.
        if (mHandler.hasMessages(MSG_STARTING)) {
            mHandler.removeMessages(MSG_STARTING);
            mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_ENDING, null), 0);
            
        } else {
            
            mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_ENDING, null), 20);
        }
    }
    
    public void startActionMode() {
        // Creates the mode once, with a custom view whose button drives a SelectionMenu that
        // reports back through onPopupItemClick; later calls just invalidate it.
        if (mActionMode == null) {
            Activity activity = getActivity();
            mActionMode = activity.startActionMode(this);
            if(mActionMode != null){
                View v = LayoutInflater.from(activity).inflate(R.layout.action_mode, null);
                mActionMode.setCustomView(v);
                mSelectionMenu = new SelectionMenu(activity, (Button)v.findViewById(R.id.selection_menu), this);
                updateSelectionMenu();
            }
        } else {
            mActionMode.invalidate();
        }
    }
    
    public void restartFileLoader() {
        MyLog.logv(TAG, "restartFileLoader");
        if (mAdapter != null) {
            // The current selection travels as "last_selected_items" and reaches the new
            // FileListLoader through onCreateLoader; without an adapter no bundle is sent.
            ArrayList<String> selected_files = mAdapter.getSelectedItems();
            Bundle b = new Bundle();
            b.putStringArrayList("last_selected_items", selected_files);
            getLoaderManager().restartLoader(LOADER_FILE_SYSTEM_LIST, b, this);
        } else
            getLoaderManager().restartLoader(LOADER_FILE_SYSTEM_LIST, null, this);
    }
    
    private void addFiles(ArrayList<String> selecteds) {
        // The four request helpers each post the paths to the helper with this fragment as
        // callback, then send a tracking event named after the action.
        FileProtectionAsyncHelper.getInstance(getActivity()).postAddFiles(this, selecteds);
        
        AsusTracker.sendEvents(getActivity().getApplicationContext(), "FileProtection", "add_files", "", null);
     }
    
    private void deleteFiles(ArrayList<String> selecteds) {
        FileProtectionAsyncHelper.getInstance(getActivity()).postDeleteFiles(this, selecteds);
        
        AsusTracker.sendEvents(getActivity().getApplicationContext(), "FileProtection", "delete_files", "", null);
    }
    
    private void protectFiles(ArrayList<String> selecteds) {
        FileProtectionAsyncHelper.getInstance(getActivity()).postProtectFiles(this, selecteds);
        
        AsusTracker.sendEvents(getActivity().getApplicationContext(), "FileProtection", "protect_files", "", null);
    }
    
    private void unprotectFiles(ArrayList<String> selecteds) {
        FileProtectionAsyncHelper.getInstance(getActivity()).postUnprotectFiles(this, selecteds);
        
        AsusTracker.sendEvents(getActivity().getApplicationContext(), "FileProtection", "unProtect_files", "", null);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Tab tags are "0" to "3", so the parsed index always fits sEmptyText.
        int index = Integer.valueOf(tabId);
        if (mFilter != index) {
            mFilter = index;
            setEmptyText(getText(FileListLoader.MyFilter.sEmptyText[mFilter]));
            // Deselecting before the reload means no paths are carried over, and startActionMode's
            // invalidate then ends the mode because the count is zero.
            mAdapter.deselectall();
            startActionMode();
            restartFileLoader();
        }
        
    }
    
    /**
     * A {@link TabHost.TabContentFactory} that simply generates an empty
     * dummy view for the tab.
     */
    private static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // Zero minimum size keeps the unused tab content from taking space.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * Reloads only when the column or order actually changes: with name/0 current, sortBy(name, 0)
     * does nothing while sortBy(name, 1) restarts the loader.
     */
    public void sortBy(int id, int sortingOrder) {
        if (id != mSortingManager.getSortingBy() || sortingOrder != mSortingManager.getSortingOrder()) {
            mSortingManager.switchTo(id, sortingOrder);   
            restartFileLoader();
        }
    }
}
