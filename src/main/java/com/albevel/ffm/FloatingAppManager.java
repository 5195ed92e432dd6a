/*
 * Hosts an app-manager panel inside a floating window. A bar of four buttons picks one of four
 * modes: user apps, system apps, disabled apps, or backups on external storage. loadAppList fills
 * a RecyclerView from a worker thread that posts each item to a main-looper handler. Tapping a row
 * opens a popup menu whose choices show info, open settings, uninstall, enable or disable, clear
 * cache or data, back up, restore, or remove a backup; most run on a background thread that
 * reports to its own handler through the shared PanelDialog. The shared mStopAction flag lets the
 * dialog's Stop button end a worker, and a local broadcast receiver keeps this window in step with
 * the other floating windows and with the settings and uninstall screens.
 */
package com.albevel.ffm;

import static com.albevel.ffm.LibFile.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A LinearLayout that inflates its own layout and puts itself into a container. Several fields
 * here are written on the main thread and read by worker threads between steps, or the other way
 * round: mMode, mStopAction, mIsLoading and mLoadHandler. Every worker reports back only through a
 * Handler bound to the main looper, so views and the item list change on the UI thread alone.
 */
public class FloatingAppManager extends LinearLayout {

    // owner window object
    public StandOutUIWindow mWindow;
    // context
    private final Context mContext;
    // calling component
    public int mCallerId;
    // preferences file object
    private final SharedPreferences mPrefs;
    // file handler (20 = SAF, 10 = default)
    private int mFileMode;

    // app-list adapter
    private AppsRecyclerAdapter mRecyclerAdapter;
    // app-list items
    private List<AppItem> mItemList;

    /**
     * These four values are what mMode holds, what the adapter receives through setAdapterMode,
     * and what getTitle, showItemPopupMenu and the branches of loadAppList's worker test against.
     */
    public final static int AM_MODE_USER    = 0x00;     // user applications
    public final static int AM_MODE_SYSTEM  = 0x01;     // system applications
    public final static int AM_MODE_DISABL  = 0x02;     // disabled applications
    public final static int AM_MODE_BACKUP  = 0x03;     // app-backups
    /**
     * The bar actions change it only while mIsLoading is false, so a running loader sees the same
     * mode at each of its checks; it is public, so outside code can also set it.
     */
    public int mMode;                                   // mode

    private RecyclerView mRecyclerView;     // list view
    private ProgressBar mProgress;          // progress bar

    private PanelDialog mPanelDialog;               // panel-dialog object

    /**
     * Holds the id of the last bar button released inside its bounds. The touch listener writes it
     * only for the disabled-apps and backups buttons, because the first two buttons return before
     * that assignment.
     */
    private int mBarBtnId = -1;
    /**
     * Set by loadAppList and cleared by LoadFileListHandler on message 1 or 2. While it is true
     * the four bar actions do nothing, so the mode and adapter mode can't change under a running
     * load.
     */
    private boolean mIsLoading = false;
    /**
     * Each load's handler compares itself with this field and acts only while they match, so only
     * the most recently started load may touch the list, the flags or the title.
     */
    private Handler mLoadHandler;                   // handler of the newest load
    /**
     * Shared between the main thread, where every Stop button sets it, and the worker threads,
     * which read it between steps; each action resets it to false before it starts its worker, and
     * the load handler resets it on finish.
     */
    private boolean mStopAction = false;            // true to exit action

    private ImageView mBarBtn0;
    private ImageView mBarBtn1;
    private ImageView mBarBtn2;
    private ImageView mBarBtn3;

    /**
     * Stamped on outgoing broadcasts as the sender id and compared with the sender id of incoming
     * ones, so a window can skip syncing with its own broadcasts.
     */
    public int mWindowId;   // assigned window id

    /**
     * The order of steps matters here. The layout must be inflated before initialize looks up
     * child views by id, and the stored text colors are copied into the shared Global.Theme before
     * the adapter binds any row.
     */
    public FloatingAppManager(Context context, FrameLayout container, int windowId) {

        super(context);
        // inflate layout file
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's views become children of this LinearLayout and the
        // returned view is this object itself. That object is what the next step adds to the
        // container.
        View mainView = inflater.inflate(R.layout.floating_appman,this,true);

        // add app manager layout
        container.addView(mainView);

        // set context
        mContext = context;
        // set ID
        mWindowId = windowId;

        // load preferences
        mPrefs = context.getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE);

        // load theme data
        Global.Theme.textSize = mPrefs.getInt("FFM_text_size", Global.Theme.textSize);
        // Each stored color falls back to the value already in Global.Theme, so an absent key
        // leaves that part of the theme unchanged.
        Global.Theme.textColor = mPrefs.getInt("FFM_text_color",
                Global.Theme.textColor);
        Global.Theme.textColorSecondary = mPrefs.getInt("FFM_text_color_secondary",
                Global.Theme.textColorSecondary);
        Global.Theme.textColorUI = mPrefs.getInt("FFM_text_color_ui",
                Global.Theme.textColorUI);

