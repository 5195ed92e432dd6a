/*
 * Runs a file search through the LibFile shell inside a floating window and lists the matches as
 * they arrive. onReceiveData parses a colon-separated request from a caller window and starts
 * LibFile.shSearchFile with a SearchFileHandler bound to the main looper. That handler reads
 * message code 0 as a matched path to add to the list, code 1 as the directory now being scanned
 * for the title, and codes 2 and up as the final match count. Tapping a result sets
 * LibFile.stopSearch and waits until mIsSearching is cleared. Only then does it send the path to
 * the caller window or open a new window. Local broadcasts keep visibility and theme in step with
 * other windows, and close must run to stop the search and unregister the receiver.
 */
package com.albevel.ffm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FloatingFileSearch extends LinearLayout {

    /**
     * Null until assignUIWindow runs; getTitle and setTitle do nothing while it is null.
     */
    public StandOutUIWindow mWindow;
    /**
     * Window id of whoever sent the search request, recorded in onReceiveData and used by
     * openFileman to return the chosen path.
     */
    public int mCallerId;
    public int mWindowId;

    private final Context mContext;
    private ProgressBar mProgress;
    private List<FileItem> mItemList;
    private RecyclerAdapter mRecyclerAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Set in searchFile and cleared only when the handler receives an end message (code 2 or
     * higher); stopSearchAndOpenFileman polls it.
     */
    private boolean mIsSearching = false;
    private final SharedPreferences mPrefs;
    private ButtonBar mButtonBar;

    public FloatingFileSearch(Context context, FrameLayout parentLayout, int windowId) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.floating_filesearch, this, true);

        parentLayout.addView(this);
        mContext = context;
        mWindowId = windowId;

        // Loaded before initialize runs, because initialize reads FFM_root from it.
        mPrefs = mContext.getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE);
        initialize(context);
    }

    public void initialize(Context context) {

        // The handler adds to and clears this same list and then notifies the adapter, so the
        // adapter must keep this exact instance.
        mItemList = new ArrayList<>();
        mRecyclerAdapter = new RecyclerAdapter(context, mItemList);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerAdapter.setAdapterMode(RecyclerAdapter.MODE_NAME_AND_PATH);
        mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);

        RecyclerViewFastScroller fastScroller = findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        mProgress = findViewById(R.id.progressBar);

        initializeBottomBar();
        prepareBottomBar();

        // Start LibFile shell
        boolean isRoot = mPrefs.getBoolean("FFM_root", false);
        // The shell runs as root only when the FFM_root preference is true; it defaults to false.
        LibFile.shOpen(isRoot);

        // Set window title
        setTitle(rString(R.string.fm_dlg_fsrc));

        // Listen for broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction("SYNC_HIDE_WINDOW");
        filter.addAction("SYNC_SHOW_WINDOW");
        filter.addAction("SYNC_APPLY_THEME");
        // Registered for the life of the view; close unregisters it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(localBroadcastReceiver, filter);
    }

    /**
     * Applies the saved theme, or Global.Theme.defaultTheme if none is saved, to the window. It
     * then stores the resulting text colours under the FFM_text_color keys with synchronous
     * commits and redraws the list. Other windows trigger it again through SYNC_APPLY_THEME.
     */
    public void assignUIWindow(StandOutUIWindow window) {
        mWindow = window;
        int theme = mPrefs.getInt("FFM_theme", Global.Theme.defaultTheme);
        Global.applyTheme(mContext, window, theme);

        if (mRecyclerView != null) {
            mRecyclerView.setBackgroundColor(Global.Theme.bgColor);
            mPrefs.edit().putInt("FFM_text_color", Global.Theme.textColor).commit();
            mPrefs.edit().putInt("FFM_text_color_secondary", Global.Theme.textColorSecondary).commit();
            mPrefs.edit().putInt("FFM_text_color_ui", Global.Theme.textColorUI).commit();
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The request has the form path:pattern:options, and the search is always recursive. For
     * example, "/sdcard:*.txt:CN" gives path /sdcard, pattern *.txt, mode 2 because the first
     * option is 'C', and case-insensitive matching because the second option is not 'Y'.
     */
    public void onReceiveData(int fromId, int requestId, Bundle data) {
        if (requestId == Global.FFM_FILESEARCH_WINDOW_REQUEST_CODE) {
            mCallerId = fromId;
            String request = data.getString("REQUEST");
            if (request != null) {
                String[] fields = request.split(":");
                String path = fields[0];
                String pattern = fields[1];
                String options = fields[2];
                // 'C' as the first option character selects mode 2; any other character selects
                // mode 1.
                int mode = (options.charAt(0) == 'C') ? 2 : 1;
                boolean caseSensitive = (options.charAt(1) == 'Y');
                searchFile(mContext, path, pattern, mode, caseSensitive, true);
            }
        }
    }

    /**
     * Sets the shared stop flag and hides the Stop button, then unregisters the broadcast
     * receiver.
     */
    public void close() {
        stopSearch();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(localBroadcastReceiver);
    }

    public String getTitle() {
        if (mWindow != null) {
            TextView textView = mWindow.findViewById(R.id.title);
            return textView.getText().toString();
        }
        return "";
    }

    /**
     * Every title, including the match count and the current search path, passes through
     * LibFile.nameOnly before it is shown.
     */
    private void setTitle(String text) {
        if (mWindow != null) {
            TextView textView = mWindow.findViewById(R.id.title);
            textView.setText(LibFile.nameOnly(text));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void initializeBottomBar() {
        mButtonBar = findViewById(R.id.bottom_bar);
    }

    public void showBottomBar() {
        mButtonBar.setVisibility(View.VISIBLE);
    }

    public void hideBottomBar() {
        mButtonBar.setVisibility(View.GONE);
    }

    public ButtonBar getBottomBar() {
        return mButtonBar;
    }

    /**
     * Builds a bar with a single Stop button at position 0, which is the only position the
     * listener handles.
     */
    private void prepareBottomBar() {
        ButtonBar bar = getBottomBar();
        bar.resetBottomBar();
        bar.addButton(rDrawable(R.drawable.ic_menu_block), rString(R.string.stop));
        bar.setOnItemClickListener(new ButtonBar.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                switch (position) {
                    case 0:
                        stopSearch();
                        break;
                }
            }
        });

        // Show the button bar
        showBottomBar();
    }

    /**
     * Hides the current bar if there is one, then looks it up again from the layout.
     */
    public void resetBottomBar() {
        if (getBottomBar() != null) hideBottomBar();
        initializeBottomBar();
    }

    /**
     * The flag and progress bar are set before the search starts. The handler runs on the main
     * looper, so when this is called on the main thread no result can reach it before this method
     * returns.
     */
    private void searchFile(Context context, String path, String pattern, int mode, boolean caseSensitive, boolean recursive) {

        mIsSearching = true;
        mProgress.setVisibility(View.VISIBLE);

        // Start searching
        SearchFileHandler handler = new SearchFileHandler(this);
        LibFile.shSearchFile(context, path, pattern, mode, caseSensitive, recursive, handler);
    }

    /**
     * Raises the static LibFile.stopSearch flag and hides the bar. mIsSearching stays true until
     * the handler gets its end message.
     */
    private void stopSearch() {
        LibFile.stopSearch = true;
        hideBottomBar();
    }

    /**
     * If a search is still running, this re-posts itself every 10 ms on the main looper until
     * mIsSearching is false. The new window therefore opens only after the handler has finished
     * its end-of-search work.
     */
    private void stopSearchAndOpenFileman(String path) {

        // Stop searching
        LibFile.stopSearch = true;

        if (mIsSearching == false) {
            openFileman(path);
        } else {
            // Wait for search is over and then open Fileman
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsSearching) {
                        // Call again after a while
                        handler.postDelayed(this, 10);
                        return;
                    }

                    // Call Fileman
                    openFileman(path);
                }
            });
        }
    }

    private void openFileman(String path) {

        // If the caller window still exists, the path goes back to it with RESULT true under the
        // file search result code. Otherwise the shared Global.wCount is incremented and its new
        // value becomes the id of a new file manager window.
        if (FloatingWindow.exists(mCallerId)) {
            // Send the result to the calling Fileman window
            Bundle data = new Bundle();
            data.putString("PATH", path);
            data.putBoolean("RESULT", true);
            FloatingWindow.open(mContext, mCallerId, Global.FFM_FILESEARCH_RESULT_REQUEST_CODE, data, mWindowId);

        } else {
            // Open new Fileman
            Global.wCount++;
            Bundle data = new Bundle();
            data.putString("PATH", path);
            FloatingWindow.open(mContext, Global.wCount, Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE, data, mWindowId);
        }
    }

    private final RecyclerAdapter.OnItemClickListener recyclerItemClickListener = new RecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            // Placeholder rows ignore taps. item.path holds the parent directory set by the
            // handler, so the target window opens at the folder that contains the match.
            FileItem item = (FileItem) mRecyclerAdapter.getItem(position);
            if (item.placeholder) return;

            stopSearchAndOpenFileman(item.path);
        }
    };

    /**
     * Bound to the main looper, so every list and view change it makes happens on the UI thread.
     * It keeps a direct reference to its owning view.
     */
    private static class SearchFileHandler extends Handler {

        private final FloatingFileSearch owner;

        SearchFileHandler(FloatingFileSearch owner) {

            super(Looper.getMainLooper());
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {

                String path = (String) msg.obj;

                Drawable img;
                File file = new File(path);
                if (file.isDirectory()) {
                    img = owner.rDrawable(R.drawable.ic_menu_archive);

                } else {
                    // Passes "" as the fallback MIME type; that value still goes into the intent
                    // query.
                    String mimeType = LibFile.getMimeType(path, "");

                    if (mimeType.equals("application/zip")) {
                        img = owner.rDrawable(R.drawable.icon_zip);

                    } else {
                        PackageManager pm = owner.mContext.getPackageManager();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://" + path), mimeType);
                        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
                        if (activities.size() > 0) {
                            img = activities.get(0).loadIcon(pm);
                        } else {
                            img = owner.rDrawable(R.drawable.ic_menu_plain);
                        }
                    }
                }

                // Remove placeholder item (when receive first item)
                if (owner.mItemList.size() == 1 && owner.mItemList.get(0).placeholder) {
                    owner.mItemList.clear();
                }

                // Add to items
                FileItem item = new FileItem();
                // The match is split into its parent path and its name, which MODE_NAME_AND_PATH
                // shows separately.
                item.path = LibFile.pathOnly(path);
                item.name = LibFile.nameOnly(path);
                item.image = img;
                owner.mItemList.add(item);

                owner.mRecyclerAdapter.notifyDataSetChanged();

                // Scroll to end
                owner.mRecyclerView.scrollToPosition(owner.mRecyclerAdapter.getItemCount() - 1);
            }

            if (msg.what == 1) {

                // Show current search path
                owner.setTitle(owner.rString(R.string.fm_src_path) + " " + msg.obj);
            }

            // Any code of 2 or higher ends the search, and msg.obj carries the match count as a
            // string. A count of "0" clears the list, removing any placeholder. A count of "5"
            // gives the title "5" followed by the fm_src_mtch text.
            if (msg.what >= 2) {

                // Search is over
                owner.mProgress.setVisibility(View.GONE);
                String count = (String) msg.obj;
                if (count.equals("0")) {
                    owner.mItemList.clear();
                    owner.mRecyclerAdapter.notifyDataSetChanged();
                }

                owner.setTitle(count + " " + owner.rString(R.string.fm_src_mtch));
                // mIsSearching is cleared last, which releases any pending poll in
                // stopSearchAndOpenFileman.
                owner.stopSearch();
                owner.mIsSearching = false;
            }
        }
    }

    private String rString(int id) {
        return getResources().getString(id);
    }

    private Drawable rDrawable(int id) {
        return ContextCompat.getDrawable(mContext, id);
    }

    // Listen for local broadcasts
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignore broadcasts without a sender id
            int id = intent.getIntExtra("com.albevel.ffm.local_broadcast_id", -1);
            if (id < 0) return;

            String action = intent.getAction();
            if (action.equals("SYNC_HIDE_WINDOW")) {
                // Hides only a window that exists and whose view is currently visible.
                if (FloatingWindow.exists(mWindowId) && getVisibility() == View.VISIBLE) {
                    // Hide the window
                    FloatingWindow.setVisibility(mWindowId, View.GONE);
                }
            }
            if (action.equals("SYNC_SHOW_WINDOW")) {
                if (FloatingWindow.exists(mWindowId)) {
                    // Show the window
                    FloatingWindow.setVisibility(mWindowId, View.VISIBLE);
                }
            }
            if (action.equals("SYNC_APPLY_THEME")) {
                // The window that sent the broadcast has already applied the theme, so only the
                // other windows re-apply it.
                if (id != mWindowId) {
                    assignUIWindow(mWindow);
                }
            }
        }
    };
}