        // Counts as legacy on Android 9 and below, where the || stops before
        // isExternalStorageLegacy is called, or when the app still holds legacy external-storage
        // access on a newer release.
        boolean legacySAF = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || Environment.isExternalStorageLegacy());
        // Mode 20 is chosen only on Android 10 without legacy access. For example, SDK 29 with
        // legacy access off gives 20, while SDK 28, or SDK 30 and above, give 10, the direct file
        // path.
        mFileMode = (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !legacySAF) ? 20 : 10;

        // app-manager mode
        mMode = AM_MODE_USER;
        // initialize
        initialize(context, AM_MODE_USER);

    }

    // initialize
    public void initialize(Context context, int mode) {
        // create list-items array
        mItemList = new ArrayList<>();
        // create adapter
        mRecyclerAdapter = new AppsRecyclerAdapter(context, mItemList, mode);
        // set item click listener
        mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
        // set item menu click listener
        mRecyclerAdapter.setOnItemMenuClickListener(recyclerItemMenuClickListener);

        // get file-list view
        mRecyclerView = findViewById(R.id.recyclerView);
        // The adapter created above wraps mItemList, the same list object that loadAppList clears
        // and LoadFileListHandler appends to. Both of them call notifyDataSetChanged after
        // changing it, which keeps adapter and list in step.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // set adapter
        mRecyclerView.setAdapter(mRecyclerAdapter);

        // recycler-view scroller
        RecyclerViewFastScroller fastScroller = findViewById(R.id.fast_scroller);
        // The fast scroller is bound only after the list view has its layout manager and adapter.
        fastScroller.setRecyclerView(mRecyclerView);

        // create swipe-refresh-layout object
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // customize theme scheme
        swipeRefreshLayout.setColorSchemeColors(rColor(R.color.color_accent_blue));
        // swipe-refresh listener
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // un-set refresh-indicator
            swipeRefreshLayout.setRefreshing(false);
            // load main file-list content
            loadAppList(context);
        });


        // get the progress bar view
        mProgress = findViewById(R.id.progressBar);

        // panel dialog
        mPanelDialog = findViewById(R.id.panelDialog);

        // The bar is wired after mRecyclerAdapter exists, because every bar action calls
        // setAdapterMode on it. The shell is then opened with root only if the FFM_root preference
        // is true.
        initializeBar();
        // initialize shell
        LibFile.shOpen(mPrefs.getBoolean("FFM_root", false));

        // intent filter
        IntentFilter localFilter = new IntentFilter();
        // Of the six actions, SYNC_APP_LIST is handled whatever its sender. The other five are
        // acted on only when the intent carries a sender window id of zero or more.
        localFilter.addAction("SYNC_FILE_LIST");
        localFilter.addAction("SYNC_HIDE_WINDOW");
        localFilter.addAction("SYNC_SHOW_WINDOW");
        localFilter.addAction("SYNC_APPLY_TSIZE");
        localFilter.addAction("SYNC_APPLY_THEME");
        localFilter.addAction("SYNC_APP_LIST");
        // register receiver
        LocalBroadcastManager.getInstance(context).registerReceiver(
                localBroadcastReceiver, localFilter);

    }


    // assign current window
    public void assignUIWindow(StandOutUIWindow _window) {
        // set window object
        mWindow = _window;

        // apply theme
        int theme = mPrefs.getInt("FFM_theme", Global.Theme.defaultTheme);
        // The three text colors are written to the preferences after applyTheme, so they hold
        // whatever Global.Theme carries once the theme is applied. The constructor of a later
        // window reads them back from the same keys.
        Global.applyTheme(mContext, mWindow, theme);

        // set text color
        mPrefs.edit().putInt("FFM_text_color", Global.Theme.textColor).commit();
        // commit writes to disk before returning, and each of these three lines opens its own
        // editor, so the preferences file is written three times in a row on the calling thread.
        mPrefs.edit().putInt("FFM_text_color_secondary", Global.Theme.textColorSecondary).commit();
        mPrefs.edit().putInt("FFM_text_color_ui", Global.Theme.textColorUI).commit();

        // When the list view exists, its background takes the theme's background color and
        // notifyDataSetChanged rebinds every row under the new shared colors.
        if (mRecyclerView != null) {
            mRecyclerView.setBackgroundColor(Global.Theme.bgColor);
            mRecyclerAdapter.notifyDataSetChanged();
        }

    }


    // on destroy callback
    public boolean close() {
        // unregister broadcast receiver
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(localBroadcastReceiver);
        // Undoes the registration made in initialize; the LocalBroadcastManager otherwise keeps a
        // reference to the receiver, and through it to this view. The result is always true.
        return true;
    }


    // returns window title according to current mode
    public String getTitle() {
        // Maps mMode to its title resource; any value other than the four modes returns null.
        switch (mMode) {
            case AM_MODE_USER:
                return rString(R.string.am_app_user);
            case AM_MODE_SYSTEM:
                return rString(R.string.am_app_syst);
            case AM_MODE_DISABL:
                return rString(R.string.am_app_disa);
            case AM_MODE_BACKUP:
                return rString(R.string.am_app_back);
        }
        return null;
    }

    // set destination directory / title
    private void setTitle(String newTitle) {
        // get title text-view of the window
        if (mWindow != null) {
            // Does nothing until assignUIWindow has set mWindow. Callers pass texts such as the
            // mode title plus " [...]" while loading, or plus " [12]" when twelve rows loaded, and
            // the text goes through nameOnly before it is shown.
            TextView titText = mWindow.findViewById(R.id.title);
            titText.setText(nameOnly(newTitle));
        }

    }


    // setup configuration-change event
    @Override
    public void onConfigurationChanged(Configuration config) {
        // Only defers to the superclass; the list and bar are not rebuilt on a configuration
        // change.
        super.onConfigurationChanged(config);
    }


    // on received data from caller
    public void onReceiveData(int senderWid, int requestCode, Bundle data) {
        // Accepts only the app-manager window request code. The sender's window id is kept in
        // mCallerId, and the list loads for the current mode, which is user apps right after
        // construction.
        if (requestCode == Global.FFM_APPMANAGER_WINDOW_REQUEST_CODE) {
            // store component data
            mCallerId = senderWid;
            // load content according to mode
            loadAppList(mContext);
        }
    }


    // local broadcast receiver
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SYNC_APP_LIST carries a request code and is handled before any sender id is read.
            // The settings code reloads at once; the uninstall code shows the progress bar and
            // reloads 1000 ms later on the main looper. Any other code is ignored.
            if (action.equals("SYNC_APP_LIST")) {
                // retrieve request code
                int reqCode = intent.getIntExtra("activity_appl_request_code", 0);
                if (reqCode == Global.FFM_APPMANAGER_SETTING_REQUEST_CODE) {
                    loadAppList(context);
                }
                if (reqCode == Global.FFM_APPMANAGER_UNINSTL_REQUEST_CODE) {
                    mProgress.setVisibility(View.VISIBLE);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> loadAppList(context), 1000);
                }
                // Returning here keeps an app-list message out of the window-sync checks below,
                // none of which match this action anyway.
                return;
            }
            // sent from window id
            int senderWid = intent.getIntExtra( "com.albevel.ffm.local_broadcast_id", -1 );

            // if message received from a window
            if (senderWid >= 0) {

                // handle hide-window action
                if (action.equals("SYNC_HIDE_WINDOW"))
                    if (FloatingWindow.exists(mWindowId) && FloatingAppManager.this.getVisibility() == View.VISIBLE)
                        if (mWindowId != -1)
                            FloatingWindow.setVisibility(mWindowId, View.GONE);

                // handle show-window action
                if (action.equals("SYNC_SHOW_WINDOW"))
                    if (FloatingWindow.exists(mWindowId))
                        if (mWindowId != -1)
                            FloatingWindow.setVisibility(mWindowId, View.VISIBLE);



                // filter library sync-action
                if (action.equals("SYNC_FILE_LIST")) {
                    // Reloads only when another window sent the broadcast; a window that receives
                    // its own SYNC_FILE_LIST does nothing.
                    if (senderWid != mWindowId) {
                        // retrieve data
                        intent.getStringExtra( "com.albevel.ffm.local_broadcast_data" );
                        loadAppList(context);
                    }
                }

                // apply text-size data
                if (action.equals("SYNC_APPLY_TSIZE")) {
                    // A text-size change from another window rebinds every row through
                    // notifyDataSetChanged; the size itself sits in the shared Global.Theme.
                    if (senderWid != mWindowId) mRecyclerAdapter.notifyDataSetChanged();
                }

                // apply theme data
                if (action.equals("SYNC_APPLY_THEME")) {
                    // A theme change from another window re-runs assignUIWindow with the current
                    // window, which reads the stored theme, applies it, rewrites the color
                    // preferences and rebinds the rows.
                    if (senderWid != mWindowId) assignUIWindow(mWindow);
                }

            }
        }
    };

    // broadcast data to other windows
    public void sendLocalBroadcast(String action, String outData) {
        // create broadcast intent
        Intent localIntent = new Intent(action);
        // attach data
        localIntent.putExtra( "com.albevel.ffm.local_broadcast_id", mWindowId );
        // The sender id and payload use the same extra keys the receiver reads, so every window,
        // including this one, can tell who sent it. LocalBroadcastManager delivers only within
        // this app's process.
        localIntent.putExtra( "com.albevel.ffm.local_broadcast_data", outData );
        // send broadcast
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
    }



    /**
     * Starts ActivityAppl in a new task, as is needed when the context is not an activity. The
     * request code goes in an extra named SYNC_APP_LIST and the optional uri as data. Any
     * exception from building or starting the intent is dropped without notice.
     */
    private void startActivityAppl(int reqCode, Uri uri) {
        Intent intent;
        try {
            intent = new Intent(mContext, ActivityAppl.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("SYNC_APP_LIST", reqCode);
            if (uri != null) intent.setData(uri);
            mContext.startActivity(intent);
        } catch (Exception ignored) {}
    }


    // initialize action-bar
    public void initializeBar() {
        // initialize action bar
        mBarBtn0 = findViewById(R.id.bar_btn0);
        // Four bar buttons in order: user apps, system apps, disabled apps, backups. All share one
        // touch listener, which tells them apart by comparing view ids.
        mBarBtn0.setImageResource(R.drawable.ic_btn_apps);
        mBarBtn0.setOnTouchListener(btn_OnTouchListener);
        mBarBtn1 = findViewById(R.id.bar_btn1);
        mBarBtn1.setImageResource(R.drawable.ic_btn_apps_s);
        mBarBtn1.setOnTouchListener(btn_OnTouchListener);
        mBarBtn2 = findViewById(R.id.bar_btn2);
        mBarBtn2.setImageResource(R.drawable.ic_btn_apps_d);
        mBarBtn2.setOnTouchListener(btn_OnTouchListener);
        mBarBtn3 = findViewById(R.id.bar_btn3);
        mBarBtn3.setImageResource(R.drawable.ic_btn_save);
        mBarBtn3.setOnTouchListener(btn_OnTouchListener);
    }

    /**
     * Handles presses itself instead of using click listeners. Pressing tints the button, dragging
     * off it clears the tint, and releasing runs an action only if the finger is still inside the
     * button. Every event is consumed by returning true.
     */
    private final OnTouchListener btn_OnTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent evt) {
            if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(0xFF00A0D0);
                return true;
            }

            else if (evt.getAction() == MotionEvent.ACTION_MOVE) {
                // getDrawingRect gives the view's own bounds with the origin at its top-left
                // corner when it isn't scrolled, matching the view-relative getX and getY. For
                // example, a 96 by 96 button contains (40, 50) but not (120, 50).
                Rect r = new Rect();
                v.getDrawingRect(r);
                if (!r.contains((int) evt.getX(), (int) evt.getY()))
                    v.setBackgroundColor(Color.TRANSPARENT);
                v.invalidate();
                return true;
            }

            else if (evt.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundColor(Color.TRANSPARENT);

                Rect r = new Rect();
                v.getDrawingRect(r);
                // A release outside the bounds cancels the press: the tint is already cleared and
                // no action runs.
                if (r.contains((int) evt.getX(), (int) evt.getY())) {

                    int vid = v.getId();
                    // The user-apps and system-apps buttons return at once, while the
                    // disabled-apps and backups buttons fall through and record their id in
                    // mBarBtnId.
                    if (vid == mBarBtn0.getId()) {
                        actionUserApps();
                        return true;
                    }
                    if (vid == mBarBtn1.getId()) {
                        actionSystemApps();
                        return true;
                    }
                    if (vid == mBarBtn2.getId()) {
                        actionDisabledApps();
                    }
                    if (vid == mBarBtn3.getId()) {
                        actionAppBackups();
                    }
                    // remember the pressed button
                    mBarBtnId = vid;
                }
                v.invalidate();
                return true;
            }

            else {
                // Any other action, such as a cancel, drops the tint so the button doesn't stay
                // highlighted.
                v.setBackgroundColor(Color.TRANSPARENT);
                v.invalidate();
                return true;
            }

        } };


    // user applications
    private void actionUserApps() {
        // Ignored while a load runs. Otherwise it sets the mode, tells the adapter before any rows
        // are rebound, clears the panel dialog and starts a fresh load for the new mode.
        if (!mIsLoading) {
            mMode = AM_MODE_USER;
            mRecyclerAdapter.setAdapterMode(mMode);
            mPanelDialog.clear(true);
            loadAppList(mContext);
        }
    }

    // system applications
    private void actionSystemApps() {
        // Same steps as the user-apps action, with the system mode.
        if (!mIsLoading) {
            mMode = AM_MODE_SYSTEM;
            mRecyclerAdapter.setAdapterMode(mMode);
            mPanelDialog.clear(true);
            loadAppList(mContext);
        }
    }

    // disabled applications
    private void actionDisabledApps() {
        // Same steps as the user-apps action, with the disabled mode.
        if (!mIsLoading) {
            mMode = AM_MODE_DISABL;
            mRecyclerAdapter.setAdapterMode(mMode);
            mPanelDialog.clear(true);
            loadAppList(mContext);
        }
    }

    // app backups
    private void actionAppBackups() {
        // Same steps as the user-apps action, with the backup mode; loadAppList then reads the
        // backup folder instead of the package list.
        if (!mIsLoading) {
            mMode = AM_MODE_BACKUP;
            mRecyclerAdapter.setAdapterMode(mMode);
            mPanelDialog.clear(true);
            loadAppList(mContext);
        }
    }


    // ********************************************************************************
    // ***   LIST VIEW ITEM SELECTION
    // ****************************
    // recycler-view item click-listener handler
    protected AppsRecyclerAdapter.OnItemClickListener recyclerItemClickListener =
            new AppsRecyclerAdapter.OnItemClickListener() {

                // context menu listener
                @Override
                public void onItemClick(View view, int position) {

                    // Ignores taps on an empty list and on a row that has lost its adapter
                    // position, such as one being removed during a list change.
                    if (mItemList.size() <= 0 || position == RecyclerView.NO_POSITION) return;

                    showItemPopupMenu(position, view);
                }

            };


    // recycler-view item context-menu click-listener handler
    protected AppsRecyclerAdapter.OnItemMenuClickListener recyclerItemMenuClickListener =
            new AppsRecyclerAdapter.OnItemMenuClickListener() {

                @Override
                public void onItemMenuClick(View view, int position) {
                    // The row's own menu button opens the same popup as a tap on the row.
                    showItemPopupMenu(position, view);
                }

            };


    // ******************************************************************************************
    // ***   LOAD APP LIST
    // *******************************
    // load applications list
    public void loadAppList(Context context) {

        // set window title
        setTitle(getTitle() + " [...]");
        // set loading flag
        mIsLoading = true;
        // a stop pressed during an earlier action does not stop this load
        mStopAction = false;
        // clear items list
        mItemList.clear();
        // The list is emptied and the adapter told before the worker starts, so no stale row stays
        // on screen while the new items arrive one message at a time.
        mRecyclerAdapter.notifyDataSetChanged();

        // show progress bar
        mProgress.setVisibility(View.VISIBLE);

        // create handler object; an earlier load still running is no longer heard
        LoadFileListHandler handler = new LoadFileListHandler(this);
        // Storing the new handler here makes any older load's messages be dropped, since each
        // LoadFileListHandler acts only while it is the current one. The worker below posts to the
        // local variable, not to the field.
        mLoadHandler = handler;

        // The worker reads package data and files but changes no view and no list itself. Every
        // change goes through a message: what 0 adds one AppItem, what 1 ends the load, and what 2
        // ends it with a text to show.
        new Thread() {

            @Override
            public void run() {

                // app management
                if (mMode == AM_MODE_USER) {
                    // User and system modes both walk the full installed list and filter it here;
                    // this mode keeps enabled apps that are not system apps.
                    AppItem[] apps = LibUtil.getInstalledApkInfo(mContext, null);
                    PackageManager pm = mContext.getPackageManager();
                    for (AppItem app : apps) {

                        // exit action
                        if (mStopAction) break;

                        // For example, an enabled user app passes, while a disabled user app is
                        // left for the disabled-apps mode.
                        if (!app.isSystemApp && LibUtil.isAppEnabled(pm, app.pkgName)) {
                            // The placeholder icon is set first so the row still has an image if
                            // getApplicationIcon throws, for instance for a package removed in the
                            // meantime.
                            app.image = rDrawable(R.drawable.ic_list_void);
                            try {
                                app.image = pm.getApplicationIcon(app.pkgName);
                            } catch (Exception ignored) {}
                            // store initial sorting index
                            app.tag = app.pkgName;
                            // Each item is posted as soon as it is ready, so rows appear one by
                            // one in the order getInstalledApkInfo returned them. The tag keeps
                            // the package name as the item's initial sort key.
                            Message.obtain(handler, 0, app).sendToTarget();
                        }
                    }
                }

                // Same walk as the user branch, but it keeps enabled system apps only.
                if (mMode == AM_MODE_SYSTEM) {
                    AppItem[] apps = LibUtil.getInstalledApkInfo(mContext, null);
                    PackageManager pm = mContext.getPackageManager();
                    for (AppItem app : apps) {

                        // exit action
                        if (mStopAction) break;

                        if (app.isSystemApp && LibUtil.isAppEnabled(pm, app.pkgName)) {
                            app.image = rDrawable(R.drawable.ic_list_void);
                            try {
                                app.image = pm.getApplicationIcon(app.pkgName);
                            } catch (Exception ignored) {}
                            // store initial sorting index
                            app.tag = app.pkgName;
                            Message.obtain(handler, 0, app).sendToTarget();
                        }
                    }
                }

                // Keeps every package that isAppEnabled reports as not enabled, system or not, and
                // counts the matches in i.
                if (mMode == AM_MODE_DISABL) {

                    int i = 0;

                    AppItem[] apps = LibUtil.getInstalledApkInfo(mContext, null);
                    PackageManager pm = mContext.getPackageManager();
                    for (AppItem app : apps) {

                        // exit action
                        if (mStopAction) break;

                        if (!LibUtil.isAppEnabled(pm, app.pkgName)) {
                            i++;
                            app.image = rDrawable(R.drawable.ic_list_void);
                            try {
                                app.image = pm.getApplicationIcon(app.pkgName);
                            } catch (Exception ignored) {}
                            // store initial sorting index
                            app.tag = app.pkgName;
                            Message.obtain(handler, 0, app).sendToTarget();
                        }
                    }

                    // no disabled apps
                    if (i == 0) {
                        // notify handler
                        Message.obtain(handler, 2, rString(R.string.am_no_disab)).sendToTarget();
                        // With no match, the load ends through message 2, which shows the
                        // no-disabled-apps text, and the closing message 1 is never sent. A Stop
                        // before the first match also ends here.
                        return;
                    }
                }

                // backup mode
                if (mMode == AM_MODE_BACKUP) {

                    // Backups live in FFM/Backup/ under the primary external storage root. Each
                    // subfolder is one backup and is listed only if it holds a readable
                    // restoredata file.
                    String bsPath =
                            addSlash(getExternalPrimaryStorageDir());
                    String bkPath = bsPath + "FFM/Backup/";

                    List<AppItem> bkApps = new ArrayList<>();

                    // retrieve file-list
                    FileItem[] items = null;
                    // get sorting mode
                    int sortMode = mPrefs.getInt("FFM_sort_mode", 0);
                    // The saved sort mode orders the folder listing, but the items are re-sorted
                    // by app name before posting, so it does not decide the final order.
                    PackageManager pm = mContext.getPackageManager();


                    // SAF mode
                    if (mFileMode == 20) {

                        // construct file-list using SAF
                        if (safExists(mContext, bkPath)) {
                            // In SAF mode the folder is listed through the document layer only if
                            // it exists; otherwise items stays null and the check below ends the
                            // load.
                            items = safGetFileList(mContext, bkPath, sortMode);
                        }

                        // exit
                        if (items == null || items.length == 0) {
                            // notify handler
                            Message.obtain(handler, 2, rString(R.string.am_no_bkups)).sendToTarget();
                            // An absent or empty backup folder ends the load with the no-backups
                            // text through message 2.
                            return;
                        }

                        // get the tree uri
                        Uri treeUri = findTreeUriFromFilePath(mContext, bsPath);


                        // The tree uri was resolved once from the storage root, and each
                        // restoredata and apk document uri below is built from it.
                        for (FileItem item : items) {

                            String rdFile = bkPath + item.name + "/restoredata";
                            if (safExists(mContext, rdFile)) {
                                Uri docUri = buildUriFromFilePath(treeUri, bsPath, rdFile);

                                String bkInfo = safReadTextFromFile(mContext, docUri);
                                // result data
                                String[] data = bkInfo.split(";");
                                // restoredata is split on ';'. With five fields they read
                                // name;package;apk path;data dir;time, as doBackupApp writes them;
                                // with four, name;package;apk path;time, and the data dir becomes
                                // /data/data/<package>. Fewer than four fields skips the folder.
                                // For example, Foo;com.foo;/data/app/foo.apk;T gives dataDir
                                // /data/data/com.foo.
                                if (data.length >= 4) {
                                    // set new array item
                                    final AppItem app = new AppItem();
                                    app.appName = data[0];
                                    app.pkgName = data[1];
                                    app.apkPath = data[2];
                                    app.dataDir = (data.length < 5 ? "/data/data/" + data[1] : data[3]);
                                    // trim drops surrounding whitespace, such as a final line
                                    // break after the time field.
                                    app.bakTime = (data.length < 5 ? data[3] : data[4]).trim();
                                    // srcDir points at this backup's folder; restore and removal
                                    // work from it, not from the stored apk path.
                                    app.srcDir = bkPath + item.name;
                                    // default icon
                                    app.image = rDrawable(R.drawable.ic_list_void);
                                    // get app icon using direct document access
                                    try {
                                        // get file uri
                                        docUri = buildUriFromFilePath(
                                                treeUri, bsPath, app.srcDir + "/" + nameOnly(app.apkPath));
                                        // get package icon
                                        app.image = safGetPackageIcon(mContext, pm, docUri);
                                    } catch (Exception ignored) {}
                                    // store initial sorting index
                                    app.tag = app.pkgName;

                                    // Backup items are collected instead of posted at once, so
                                    // they can be sorted by name before any row appears.
                                    bkApps.add(app);
                                }
                            }

                        }

                    }
                    // default mode
                    else {

                        // construct file-list using shell
                        if (new File(bkPath).exists()) {
                            // In file mode the folder is listed through the shell helper with the
                            // same sort mode, but only if it exists.
                            items = shGetFileListDetailed(mContext, bkPath,
                                    null, null, sortMode);
                        }

                        // exit
                        if (items == null || items.length == 0) {
                            // notify handler
                            Message.obtain(handler, 2, rString(R.string.am_no_bkups)).sendToTarget();
                            return;
                        }


                        for (FileItem item : items) {

                            String rdFile = bkPath + item.name + "/restoredata";
                            if (new File(rdFile).exists()) {
                                // The existence check uses File directly, and restoredata is then
                                // read through the shell helper.
                                String bkInfo = shReadFromFile(rdFile);
                                // result data
                                String[] data = bkInfo.split(";");
                                if (data.length >= 4) {
                                    // set new array item
                                    final AppItem app = new AppItem();
                                    app.appName = data[0];
                                    app.pkgName = data[1];
                                    app.apkPath = data[2];
                                    app.dataDir = (data.length < 5 ? "/data/data/" + data[1] : data[3]);
                                    app.bakTime = (data.length < 5 ? data[3].trim() : data[4].trim());
                                    app.srcDir = bkPath + item.name;
                                    // default icon
                                    app.image = rDrawable(R.drawable.ic_list_void);
                                    // getPackageArchiveInfo parses the saved apk, and its icon
                                    // loads only after sourceDir and publicSourceDir point at that
                                    // file, because the package is not installed there. A null
                                    // result or an unreadable archive throws inside the try, and
                                    // the placeholder icon stays.
                                    try {
                                        String amSrcFilePath = app.srcDir + "/" + nameOnly(app.apkPath);
                                        // retrieve package archive info
                                        PackageInfo packageInfo =
                                                pm.getPackageArchiveInfo(amSrcFilePath, 0);
                                        // point the application info to the archive
                                        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                                        applicationInfo.publicSourceDir = amSrcFilePath;
                                        applicationInfo.sourceDir = amSrcFilePath;
                                        // set icon
                                        app.image = applicationInfo.loadIcon(pm);
                                    } catch (Exception ignored) {}
                                    // store initial sorting index
                                    app.tag = app.pkgName;

                                    bkApps.add(app);
                                }
                            }

                        }

                    }

                    // exit
                    if (bkApps.size() == 0) {
                        // notify handler
                        Message.obtain(handler, 2, rString(R.string.am_no_bkups)).sendToTarget();
                        // Reached when backup folders exist but none of them gave an item with at
                        // least four restoredata fields.
                        return;
                    }

                    // sort backup applications
                    AppItem[] results = new AppItem[bkApps.size()];
                    results = bkApps.toArray(results);
                    // Sorted by app name ignoring case, for example alpha, Beta, gamma. Posting in
                    // this order makes the rows appear in the same order.
                    Arrays.sort(results, new Comparator<AppItem>() {
                        public int compare(AppItem app1, AppItem app2) {
                            return app1.appName.compareToIgnoreCase(app2.appName);
                        }
                    });

                    // After the last sorted item, the shared end-of-thread message 1 follows, as
                    // it does for every mode that didn't return early.
                    for (AppItem item : results) {
                        Message.obtain(handler, 0, item).sendToTarget();
                    }

                }


                // notify handler
                Message.obtain(handler, 1, "").sendToTarget();
            }
        }.start();

    }



    // handler for loading application files
    private static class LoadFileListHandler extends Handler {

        /**
         * A strong reference to the manager is held for as long as messages for this handler are
         * queued.
         */
        private final FloatingAppManager manager;

        LoadFileListHandler(FloatingAppManager _manager) {
            // Bound to the main looper, so every message is handled on the UI thread whatever
            // thread posted it.
            super(Looper.getMainLooper());
            this.manager = _manager;
        }

        /**
         * Messages from a replaced load are dropped entirely: their items never reach the list,
         * and their end messages don't clear flags the newer load has set. Message 1 and message 2
         * both clear BUSY, mIsLoading and mStopAction, hide the progress bar and show the item
         * count in the title; message 2 also shows its text in the panel dialog.
         */
        public void handleMessage(Message msg) {
            // a load that a newer one replaced
            if (manager.mLoadHandler != this) return;
            // prepare list
            if (msg.what == 0) {
                // Message 0 appends one item and rebinds the whole list, so loading N apps
                // triggers N full rebinds.
                AppItem item = (AppItem) msg.obj;
                // add item to array
                manager.mItemList.add(item);
                // notify adapter
                manager.mRecyclerAdapter.notifyDataSetChanged();
            }
            // when done
            if (msg.what == 1) {
                // unset busy-flag
                BUSY = false;
                // unset loading flag
                manager.mIsLoading = false;
                // reset stop-action flag
                manager.mStopAction = false;
                // notify adapter
                manager.mRecyclerAdapter.notifyDataSetChanged();
                // hide progress bar
                manager.mProgress.setVisibility(View.GONE);

                // update window title
                manager.setTitle(manager.getTitle() + " [" + manager.mItemList.size() + "]");
            }
            // on message
            if (msg.what == 2) {
                // unset busy-flag
                BUSY = false;
                // unset loading flag
                manager.mIsLoading = false;
                // reset stop-action flag
                manager.mStopAction = false;
                // hide progress bar
                manager.mProgress.setVisibility(View.GONE);

                // update window title
                manager.setTitle(manager.getTitle() + " [" + manager.mItemList.size() + "]");
                // skip action
                String text = (String) msg.obj;
                // show warning/message
                LibUtil.showMessage(manager.mPanelDialog, text, manager.getTitle());
            }

        }
    }



    // install application package
    private boolean installApk(String apkFilePath) {
        // Turns the file path into a content uri from CustomFileProvider and grants the receiving
        // installer read and write access to it. The intent is started only if some activity
        // resolves it. The result tells the caller whether one did; nothing is shown when none
        // does.
        Uri fileUriCompat = CustomFileProvider.getUriForPath(mContext, apkFilePath);

        Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
        installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        installApkIntent.setDataAndType(fileUriCompat, "application/vnd.android.package-archive");
        PackageManager pm = mContext.getPackageManager();
        // queryIntentActivities returns an empty list rather than throwing when no activity
        // matches, so the size test is enough.
        boolean result = (pm.queryIntentActivities(installApkIntent, 0).size() > 0);

        // when done, open installer activity
        if (result) {
            // NEW_TASK is added only for the start, which may come from a non-activity context or,
            // as in doRestoreBackup, from a worker thread.
            installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(installApkIntent);
        }

        return result;
    }



    // context menu
    public void showItemPopupMenu(final int position, View view) {

        // Theme ids 0, 2 and 4 get the light popup frame and all others the dark one. Theme 2 also
        // uses a fixed dark secondary text color instead of the theme's UI color.
        int theme = mPrefs.getInt("FFM_theme", Global.Theme.defaultTheme);
        int popupId = (theme == 0 || theme == 2 || theme == 4) ?
                R.drawable.decor_frame_light : R.drawable.decor_frame_dark;
        int textColor = (theme == 2) ? rColor(R.color.color_text_secondary_dark) : Global.Theme.textColorUI;

        // create popup menu object
        final CustomMenu menu = new CustomMenu(mContext);
        menu.setAnimationStyle(CustomMenu.ANIM_GROW_FROM_RIGHT);
        menu.setTextColor(textColor);
        menu.setBackgroundResource(popupId);

        // 1. user / system view
        if (mMode == AM_MODE_USER || mMode == AM_MODE_SYSTEM) {
            // The switch compares the tapped view's integer tag with positions in this array, so
            // the order here must match the case numbers: 0 info, 1 settings, 2 uninstall, 3
            // disable, 4 clear menu, 5 backup, 6 open.
            String[] items = {rString(R.string.am_mnu_info), rString(R.string.am_mnu_sett),
                    rString(R.string.am_mnu_unst), rString(R.string.am_mnu_disa),
                    rString(R.string.am_mnu_clrm), rString(R.string.am_mnu_back),
                    rString(R.string.am_mnu_open)};

            menu.setItemList(items, new View.OnClickListener() {
                public void onClick(View v) {
                    // The item is looked up when the entry is tapped, using the position captured
                    // when the menu opened; if the list changed in between, another row's item may
                    // come back.
                    AppItem app = (AppItem) mRecyclerAdapter.getItem(position);
                    int id = (int) v.getTag();
                    switch (id) {
                        case 0:     openAppInfo(app);               break;
                        case 1:     openAppSettings(app);           break;
                        case 2:     uninstallApp(app);              break;
                        case 3:     disableApp(app);                break;
                        case 4:     clearAppMenu(app);              break;
                        case 5:     backupApp(app);                 break;
                        case 6:     openApp(app);                   break;
                    }
                    menu.dismiss();
                } });
        }

        // 2. disabled app's view
        if (mMode == AM_MODE_DISABL ) {
            // Disabled apps get the same first six entries, with enable in place of disable and no
            // open entry.
            String[] items = {rString(R.string.am_mnu_info), rString(R.string.am_mnu_sett),
                    rString(R.string.am_mnu_unst), rString(R.string.am_mnu_enab),
                    rString(R.string.am_mnu_clrm), rString(R.string.am_mnu_back)};

            menu.setItemList(items, new View.OnClickListener() {
                public void onClick(View v) {
                    AppItem app = (AppItem) mRecyclerAdapter.getItem(position);
                    int id = (int) v.getTag();
                    switch (id) {
                        case 0:     openAppInfo(app);               break;
                        case 1:     openAppSettings(app);           break;
                        case 2:     uninstallApp(app);              break;
                        case 3:     enableApp(app);                 break;
                        case 4:     clearAppMenu(app);              break;
                        case 5:     backupApp(app);                 break;
                    }
                    menu.dismiss();
                } });
        }

        // 3. backup view
        else if (mMode == AM_MODE_BACKUP) {
            // Backups offer only restore at position 0 and delete at position 1.
            String[] items = {rString(R.string.am_dlg_rest), rString(R.string.am_dlg_dele)};

            menu.setItemList(items, new View.OnClickListener() {
                public void onClick(View v) {
                    // get selected backup app data
                    AppItem app = (AppItem) mRecyclerAdapter.getItem(position);
                    int id = (int) v.getTag();
                    switch (id) {
                        case 0:     restoreBackup(app);             break;
                        case 1:     removeBackup(app);              break;
                    }
                    menu.dismiss();
                } });
        }

        // The dismiss listener does nothing; each entry's handler dismisses the menu itself after
        // running its action.
        menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() { } });
        // The menu is shown anchored to the tapped view, with this manager passed as well.
        menu.show(view, this);

    }


    // app details
    private void openAppInfo(AppItem item) {
        // Inflated with no parent, because the panel dialog takes the view through addContentView.
        View dlgView = inflate(mContext, R.layout.appman_info, null);
        // dialog content
        ImageView icon = dlgView.findViewById(R.id.app_info_icon);
        TextView name = dlgView.findViewById(R.id.app_info_name);
        TextView note = dlgView.findViewById(R.id.app_info_note);
        LinearLayout row1 = dlgView.findViewById(R.id.app_info_row1);
        LinearLayout row2 = dlgView.findViewById(R.id.app_info_row2);
        LinearLayout row3 = dlgView.findViewById(R.id.app_info_row3);
        LinearLayout row4 = dlgView.findViewById(R.id.app_info_row4);
        LinearLayout row5 = dlgView.findViewById(R.id.app_info_row5);
        LinearLayout row6 = dlgView.findViewById(R.id.app_info_row6);
        // set text color
        name.setTextColor(Global.Theme.textColorSecondary);
        // The six rows share one row layout, each with an item_label and an item_content view, and
        // only the content text gets the secondary color.
        note.setTextColor(Global.Theme.textColorSecondary);
        ((TextView) row1.findViewById(R.id.item_content)).setTextColor(Global.Theme.textColorSecondary);
        ((TextView) row2.findViewById(R.id.item_content)).setTextColor(Global.Theme.textColorSecondary);
        ((TextView) row4.findViewById(R.id.item_content)).setTextColor(Global.Theme.textColorSecondary);
        ((TextView) row3.findViewById(R.id.item_content)).setTextColor(Global.Theme.textColorSecondary);
        ((TextView) row5.findViewById(R.id.item_content)).setTextColor(Global.Theme.textColorSecondary);
        ((TextView) row6.findViewById(R.id.item_content)).setTextColor(Global.Theme.textColorSecondary);

        // clear any previous data
        mPanelDialog.clear(true);
        // add view
        mPanelDialog.addContentView(dlgView);
        // positive button
        mPanelDialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.ok), new View.OnClickListener() {
            public void onClick( View v) {
                // set stop-dir-info flag
                stopDirInfo = true;
                mPanelDialog.clear(false);
            } });

        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_DEFAULT);

        // partially built texts are kept when a later step fails
        String verSTR = "n/a";
        String permSTR = "";
        String actSTR = "";
        String servSTR = "";
        // read some info
        Drawable icn = rDrawable(R.drawable.ic_list_void);
        // If both queries fail, pack stays null and the text-building block below throws at its
        // first line. verSTR then stays n/a, and the other three texts stay empty and become n/a.
        PackageInfo pack = null;
        PackageManager pm = null;
        ActivityInfo[] activities = null;
        ServiceInfo[] services = null;

        // One query asks for permissions, activities, services and disabled components together.
        // If it throws, the next block tries smaller queries one after another.
        try {
            pm = mContext.getPackageManager();
            pack = pm.getPackageInfo(item.pkgName,
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);
            activities = pack.activities;
            services = pack.services;
        } catch (Exception ignored) { }

        // retry with separate queries
        if (pack == null) {
            // The retry sets pack first, so even if the activity or service query then throws,
            // version and permission data can still be shown, and the list whose query failed
            // reads none.
            try {
                pm = mContext.getPackageManager();
                pack = pm.getPackageInfo(item.pkgName, PackageManager.GET_PERMISSIONS);
                activities = pm.getPackageInfo(item.pkgName, PackageManager.GET_ACTIVITIES).activities;
                services = pm.getPackageInfo(item.pkgName, PackageManager.GET_SERVICES).services;
            } catch (Exception ignored) { }
        }

        try {
            // app info text
            verSTR = rString(R.string.am_ver_name) + " " + pack.versionName + "\n"
                    + rString(R.string.am_ver_code) + " " + pack.versionCode + "\n"
                    + rString(R.string.am_ver_tsdk) + " " + pack.applicationInfo.targetSdkVersion;

            // minSdkVersion on ApplicationInfo exists only from Android 7.0, so that line is added
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                verSTR += "\n" + rString(R.string.am_ver_msdk) + " " + pack.applicationInfo.minSdkVersion;

            // A throw from here on leaves the permission, activity and service texts as they were,
            // which are then shown as n/a.
            icn = pm.getApplicationIcon(item.pkgName);

            // build permissions
            permSTR = "";
            if (pack.requestedPermissions != null) {
                // Each permission keeps only the part after its last dot; for example,
                // android.permission.CAMERA becomes CAMERA. A name with no dot is kept whole,
                // because lastIndexOf gives -1 and substring starts at 0.
                for (String perm : pack.requestedPermissions)
                    permSTR += perm.substring(perm.lastIndexOf('.') + 1) + "\n";
            } else {
                permSTR = rString(R.string.none);
            }

            // build activities
            actSTR = "";
            if (activities != null) {
                // Activity and service class names are listed whole, one per line; the trailing
                // line break is trimmed when the text is set.
                for (ActivityInfo activityInfo : activities) actSTR += activityInfo.name + "\n";
            } else {
                actSTR = rString(R.string.none);
            }

            // build services
            servSTR = "";
            if (services != null) {
                for (ServiceInfo serviceInfo : services) servSTR += serviceInfo.name + "\n";
            } else {
                servSTR = rString(R.string.none);
            }

        } catch (Exception ignored) { }

        // process info texts
        if (permSTR.equals("")) permSTR = "n/a";
        // n/a marks a text the block above never reached, while none marks a package that declares
        // no entries of that kind.
        if (actSTR.equals("")) actSTR = "n/a";
        if (servSTR.equals("")) servSTR = "n/a";

        // set icon
        icon.setImageDrawable(icn);
        // set title
        if (!LibUtil.isAppEnabled(pm, item.pkgName)) {
            // The note line appears only for packages that isAppEnabled reports as not enabled;
            // otherwise it keeps its layout visibility.
            note.setVisibility(View.VISIBLE);
            note.setText(rString(R.string.am_inf_unav));
        }
        name.setText(item.appName);
        ((TextView) row1.findViewById(R.id.item_label)).setText(R.string.am_inf_vers);
        ((TextView) row1.findViewById(R.id.item_content)).setText(verSTR);
        ((TextView) row2.findViewById(R.id.item_label)).setText(R.string.am_inf_pack);
        ((TextView) row2.findViewById(R.id.item_content)).setText(item.pkgName);
        ((TextView) row3.findViewById(R.id.item_label)).setText(R.string.am_inf_path);
        ((TextView) row3.findViewById(R.id.item_content)).setText(item.apkPath);
        ((TextView) row4.findViewById(R.id.item_label)).setText(R.string.am_inf_perm);
        ((TextView) row4.findViewById(R.id.item_content)).setText(permSTR.trim());
        ((TextView) row5.findViewById(R.id.item_label)).setText(R.string.am_inf_actv);
        ((TextView) row5.findViewById(R.id.item_content)).setText(actSTR.trim());
        ((TextView) row6.findViewById(R.id.item_label)).setText(R.string.am_inf_serv);
        ((TextView) row6.findViewById(R.id.item_content)).setText(servSTR.trim());

    }


    // enter application setup
    private void openAppSettings(final AppItem item) {
        // Clears the panel and opens ActivityAppl with the settings request code and a package uri
        // such as package:com.foo. The receiver reloads the list when a SYNC_APP_LIST broadcast
        // with that code comes back.
        mPanelDialog.clear(true);
        startActivityAppl(Global.FFM_APPMANAGER_SETTING_REQUEST_CODE, Uri.parse("package:" + item.pkgName));
    }


    // open application
    private void openApp(final AppItem item) {
        // getLaunchIntentForPackage returns null for a package with no launcher entry, and then
        // nothing happens.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(item.pkgName);
        if (intent != null) {
            mContext.startActivity(intent);
        }
    }


    // uninstall package
    private void uninstallApp(final AppItem item) {
        // Does nothing while BUSY is set.
        if (BUSY) return;

        // root is on
        if (ROOT) {
            mPanelDialog.clear(true);
            mPanelDialog.setIcon(R.drawable.ic_outline_delete);
            mPanelDialog.setTitle(R.string.am_mnu_unst );
            // message
            mPanelDialog.setMessage(item.appName);

            // positive button
            mPanelDialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new View.OnClickListener() {
                public void onClick(View v) {
                    mPanelDialog.clear(false);
                    // Apps whose apk path starts with /system are removed by deleting their files
                    // in doRootDeleteApp; all others go through pm uninstall in
                    // doRootUninstallApp.
                    if (item.apkPath.startsWith("/system"))
                        doRootDeleteApp(item);
                    else
                        doRootUninstallApp(item);
                } });

            // negative button
            mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
                public void onClick(View v) { mPanelDialog.clear(false); } });

            // show panel dialog
            mPanelDialog.show(PanelDialog.MODE_DEFAULT);

        }
        else {
            try {
                // Without root, the uninstall is started through ActivityAppl with the uninstall
                // code; the receiver reloads the list one second after that code comes back.
                startActivityAppl(Global.FFM_APPMANAGER_UNINSTL_REQUEST_CODE, Uri.parse("package:" + item.pkgName));
            } catch (Exception ignored) { }
        }

    }


    // uninstall package using root access
    private void doRootUninstallApp(final AppItem item) {
        // reset stop-action flag
        mStopAction = false;

        // Shows the panel in progress mode with a Stop button before the worker starts. Stop has
        // an effect only if pressed before the worker's single check, because the uninstall runs
        // as one shell command.
        mPanelDialog.clear(true);
        // set icon/title
        mPanelDialog.setIcon(R.drawable.ic_outline_delete);
        mPanelDialog.setTitle(R.string.am_mnu_unst);
        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new View.OnClickListener() {
            public void onClick(View v) {
                mStopAction = true;
            } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_PROGRESS);

        // create handler object
        DoRootUninstallAppHandler handler = new DoRootUninstallAppHandler(this, mPanelDialog);

        new Thread() {
            public void run() {

                // execute using shell-script
                if (mStopAction) return;

                // If the first pm call's output equals ERR, the same command is run once more with
                // LD_LIBRARY_PATH set to the vendor and system library folders; the second call's
                // output is not tested.
                String msg;

                // notify app-name
                msg = item.appName;
                // Message 0 puts the app name into the panel while the command runs.
                Message.obtain(handler, 0, msg).sendToTarget();

                // perform action
                String sOut = shExec("pm uninstall " + item.pkgName);

                // try alternative
                if (sOut.equals(ERR))
                    shExec("LD_LIBRARY_PATH=/vendor/lib:/system/lib pm uninstall " + item.pkgName);

                // notify ready
                msg = rString(R.string.done);
                // The done text is posted whatever the command printed; the handler then clears
                // the panel and reloads the list for the current mode.
                Message.obtain(handler, 1, msg).sendToTarget();

            }
        }.start();

    }

    // handler for doRootUninstallApp implementation
    private static class DoRootUninstallAppHandler extends Handler {

        /**
         * The manager is kept so its list can be reloaded, and the dialog so progress texts can be
         * shown.
         */
        private final FloatingAppManager manager;
        private final PanelDialog dialog;

        DoRootUninstallAppHandler(FloatingAppManager _manager, PanelDialog _dialog) {
            // Bound to the main looper, so the panel and list are changed on the UI thread.
            super(Looper.getMainLooper());
            this.manager = _manager;
            this.dialog = _dialog;
        }

        /**
         * Message 0 shows a status text. Message 1 shows the final text, clears BUSY, clears the
         * panel and starts a reload.
         */
        public void handleMessage(Message msg) {
            // display sub command activity
            if (msg.what == 0) {
                String text = (String) msg.obj;
                dialog.setMessage(text);
            }
            // when done
            if (msg.what == 1) {
                String text = (String) msg.obj;
                // display data
                dialog.setMessage(text);
                // unset busy-flag
                BUSY = false;
                // clear and hide the popup-window
                dialog.clear(false);
                // refresh the content
                manager.loadAppList(manager.mContext);
            }
        }
    }


    // delete system-path application files
    private void doRootDeleteApp(final AppItem item) {
        // reset stop-action flag
        mStopAction = false;

        // Same progress panel as the uninstall; here the worker sets BUSY itself and clears it
        // again just before posting the end message.
        mPanelDialog.clear(true);
        // set icon/title
        mPanelDialog.setIcon(R.drawable.ic_outline_delete);
        mPanelDialog.setTitle(R.string.am_mnu_unst);
        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new View.OnClickListener() {
            public void onClick(View v) {
                mStopAction = true;
            } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_PROGRESS);

        // create handler object
        DoRootDeleteAppHandler handler = new DoRootDeleteAppHandler(this, mPanelDialog);

        new Thread() {
            public void run() {

                // execute using shell-script
                if (mStopAction) return;

                // set busy-flag
                BUSY = true;

                // mount system as read/write
                shRemountDirFS("/system/", "rw");

                // /system is remounted read-write before the first rm and put back by
                // shRestoreDirFS after the last one. A Stop pressed after the single check above
                // no longer interrupts this sequence.
                String msg;
                String app_file = item.apkPath;
                // The odex name replaces the .apk ending; for example, /system/app/Foo/Foo.apk
                // gives /system/app/Foo/Foo.odex, which is removed only if it exists.
                String app_oat  = app_file.substring(0, app_file.lastIndexOf(".apk")) + ".odex";

                // notify app-name
                msg = item.appName;
                Message.obtain(handler, 0, msg).sendToTarget();

                // remove application package
                shExec(bb + "rm \"" + app_file + "\"");

                // remove odex file
                if (new File(app_oat).exists())
                    shExec(bb + "rm \"" + app_oat + "\"");

                // remove application data
                if (item.pkgName.length() > 0) {
                    // The data folder is touched only when the package name is non-empty. It is
                    // first removed with a shell rm -r and then, if it still exists, with the
                    // library's recursive delete.
                    String dir = item.dataDir;
                    shExec(bb + "rm -r \"" + dir + "\"");
                    // delete using library
                    File shDir = new File(dir);
                    if (shDir.exists()) LibFile.fDeleteRecursive(shDir);
                }

                // back to read-only
                shRestoreDirFS();

                // unset busy-flag
                BUSY = false;

                // notify ready
                msg = rString(R.string.stop);
                // The end text is the stop string; the handler sets it, clears the panel and
                // reloads the list.
                Message.obtain(handler, 1, msg).sendToTarget();

            }
        }.start();

    }

    // handler for doRootDeleteApp implementation
    private static class DoRootDeleteAppHandler extends Handler {

        /**
         * Same fields as the uninstall handler: the manager for the reload, and the dialog for the
         * texts.
         */
        private final FloatingAppManager manager;
        private final PanelDialog dialog;

        DoRootDeleteAppHandler(FloatingAppManager _manager, PanelDialog _dialog) {
            super(Looper.getMainLooper());
            this.manager = _manager;
            this.dialog = _dialog;
        }

        /**
         * Same two steps as the uninstall handler: a status text on message 0, and on message 1
         * the final text, BUSY cleared, the panel cleared and the list reloaded.
         */
        public void handleMessage(Message msg) {
            // display sub command activity
            if (msg.what == 0) {
                String text = (String) msg.obj;
                dialog.setMessage(text);
            }
            // when done
            if (msg.what == 1) {
                String text = (String) msg.obj;
                // display data
                dialog.setMessage(text);
                // unset busy-flag
                BUSY = false;
                // clear and hide the popup-window
                dialog.clear(false);
                // refresh the content
                manager.loadAppList(manager.mContext);
            }
        }
    }



    // disable package
    private void disableApp(final AppItem item) {
        // Does nothing while BUSY is set.
        if (BUSY) return;

        // user applications cannot be disabled without root
        if (mMode == AM_MODE_USER && !ROOT) {
            // Only this case shows a message and stops. Without root, other apps get a guide to
            // the settings page; with root, any app gets a confirmation.
            LibUtil.showMessage(mPanelDialog, rString(R.string.noeffect), rString(R.string.am_mnu_disa));
        }
        else {

            // enter setting area
            if (!ROOT) {
                mPanelDialog.clear(true);
                mPanelDialog.setIcon(R.drawable.ic_outline_block);
                mPanelDialog.setTitle(R.string.am_mnu_disa);
                // message
                String dialogText = rString(R.string.am_dlg_dreg);
                String boldText = rString(R.string.am_bold_dis);
                // indexOf finds the phrase to embolden inside the full localized text. The text
                // resource must contain that phrase, because a start of -1 would give setSpan a
                // negative range.
                int start = dialogText.indexOf(boldText);
                Spannable spanMsg = SpannableStringBuilder.valueOf(dialogText);
                spanMsg.setSpan(new StyleSpan(Typeface.BOLD), start, start + boldText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mPanelDialog.setMessage(spanMsg);
                // positive button
                mPanelDialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.ok), new View.OnClickListener() {
                    public void onClick(View v) {
                        // OK opens the app's system settings page through openAppSettings; the
                        // panel is left as it is.
                        openAppSettings(item);
                    } });
                // negative button
                mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
                    public void onClick(View v) { mPanelDialog.clear(false); } });

                // show panel dialog
                mPanelDialog.show(PanelDialog.MODE_DEFAULT);

            }
            // action requires root-access for all (user and system) applications
            else {
                mPanelDialog.clear(true);
                mPanelDialog.setIcon(R.drawable.ic_outline_block);
                mPanelDialog.setTitle(R.string.am_mnu_disa);
                // With root, the confirmation names the app, and Confirm runs pm disable on a
                // worker.
                mPanelDialog.setMessage(item.appName);
                // positive button
                mPanelDialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new View.OnClickListener() {
                    public void onClick(View v) {
                        doRootDisableApp(item);
                    } });
                // negative button
                mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
                    public void onClick(View v) { mPanelDialog.clear(false); } });
                // show panel dialog
                mPanelDialog.show(PanelDialog.MODE_DEFAULT);

            }

        }

    }


    // disable application package using root permissions
    private void doRootDisableApp(final AppItem item) {
        // reset stop-action flag
        mStopAction = false;

        // Progress panel with Stop; the worker checks Stop once, before running pm.
        mPanelDialog.clear(true);
        // set icon/title
        mPanelDialog.setIcon(R.drawable.ic_outline_block);
        mPanelDialog.setTitle(R.string.am_mnu_disa);
        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new View.OnClickListener() {
            public void onClick(View v) {
                mStopAction = true;
            } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_PROGRESS);

        // create handler object
        DoRootDisableAppHandler handler = new DoRootDisableAppHandler(this, mPanelDialog);

        new Thread() {
            public void run() {

                // execute using shell-script
                if (mStopAction) return;

                String msg;

                // notify app-name
                msg = item.appName;
                Message.obtain(handler, 0, msg).sendToTarget();

                // perform action
                String sCmd = "pm disable " + item.pkgName;
                // pm disable is run through the shell; an ERR output gets one more attempt with
                // the library path set.
                String sOut = shExec(sCmd);

                // try alternative
                if (sOut.equals(ERR))
                    shExec("LD_LIBRARY_PATH=/vendor/lib:/system/lib " + sCmd);

                // notify ready
                msg = rString(R.string.done);
                // The done text is posted whatever the outcome, and the handler reloads the list
                // so the app moves between modes.
                Message.obtain(handler, 1, msg).sendToTarget();

            }
        }.start();

    }

    // handler for doRootDisableApp implementation
    private static class DoRootDisableAppHandler extends Handler {

        private final FloatingAppManager manager;
        private final PanelDialog dialog;

        DoRootDisableAppHandler(FloatingAppManager _manager, PanelDialog _dialog) {
            super(Looper.getMainLooper());
            this.manager = _manager;
            this.dialog = _dialog;
        }

        /**
         * This handler sets BUSY on message 0, so the guarded actions wait while pm runs; message
         * 1 clears it, clears the panel and reloads the list.
         */
        public void handleMessage(Message msg) {
            // display sub command activity
            if (msg.what == 0) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
                // set busy-flag
                BUSY = true;
            }
            // when done
            if (msg.what == 1) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
                // unset busy-flag
                BUSY = false;
                // clear and hide the popup-window
                dialog.clear(false);
                // refresh the content
                manager.loadAppList(manager.mContext);
            }
        }
    }



    // enable package
    private void enableApp(final AppItem item) {
        // Does nothing while BUSY is set.
        if (BUSY) return;

        // enter setting area
        if (!ROOT) {
            mPanelDialog.clear(true);
            mPanelDialog.setIcon(R.drawable.ic_outline_revert);
            mPanelDialog.setTitle(R.string.am_mnu_enab);
            // message
            String dialogText = rString(R.string.am_dlg_ereg);
            String boldText = rString(R.string.am_bold_ena);
            // Same bold-phrase rule as the disable guide: the enable text must contain the bold
            // phrase.
            int start = dialogText.indexOf(boldText);
            Spannable spanMsg = SpannableStringBuilder.valueOf(dialogText);
            spanMsg.setSpan(new StyleSpan(Typeface.BOLD), start, start + boldText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPanelDialog.setMessage(spanMsg);
            // positive button
            mPanelDialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.ok), new View.OnClickListener() {
                public void onClick(View v) {
                    openAppSettings(item);
                } });
            // negative button
            mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
                public void onClick(View v) { mPanelDialog.clear(false); } });

            // show panel dialog
            mPanelDialog.show(PanelDialog.MODE_DEFAULT);

        }
        else {
            // With root, the enable runs at once without a confirmation step.
            doRootEnableApp(item);
        }

    }


    // enable application package using root permissions
    private void doRootEnableApp(final AppItem item) {
        // reset stop-action flag
        mStopAction = false;

        // Progress panel with Stop; the worker checks Stop once, before running pm.
        mPanelDialog.clear(true);
        // set icon/title
        mPanelDialog.setIcon(R.drawable.ic_outline_revert);
        mPanelDialog.setTitle(R.string.am_mnu_enab);
        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new View.OnClickListener() {
            public void onClick(View v) {
                mStopAction = true;
            } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_PROGRESS);

        // create handler object
        DoRootEnableAppHandler handler = new DoRootEnableAppHandler(this, mPanelDialog);

        new Thread() {
            public void run() {

                // execute using shell-script
                if (mStopAction) return;

                String msg;
                // notify app-name
                msg = item.appName;
                Message.obtain(handler, 0, msg).sendToTarget();

                // perform action
                String sCmd = "pm enable " + item.pkgName;
                // pm enable is run through the shell; an ERR output gets one more attempt with the
                // library path set.
                String sOut = shExec(sCmd);

                // try alternative
                if (sOut.equals(ERR))
                    shExec("LD_LIBRARY_PATH=/vendor/lib:/system/lib " + sCmd);

                // notify ready
                msg = rString(R.string.done);
                Message.obtain(handler, 1, msg).sendToTarget();

            }
        }.start();

    }

    // handler for doRootEnableApp implementation
    private static class DoRootEnableAppHandler extends Handler {

        private final FloatingAppManager manager;
        private final PanelDialog dialog;

        DoRootEnableAppHandler(FloatingAppManager _manager, PanelDialog _dialog) {
            super(Looper.getMainLooper());
            this.manager = _manager;
            this.dialog = _dialog;
        }

        /**
         * BUSY is set on message 0 and cleared on message 1, which also clears the panel and
         * reloads the list, so an enabled app leaves the disabled view.
         */
        public void handleMessage(Message msg) {
            // display sub command activity
            if (msg.what == 0) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
                // set busy-flag
                BUSY = true;
            }
            // when done
            if (msg.what == 1) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
                // unset busy-flag
                BUSY = false;
                // clear and hide the popup-window
                dialog.clear(false);
                // refresh the content
                manager.loadAppList(manager.mContext);
            }
        }
    }



    // show the clear cache / data menu
    protected void clearAppMenu(final AppItem item) {
        // The three entries map by tag to external cache (0), internal cache (1) and data (2). The
        // chosen action then builds its own panel content in place of this list.
        String[] strarr = {rString(R.string.am_mnu_clrc), rString(R.string.am_mnu_clri),
                rString(R.string.am_mnu_clrd)};

        mPanelDialog.clear(true);
        mPanelDialog.setIcon(R.drawable.ic_outline_clear);
        mPanelDialog.setTitle(R.string.am_mnu_cldc);
        mPanelDialog.setItems(strarr, null, new View.OnClickListener() {
            public void onClick(View v) {

                int id = (int) v.getTag();

                switch (id) {
                    case 0:     clearAppExternalCache(item);            break;
                    case 1:     clearAppCache(item);                    break;
                    case 2:     clearAppData(item);                     break;
                }

            }
        });

        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
            public void onClick(View v) { mPanelDialog.clear(false); } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_DEFAULT);

    }


    // clear application external cache.
    private void clearAppExternalCache(final AppItem item) {

        // The storage permission check comes first and ends the action if it fails, before BUSY is
        // even checked.
        String fm_stdir = addSlash(LibFile.getExternalPrimaryStorageDir());
        if (!checkStoragePermissions(mContext, fm_stdir, -1)) return;

        // wait for a running file operation
        if (BUSY) return;

        // reset stop-action flag
        mStopAction = false;

        mPanelDialog.clear(true);
        mPanelDialog.setIcon(R.drawable.ic_outline_clear);
        mPanelDialog.setTitle(R.string.am_mnu_clrc);
        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new View.OnClickListener() {
            public void onClick(View v) {
                mStopAction = true;
            } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_PROGRESS);

        // create handler object
        ClearAppExternalCacheHandler handler = new ClearAppExternalCacheHandler(this, mPanelDialog);

        new Thread() {
            public void run() {

                // notify prepare phase
                Message.obtain(handler, 0, rString(R.string.prepare)).sendToTarget();

                // proceed
                try {
                    // createPackageContext gives a context for the other package, whose
                    // getExternalCacheDirs returns its cache folder on each external volume.
                    // Entries for unavailable volumes are null and are skipped. An unknown package
                    // throws and is caught, and done is still posted.
                    Context pContext = mContext.createPackageContext(item.pkgName, 0);
                    File[] cacheDirs = pContext.getExternalCacheDirs();

                    // safDelete recursive
                    if (mFileMode == 20) {
                        // iterate file-array
                        for (File fod : cacheDirs) {
                            // In SAF mode each cache folder is deleted by path through the
                            // document layer; in the other mode, with the library's recursive
                            // delete.
                            if (fod != null)
                                safDelete(mContext, fod.getAbsolutePath());
                        }
                    }
                    else {
                        // delete using library functions
                        for (File fod : cacheDirs) {
                            if (fod != null)
                                fDeleteRecursive(fod);
                        }
                    }
                } catch (Exception ignored) { }

                // notify ready
                Message.obtain(handler, 1, rString(R.string.done)).sendToTarget();

            }
        }.start();

    }

    // handler for clearAppExternalCache implementation
    private static class ClearAppExternalCacheHandler extends Handler {

        private final FloatingAppManager manager;
        private final PanelDialog dialog;

        ClearAppExternalCacheHandler(FloatingAppManager _manager, PanelDialog _dialog) {
            super(Looper.getMainLooper());
            this.manager = _manager;
            this.dialog = _dialog;
        }

        /**
         * No reload follows, because the app list doesn't change. On message 1 the panel is
         * cleared and a fixed cache-cleared message is shown instead.
         */
        public void handleMessage(Message msg) {
            // display sub command activity
            if (msg.what == 0) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
            }
            // when done
            if (msg.what == 1) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
                // clear and hide the popup-window
                dialog.clear(false);
                // show message
                LibUtil.showMessage(
                        manager.mPanelDialog, manager.rString(R.string.am_dlg_clrc), manager.rString(R.string.am_title));
            }
        }
    }


    // clear application cache. root required
    private void clearAppCache(final AppItem item) {
        // Does nothing while BUSY is set.
        if (BUSY) return;

        if (!ROOT) {
            mPanelDialog.clear(true);
            mPanelDialog.setIcon(R.drawable.ic_outline_clear);
            mPanelDialog.setTitle(R.string.am_mnu_clri);
            // message
            String boldStorage = rString(R.string.am_bold_stg);
            String boldClearCache = rString(R.string.am_bold_clc);
            String dialogText = rString(R.string.am_dlg_ireg);
            // Two phrases are emboldened here, and both must occur in the localized text.
            int startStg = dialogText.indexOf(boldStorage);
            int startCle = dialogText.indexOf(boldClearCache);
            Spannable spanMsg = SpannableStringBuilder.valueOf(dialogText);
            spanMsg.setSpan(new StyleSpan(Typeface.BOLD),
                    startStg, startStg + boldStorage.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanMsg.setSpan(new StyleSpan(Typeface.BOLD),
                    startCle, startCle + boldClearCache.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPanelDialog.setMessage(spanMsg);
            // positive button
            mPanelDialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.ok), new View.OnClickListener() {
                public void onClick(View v) {
                    openAppSettings(item);
                } });
            // negative button
            mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
                public void onClick(View v) { mPanelDialog.clear(false); } });

            // show panel dialog
            mPanelDialog.show(PanelDialog.MODE_DEFAULT);

        }
        else {
            // reset stop-action flag
            mStopAction = false;

            mPanelDialog.clear(true);
            mPanelDialog.setIcon(R.drawable.ic_outline_clear);
            mPanelDialog.setTitle(R.string.am_mnu_clri);
            // negative button
            mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new View.OnClickListener() {
                public void onClick(View v) {
                    mStopAction = true;
                } });
            // show panel dialog
            mPanelDialog.show(PanelDialog.MODE_PROGRESS);

            // create handler object
            RootClearAppsCacheHandler handler = new RootClearAppsCacheHandler(this, mPanelDialog);

            new Thread() {
                public void run() {

                    // notify prepare phase
                    Message.obtain(handler, 0, rString(R.string.prepare)).sendToTarget();

                    // proceed
                    try {
                        // With root, the external cache folders are cleared as in the non-root
                        // action, and then the internal cache under the package's data folder.
                        Context pContext = mContext.createPackageContext(item.pkgName, 0);
                        File[] cacheDirs = pContext.getExternalCacheDirs();

                        // safDelete recursive
                        if (mFileMode == 20) {
                            // iterate file-array
                            for (File fod : cacheDirs) {
                                if (fod != null)
                                    safDelete(mContext, fod.getAbsolutePath());
                            }
                        }
                        else {
                            // delete using library functions
                            for (File fod : cacheDirs) {
                                if (fod != null)
                                    fDeleteRecursive(fod);
                            }
                        }

                        PackageManager pm = mContext.getPackageManager();
                        ApplicationInfo applicationInfo =
                                pm.getApplicationInfo(item.pkgName, 0);
                        // For example, a dataDir of /data/user/0/com.foo gives
                        // /data/user/0/com.foo/cache. The contains check makes sure the path names
                        // the package before rm -r runs on it.
                        String internalDir = applicationInfo.dataDir + File.separator + "cache";

                        // execute using shell-script
                        if (internalDir.contains(item.pkgName)) {
                            // The shell removes the folder first; the library delete follows only
                            // if the folder still exists.
                            shExec(bb + "rm -r " + internalDir);
                            // delete using library
                            File shDir = new File(internalDir);
                            if (shDir.exists()) LibFile.fDeleteRecursive(shDir);
                        }

                    } catch (Exception ignored) { }

                    // notify ready
                    Message.obtain(handler, 1, rString(R.string.done)).sendToTarget();

                }
            }.start();

        }

    }

    // handler for clearAppCache implementation
    private static class RootClearAppsCacheHandler extends Handler {

        private final FloatingAppManager manager;
        private final PanelDialog dialog;

        RootClearAppsCacheHandler(FloatingAppManager _manager, PanelDialog _dialog) {
            super(Looper.getMainLooper());
            this.manager = _manager;
            this.dialog = _dialog;
        }

        /**
         * Same steps as the external-cache handler: a status text, then on message 1 the panel is
         * cleared and the cache-cleared message shown.
         */
        public void handleMessage(Message msg) {
            // display sub command activity
            if (msg.what == 0) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
            }
            // when done
            if (msg.what == 1) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
                // clear and hide the popup-window
                dialog.clear(false);
                // show message
                LibUtil.showMessage(
                        manager.mPanelDialog, manager.rString(R.string.am_dlg_clrc), manager.rString(R.string.am_title));
            }
        }
    }



    // clear application data
    private void clearAppData(final AppItem item) {
        // Does nothing while BUSY is set.
        if (BUSY) return;

        if (!ROOT) {
            mPanelDialog.clear(true);
            mPanelDialog.setIcon(R.drawable.ic_outline_clear);
            mPanelDialog.setTitle(R.string.am_mnu_clrd);
            // message
            String boldStorage = rString(R.string.am_bold_stg);
            String boldClearData = rString(R.string.am_bold_cld);
            String dialogText = rString(R.string.am_dlg_creg);
            int startStg = dialogText.indexOf(boldStorage);
            // Two phrases are emboldened, and both must occur in the localized text.
            int startCld = dialogText.indexOf(boldClearData);
            Spannable spanMsg = SpannableStringBuilder.valueOf(dialogText);
            spanMsg.setSpan(new StyleSpan(Typeface.BOLD),
                    startStg, startStg + boldStorage.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanMsg.setSpan(new StyleSpan(Typeface.BOLD),
                    startCld, startCld + boldClearData.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPanelDialog.setMessage(spanMsg);
            // positive button
            mPanelDialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.ok), new View.OnClickListener() {
                public void onClick(View v) {
                    openAppSettings(item);
                } });
            // negative button
            mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
                public void onClick(View v) { mPanelDialog.clear(false); } });

            // show panel dialog
            mPanelDialog.show(PanelDialog.MODE_DEFAULT);

        }
        else {
            mPanelDialog.clear(true);
            mPanelDialog.setIcon(R.drawable.ic_outline_clear);
            mPanelDialog.setTitle(R.string.am_mnu_clrd);
            // message
            String msg = item.appName + "\n\n" + rString(R.string.am_dlg_wrnd);
            // The warning text follows the app name after a blank line. Confirm clears this panel
            // before the worker's progress panel is built.
            mPanelDialog.setMessage(msg);
            // positive button
            mPanelDialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new View.OnClickListener() {
                public void onClick(View v) {
                    mPanelDialog.clear(false);
                    doRootClearAppData(item);
                } });
            // negative button
            mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
                public void onClick(View v) { mPanelDialog.clear(false); } });
            // show panel dialog
            mPanelDialog.show(PanelDialog.MODE_DEFAULT);

        }

    }


    // clear application data using root permissions
    private void doRootClearAppData(final AppItem item) {
        // reset stop-action flag
        mStopAction = false;

        // Progress panel with a Stop button; this worker never reads the flag, so pm clear always
        // runs.
        mPanelDialog.clear(true);
        // set icon/title
        mPanelDialog.setIcon(R.drawable.ic_outline_clear);
        mPanelDialog.setTitle(R.string.am_mnu_clrd);
        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new View.OnClickListener() {
            public void onClick(View v) {
                mStopAction = true;
            } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_PROGRESS);

        // create handler object
        DoRootClearAppDataHandler handler = new DoRootClearAppDataHandler(this, mPanelDialog);

        new Thread() {
            public void run() {
                // notify prepare phase
                Message.obtain(handler, 0, rString(R.string.prepare)).sendToTarget();

                try {
                    // execute using shell-script
                    String shcmd = "pm clear " + item.pkgName;
                    // pm clear wipes the package's data; an ERR output gets one more attempt with
                    // the library path set. Exceptions are dropped, and done is posted either way.
                    String sOut = shExec(shcmd);

                    // try alternative
                    if (sOut.equals(ERR))
                        shExec("LD_LIBRARY_PATH=/vendor/lib:/system/lib " + shcmd);
                }
                catch (Exception ignored) { }

                // notify ready
                Message.obtain(handler, 1, rString(R.string.done)).sendToTarget();
            }
        }.start();

    }

    // handler for doRootClearAppData implementation
    private static class DoRootClearAppDataHandler extends Handler {

        private final FloatingAppManager manager;
        private final PanelDialog dialog;

        DoRootClearAppDataHandler(FloatingAppManager _manager, PanelDialog _dialog) {
            super(Looper.getMainLooper());
            this.manager = _manager;
            this.dialog = _dialog;
        }

        /**
         * On message 1 the panel is cleared and a data-cleared message shown; the list isn't
         * reloaded.
         */
        public void handleMessage(Message msg) {
            // display sub command activity
            if (msg.what == 0) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
            }
            // when done
            if (msg.what == 1) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
                // clear and hide the popup-window
                dialog.clear(false);
                // show message
                LibUtil.showMessage(
                        manager.mPanelDialog, manager.rString(R.string.am_dlg_clrd), manager.rString(R.string.am_title));
            }
        }
    }



    // backup selected application
    private void backupApp(final AppItem item) {
        // check for READ-WRITE access to external storage
        String fm_stdir = addSlash(LibFile.getExternalPrimaryStorageDir());
        // Stops at once without storage permission. The title depends on ROOT, so without root a
        // warning title appears, but Confirm runs the same backup.
        if (!checkStoragePermissions(mContext, fm_stdir, -1)) return;

        mPanelDialog.clear(true);
        mPanelDialog.setIcon(R.drawable.ic_outline_save);
        mPanelDialog.setTitle(ROOT ? R.string.am_dlg_bkup : R.string.am_dlg_wrnb);
        // message
        mPanelDialog.setMessage(item.appName);
        // positive button
        mPanelDialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new View.OnClickListener() {
            public void onClick(View v) {
                doBackupApp(item);
            } });
        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
            public void onClick(View v) { mPanelDialog.clear(false); } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_DEFAULT);

    }


    // backup selected application using shell commands
    private void doBackupApp(final AppItem item) {
        // reset stop-action flag
        mStopAction = false;

        // Progress panel with Stop; the worker checks the flag once, after the staging folder
        // exists.
        mPanelDialog.clear(true);
        // set icon/title
        mPanelDialog.setIcon(R.drawable.ic_outline_save);
        mPanelDialog.setTitle(R.string.am_dlg_bkup);
        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new View.OnClickListener() {
            public void onClick(View v) {
                mStopAction = true;
            } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_PROGRESS);

        // create handler object
        DoBackupAppHandler handler = new DoBackupAppHandler(this, mPanelDialog);

        new Thread() {
            public void run() {
                // bsPath is the final backup location on external storage; bkPath is a staging
                // folder in the app's private files folder, where the shell builds the backup
                // first.
                String bsPath =
                        getExternalPrimaryStorageDir() + "/FFM/Backup/";
                String bkPath =
                        mContext.getFilesDir().getAbsolutePath() + "/FFM/Backup/";

                // refresh backup directory
                File directory = new File(bkPath);
                // If the staging folder can't be created, the backup ends through message 2, whose
                // handler removes the staging tree and shows the storage error.
                if (!directory.exists()) {
                    // create directory
                    if (!directory.mkdirs()) {
                        // notify error
                        Message.obtain(handler, 2, rString(R.string.error_storage)).sendToTarget();
                        return;
                    }
                }

                // stopped: the panel closes and the temporary folder goes
                if (mStopAction) {
                    // An empty text on message 1 makes the handler remove the staging tree and
                    // close the panel without showing a message.
                    Message.obtain(handler, 1, "").sendToTarget();
                    return;
                }

                List<String> paths = new ArrayList<>();
                // restoredata holds name;package;apk path;data dir, and the time is appended below
                // as a fifth field, the layout loadAppList reads. For example:
                // Foo;com.foo;/data/app/foo.apk;/data/user/0/com.foo;T.
                String restoreData = item.appName + ";" + item.pkgName + ";" + item.apkPath + ";" + item.dataDir;
                String crt_date = DateFormat.getDateTimeInstance().format(new Date());
                // The odex name swaps the apk path's last extension; for example, base.apk gives
                // base.odex.
                String apkPathOat  = item.apkPath.substring(0, item.apkPath.lastIndexOf(".")) + ".odex";
                String msg, cmd;

                String bkPathApp = bkPath + item.pkgName + "/";
                // clear the directory
                directory = new File(bkPathApp);
                // Any earlier staging copy for this package is removed, first by the shell and
                // then by the library, before the new copy is made.
                if (directory.exists()) {
                    // clear any old content
                    shExec(bb + "rm -r " + addQuotes(bkPathApp));
                    // delete using library
                    directory = new File(bkPathApp);
                    if (directory.exists()) fDeleteRecursive(directory);
                }

                // notify app-name
                msg = item.appName;
                Message.obtain(handler, 0, msg).sendToTarget();

                // backup process
                // create current app backup directory
                directory.mkdirs();

                // write restore data
                cmd = bb + "echo "
                        + shQuote(restoreData + ";" + crt_date)
                        + " > " + shQuote(bkPathApp + "restoredata");
                // echo writes restoredata through a shell redirect, with each part wrapped by
                // shQuote so spaces and quotes in names stay literal.
                shExec(cmd);

                // write application package
                cmd = bb + "cp -p " + shQuote(item.apkPath)
                        + " " + shQuote(bkPathApp + nameOnly(item.apkPath));
                // cp -p keeps the apk's mode and timestamps in the copy.
                shExec(cmd);

                // write application data
                // process if backup app-data is of this app
                if (item.pkgName.equals(mContext.getPackageName()))  {
                    // at this condition just create an empty directory
                    cmd = bb + "mkdir " + shQuote(bkPathApp + item.pkgName);
                    // For this app's own package, only an empty data folder is made; for every
                    // other package the whole dataDir is copied with cp -r into a folder named
                    // after the package.
                    shExec(cmd);
                }
                else {
                    cmd = bb + "cp -r " + shQuote(item.dataDir)
                            + " " + shQuote(bkPathApp + item.pkgName);
                    shExec(cmd);
                }

                // write application odex when exists
                if (new File(apkPathOat).exists()) {
                    cmd = bb + "cp -p " + shQuote(apkPathOat)
                            + " " + shQuote(bkPathApp + nameOnly(apkPathOat));
                    // The odex is copied only if it exists beside the apk.
                    shExec(cmd);
                }

                // clear previous version if exists - old version with same name
                if (mFileMode == 20) {
                    // An older backup for this package at the final location is deleted first,
                    // through the document layer in SAF mode or directly otherwise. The staging
                    // folder is then copied there through copy with this handler. This thread
                    // posts nothing after that call, so closing the panel and removing the staging
                    // tree depend on messages 1 or 2 reaching the handler.
                    if (safExists(mContext, bsPath + item.pkgName))
                        safDelete(mContext, bsPath + item.pkgName);
                }
                else {
                    // old version
                    if ((new File(bsPath + item.pkgName)).exists())
                        fDeleteRecursive(new File(bsPath + item.pkgName));
                }
                // copy current-directory
                paths.add(bkPathApp);
                // perform copy operations
                copy(mContext, paths.toArray(new String[0]), bsPath,10, mFileMode, handler);

            }
        }.start();

    }

    // handler for doBackupApp implementation
    private static class DoBackupAppHandler extends Handler {

        private final FloatingAppManager manager;
        private final PanelDialog dialog;

        DoBackupAppHandler(FloatingAppManager _manager, PanelDialog _dialog) {
            super(Looper.getMainLooper());
            this.manager = _manager;
            this.dialog = _dialog;
        }

        /**
         * Both end messages delete the whole FFM/Backup staging tree in private storage. Message 1
         * then clears the panel without a message, while message 2 also shows its text under the
         * backup title.
         */
        public void handleMessage(Message msg) {
            // display sub command activity
            if (msg.what == 0) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
            }
            // when done
            if (msg.what == 1) {
                // delete directory tree
                File FFM_tmp = new File(manager.mContext.getFilesDir().getAbsolutePath(), "FFM/Backup/");
                fDeleteRecursive(FFM_tmp);

                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
                // clear and hide the popup-window
                dialog.clear(false);
            }
            // when done with message
            if (msg.what == 2) {
                // delete directory tree
                File FFM_tmp = new File(manager.mContext.getFilesDir().getAbsolutePath(), "FFM/Backup/");
                fDeleteRecursive(FFM_tmp);

                // display data
                String text = (String) msg.obj;
                // clear and hide the popup-window
                dialog.clear(false);
                // show error
                LibUtil.showMessage(manager.mPanelDialog, text, manager.rString(R.string.am_dlg_bkup));
            }
        }
    }


    // restore selected application from backup
    private void restoreBackup(final AppItem item) {
        mPanelDialog.clear(true);
        mPanelDialog.setIcon(R.drawable.ic_outline_revert);
        mPanelDialog.setTitle(R.string.am_dlg_rest);
        // message
        mPanelDialog.setMessage(item.appName);
        // positive button
        mPanelDialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new View.OnClickListener() {
            public void onClick(View v) {
                // The confirmation is cleared first, and then doRestoreBackup builds its progress
                // panel.
                mPanelDialog.clear(false);
                doRestoreBackup(item);
            } });
        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
            public void onClick(View v) { mPanelDialog.clear(false); } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_DEFAULT);

    }


    // restore selected application from backup using root permissions
    private void doRestoreBackup(final AppItem item) {
        // reset stop-action flag
        mStopAction = false;

        // Progress panel with Stop; the worker checks the flag once, right after remounting
        // /system.
        mPanelDialog.clear(true);
        // set icon/title
        mPanelDialog.setIcon(R.drawable.ic_outline_revert);
        mPanelDialog.setTitle(R.string.am_dlg_rest);
        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new View.OnClickListener() {
            public void onClick(View v) {
                mStopAction = true;
            } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_PROGRESS);

        // create handler object
        DoRestoreBackupHandler handler = new DoRestoreBackupHandler(this, mPanelDialog);

        new Thread() {
            public void run() {

                // final message
                String msg = rString(R.string.done);
                // notify prepare actions
                Message.obtain(handler, 0, rString(R.string.prepare)).sendToTarget();

                // mount system as read/write
                shRemountDirFS("/system/", "rw");

                // operation result
                boolean opres;

                // stopped: the file systems are put back and the panel closes
                if (mStopAction) {
                    // A Stop pressed by this point puts the file systems back and ends with an
                    // empty text, for which the handler shows no message.
                    shRestoreDirFS();
                    Message.obtain(handler, 1, "").sendToTarget();
                    return;
                }

                // notify app-name
                Message.obtain(handler, 0, item.appName).sendToTarget();

                // restore user applications only
                if (item.pkgName.length() > 0 &&
                        !item.pkgName.equals(mContext.getPackageName())) {
                    // get restore source paths
                    String apkRestPath = item.srcDir + "/" + nameOnly(item.apkPath);
                    // Sources inside the backup folder are the apk under its original file name
                    // and the data folder named after the package, such as
                    // .../FFM/Backup/com.foo/base.apk and .../FFM/Backup/com.foo/com.foo. An empty
                    // package name or this app's own package skips all of this and ends with done.
                    String dataBackupPath = item.srcDir + "/" + item.pkgName;

                    // data directories
                    String pkgDataDir = "/data/data/" + item.pkgName;
                    // restDataDir starts as the data folder stored in restoredata, and is replaced
                    // below by the dataDir of the installed package.
                    String restDataDir = item.dataDir;


                    // restore app package if stored at system directory
                    if (item.apkPath.startsWith("/system/")) {

                        // real restore path
                        String apkRealPath = shQuote(item.apkPath);

                        // execute using shell-script
                        String sCmd = bb + "cp " + shQuote(apkRestPath) + " " + apkRealPath;
                        // A system app is restored by copying the apk back over its original
                        // /system path and setting rw-r--r-- on it. opres is false when the copy
                        // printed ERR.
                        String sOut = shExec(sCmd);

                        // set operation result
                        opres = !sOut.equals(ERR);

                        // set 644 permissions for copied files use chmod
                        sCmd = bb + "chmod "
                                + shNumericPermissionString("rw-r--r--")
                                + " " + apkRealPath;
                        shExec(sCmd);

                        // install/restore oat package
                        String apkPathOat = apkRestPath.substring(0, apkRestPath.lastIndexOf(".")) + ".odex";
                        // A saved odex is copied back beside the original apk with the same
                        // rights; its name is derived the same way as during backup.
                        if (new File(apkPathOat).exists()) {
                            String apkOat = shQuote(apkPathOat);
                            // restored app real path
                            String realPathOat =
                                    shQuote(item.apkPath.substring(0, item.apkPath.lastIndexOf(".")) + ".odex");
                            // execute using shell-script
                            sCmd = bb + "cp " + apkOat + " " + realPathOat;
                            shExec(sCmd);
                            // set 644 permissions for copied files
                            sCmd = bb + "chmod "
                                    + shNumericPermissionString("rw-r--r--")
                                    + " " + realPathOat;
                            shExec(sCmd);
                        }

                    }
                    else {
                        // install other user apps
                        String sFlags;

                        // analyze application package
                        if (item.apkPath.startsWith("/mnt/asec/"))
                            sFlags = "-s ";
                        else
                            sFlags = "";

                        // execute using shell-script
                        String sCmd = "pm install " + sFlags + shQuote(apkRestPath);
                        // Other apps are installed with pm install, and the -s flag is added only
                        // when the apk came from /mnt/asec/. An ERR output gets one more attempt
                        // with the library path set, and opres follows the last attempt.
                        String sOut = shExec(sCmd);

                        // set operation result
                        opres = !sOut.equals(ERR);

                        // try alternative
                        if (sOut.equals(ERR)) {
                            sOut = shExec("LD_LIBRARY_PATH=/vendor/lib:/system/lib " + sCmd);
                            opres = !sOut.equals(ERR);
                        }

                    }

                    // the data goes to the directory the system gives the installed package, never to
                    // one named in the backup's file; a package the system doesn't know gets none
                    ApplicationInfo appInfo = null;
                    // opres stays true only if the install step worked and the package is found
                    // afterwards. Because the catch clears opres, a true opres means appInfo is
                    // set when chown reads its uid.
                    try {
                        appInfo = mContext.getPackageManager().getApplicationInfo(item.pkgName, 0);
                        restDataDir = appInfo.dataDir;
                    } catch (Exception e) {
                        opres = false;
                    }

                    // process each case
                    if (opres) {
                        // remove the default data directory when it differs
                        if (!pkgDataDir.equals(restDataDir)) {
                            // execute using shell-script
                            shExec(bb + "rm -r " + shQuote(pkgDataDir));
                            // delete using library
                            File shDir = new File(pkgDataDir);
                            // When the package's data folder differs from /data/data/<package>,
                            // for example /data/user/0/com.foo, the /data/data path is removed as
                            // well.
                            if (shDir.exists()) LibFile.fDeleteRecursive(shDir);
                        }

                        // perform restore operation
                        // execute using shell-script
                        shExec(bb + "rm -r " + shQuote(restDataDir));
                        // delete using library
                        File shDir = new File(restDataDir);
                        // The target data folder is wiped before the copy, so old files don't mix
                        // with the restored ones.
                        if (shDir.exists()) LibFile.fDeleteRecursive(shDir);

                        // restore
                        shExec(bb + "cp -r " + shQuote(dataBackupPath) + " " + shQuote(restDataDir));

                        // the copied-data directory tree belongs to the app, and to no other
                        shExec(bb + "chown -R " + appInfo.uid + ":" + appInfo.uid
                                + " " + shQuote(restDataDir));
                        // Group gets the same rights as the owner and others get none, as the
                        // string rwxrwx--- spells out.
                        shExec(bb + "chmod -R "
                                + shNumericPermissionString("rwxrwx---")
                                + " " + shQuote(restDataDir));

                    }
                    else {
                        // ask to install package
                        installApk(apkRestPath);
                        // On failure, the installer is offered for the saved apk, and the text is
                        // emptied so the handler shows no message.
                        msg = "";
                    }

                }

                // back to read-only
                shRestoreDirFS();

                // notify ready
                Message.obtain(handler, 1, msg).sendToTarget();

            }
        }.start();

    }

    // handler for doRestoreBackup implementation
    private static class DoRestoreBackupHandler extends Handler {

        private final FloatingAppManager manager;
        private final PanelDialog dialog;

        DoRestoreBackupHandler(FloatingAppManager _manager, PanelDialog _dialog) {
            super(Looper.getMainLooper());
            this.manager = _manager;
            this.dialog = _dialog;
        }

        /**
         * Message 0 shows a status text. On message 1 the panel clears and a non-empty text, such
         * as done, is shown as a message; the list isn't reloaded.
         */
        public void handleMessage(Message msg) {
            // display sub command activity
            if (msg.what == 0) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
            }
            // when done
            if (msg.what == 1) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
                // clear and hide the popup-window
                dialog.clear(false);

                // show message when present
                if (!text.equals("")) {
                    // show message
                    LibUtil.showMessage(
                            manager.mPanelDialog, text, manager.rString(R.string.am_app_back));
                }

            }
        }
    }



    // remove selected backup
    private void removeBackup(final AppItem item) {
        mPanelDialog.clear(true);
        mPanelDialog.setIcon(R.drawable.ic_outline_delete);
        mPanelDialog.setTitle(R.string.am_dlg_dele);
        // message
        mPanelDialog.setMessage(item.appName);
        // positive button
        mPanelDialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new View.OnClickListener() {
            public void onClick(View v) {
                // The confirmation is cleared first, and then doRemoveBackup builds its progress
                // panel.
                mPanelDialog.clear(false);
                doRemoveBackup(item);
            } });
        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
            public void onClick(View v) { mPanelDialog.clear(false); } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_DEFAULT);

    }


    // remove selected backup directory
    private void doRemoveBackup(final AppItem item) {
        // reset stop-action flag
        mStopAction = false;

        // Progress panel with Stop; the worker checks the flag once, after its first status
        // message.
        mPanelDialog.clear(true);
        // set icon/title
        mPanelDialog.setIcon(R.drawable.ic_outline_delete);
        mPanelDialog.setTitle(R.string.am_dlg_dele);
        // negative button
        mPanelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new View.OnClickListener() {
            public void onClick(View v) {
                mStopAction = true;
            } });
        // show panel dialog
        mPanelDialog.show(PanelDialog.MODE_PROGRESS);

        // create handler object
        DoRemoveBackupHandler handler = new DoRemoveBackupHandler(this, mPanelDialog);

        new Thread() {
            public void run() {
                // A Stop seen at the check below returns without posting message 1, so the
                // progress panel stays open.
                String msg;
                // notify prepare actions
                msg = rString(R.string.prepare);
                Message.obtain(handler, 0, msg).sendToTarget();

                // execute
                if (mStopAction) return;

                // SAF mode
                if (mFileMode == 20) {

                    // notify the file being deleted
                    msg = item.appName;
                    // In SAF mode the backup folder is deleted by path through the document layer;
                    // in the other mode it is deleted recursively if it exists.
                    Message.obtain(handler, 0, msg).sendToTarget();

                    // safDelete recursive
                    // perform delete
                    safDelete(mContext, item.srcDir);

                }
                else {

                    // notify the file being deleted
                    msg = item.appName;
                    Message.obtain(handler, 0, msg).sendToTarget();

                    // perform delete
                    File directory = new File(item.srcDir);
                    if (directory.exists()) fDeleteRecursive(directory);

                }

                // notify ready
                msg = rString(R.string.done);
                // The done text is posted whatever the delete did; the handler then reloads, so a
                // removed backup leaves the backup view.
                Message.obtain(handler, 1, msg).sendToTarget();

            }
        }.start();

    }

    // handler for doRemoveBackup implementation
    private static class DoRemoveBackupHandler extends Handler {

        private final FloatingAppManager manager;
        private final PanelDialog dialog;

        DoRemoveBackupHandler(FloatingAppManager _manager, PanelDialog _dialog) {
            super(Looper.getMainLooper());
            this.manager = _manager;
            this.dialog = _dialog;
        }

        /**
         * On message 1 the panel clears and the list reloads for the current mode.
         */
        public void handleMessage(Message msg) {
            // display sub command activity
            if (msg.what == 0) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
            }
            // when done
            if (msg.what == 1) {
                // display data
                String text = (String) msg.obj;
                dialog.setMessage(text);
                // clear and hide the popup-window
                dialog.clear(false);
                // refresh the content
                manager.loadAppList(manager.mContext);
            }
        }
    }



    // quote a single shell argument literally
    private static String shQuote(String s) {
        // Wraps the text in single quotes and turns each inner quote into the sequence that closes
        // the quote, adds an escaped quote and reopens. For example, it's becomes 'it'\''s', which
        // the shell reads back as it's.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private String rString(int res) {
        // Resolves strings through this view's resources, while the two helpers below go through
        // mContext.
        return getResources().getString(res);
    }

    private Drawable rDrawable(int res) {
        // Returns the drawable from the resource id through ContextCompat, which works the same
        // across platform versions.
        return ContextCompat.getDrawable(mContext, res);
    }

    private int rColor(int res) {
        // Returns the color as an ARGB int through ContextCompat, which works the same across
        // platform versions.
        return ContextCompat.getColor(mContext, res);
    }


}
