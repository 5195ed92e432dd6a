/*
 * A floating file-manager panel lists one folder in a RecyclerView, moves between folders when
 * rows are tapped, and runs copy, move, delete, rename, new-folder, new-file, zip and unzip on the
 * checked rows or on the pressed row. Listing and the long operations run on worker threads and
 * report back through two main-looper handlers: LoadFileListHandler refills the list and the
 * scroll-position stack, and OperationHandler drives the progress panel and ends every threaded
 * operation in finishOperation. Windows share the static clipboard, counters and theme in Global
 * and keep each other in step with local broadcasts tagged with the sender's window id. When a
 * permission is missing, the window stores a request code offset by its id, hides all windows, and
 * resumes the pending listing, operation or notification change when ActivityPerm's broadcast
 * brings that code back. close() raises the stop flag and unregisters the receiver.
 */
package com.albevel.ffm;

import android.Manifest;
import android.app.Dialog;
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
import android.os.Build;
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
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A LinearLayout that inflates its own layout into itself and adds itself to the given parent; the
 * title view lives in the separate StandOutUIWindow handed in later through assignUIWindow.
 */
public class FloatingFileManager extends LinearLayout {

    /**
     * Sizes offered by the text-size setting; a stored size that is not in this list leaves no
     * entry checked.
     */
    private static final int[] TEXT_SIZES = {10, 12, 14, 16};

    /**
     * Null until assignUIWindow runs, and setTitle does nothing while it is null.
     */
    public StandOutUIWindow mWindow;
    /**
     * The id of the window that sent request 10 to open this one.
     */
    public int mCallerId;
    /**
     * Tags every local broadcast this window sends and is added to permission request codes, so
     * that a code C sent by window 3 comes back as C+3 and is turned into C again by subtracting
     * 3.
     */
    public int mWindowId;
    // the code of the permission request this window waits on, -1 when none
    private int mPermRequestCode = -1;

    /**
     * Used for preferences, drawables, colours, system services and starting activities and
     * windows.
     */
    private final Context mContext;
    /**
     * Every window opens the same preferences file, so theme, text size, root, sort and
     * notification choices are shared between them.
     */
    private final SharedPreferences mPrefs;
    private ProgressBar mProgress;
    /**
     * The adapter keeps this same list object, so listings clear and refill it in place instead of
     * replacing it.
     */
    private List<FileItem> mItemList;
    private RecyclerAdapter mRecyclerAdapter;
    private RecyclerView mRecyclerView;
    /**
     * A stack with one scroll position per folder level, pushed and popped by LoadFileListHandler
     * according to the nav value.
     */
    private RecyclerViewPositionStore mPositionStore;
    /**
     * Shows error messages, the name prompt, the delete confirmation and the progress panel of
     * operations.
     */
    private PanelDialog mPanelDialog;
    /**
     * Shows the storage list, the search form and the settings lists.
     */
    private PanelSlide mPanelSlide;
    private ButtonBar mButtonBar;
    /**
     * Null until the first listing succeeds; the title, the folder menu, operations and reloads
     * all check it or depend on it.
     */
    private String mCurrentPath;
    // file handler (20 = SAF, 10 = default)
    private int mFileMode = 10;
    /**
     * Written on the main thread (Stop button, close(), showProgress) and read by worker threads
     * between items, so a stop takes effect only at the next item or zip entry.
     */
    private boolean mStopAction = false;
    // what an operation acts on, kept while storage permission is asked
    private List<FileItem> mTargets = new ArrayList<>();
    /**
     * The name typed in askName, without the ".zip" suffix; doNewFolder, doRename and doZip read
     * it, possibly only after a permission round trip.
     */
    private String mPendingName;

    /**
     * The layout is inflated and attached before initialize so that its findViewById calls find
     * the children.
     */
    public FloatingFileManager(Context context, FrameLayout parentLayout, int windowId) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.floating_filemanager, this, true);

        parentLayout.addView(this);
        mContext = context;
        mWindowId = windowId;

        // The stored text size is read before initialize so that the adapter's first draw already
        // uses it.
        mPrefs = mContext.getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE);
        // load theme data
        Global.Theme.textSize = mPrefs.getInt("FFM_text_size", Global.Theme.textSize);
        initialize(context);
    }

    /**
     * Wires the list, fast scroller, panels and bottom bar, opens the shell, and registers the
     * receiver that close() later unregisters.
     */
    public void initialize(Context context) {

        mItemList = new ArrayList<>();
        // The adapter gets mItemList itself, so every later clear and addAll on it is what the
        // list shows after a notify.
        mRecyclerAdapter = new RecyclerAdapter(context, mItemList);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerAdapter.setAdapterMode(RecyclerAdapter.MODE_NAME_INFO_AND_MENU);
        mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
        mRecyclerAdapter.setOnItemLongClickListener(recyclerItemLongClickListener);
        mRecyclerAdapter.setOnItemMenuClickListener(recyclerItemMenuClickListener);
        mRecyclerAdapter.setOnItemCheckedChanged(recyclerItemCheckedChanged);
        // The position store reads and sets the scroll position of this RecyclerView.
        mPositionStore = new RecyclerViewPositionStore(mRecyclerView);

        RecyclerViewFastScroller fastScroller = findViewById(R.id.fast_scroller);
        // The scroller needs both the RecyclerView and its scroll listener to follow the list.
        fastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        mProgress = findViewById(R.id.progressBar);
        mPanelDialog = findViewById(R.id.panelDialog);
        mPanelSlide = findViewById(R.id.panelSlide);
        mPanelSlide.changeAnimationDirection(1);
        mButtonBar = findViewById(R.id.bottom_bar);
        // The bar is built once here and rebuilt by assignUIWindow and by every SYNC_BOTTOM_BAR
        // broadcast.
        prepareBottomBar();

        // The shell opens with root only when the FFM_root preference is set.
        LibFile.shOpen(mPrefs.getBoolean("FFM_root", false));

        // Listen for broadcasts
        IntentFilter filter = new IntentFilter();
        // The SYNC_ actions come from sibling windows and the PERM_ actions carry ActivityPerm's
        // answers; the receiver tells them apart by the window-id extra, not by the action name.
        filter.addAction("SYNC_HIDE_WINDOW");
        filter.addAction("SYNC_SHOW_WINDOW");
        filter.addAction("SYNC_APPLY_THEME");
        filter.addAction("SYNC_APPLY_TSIZE");
        filter.addAction("SYNC_FILE_LIST");
        filter.addAction("SYNC_BOTTOM_BAR");
        filter.addAction("PERM_WRITE_STORAGE");
        filter.addAction("PERM_MANAG_STORAGE");
        filter.addAction("PERM_SAF_SELECTION");
        filter.addAction("PERM_NOTIF_LST_SRV");
        filter.addAction("PERM_NOTIF_POST_V2");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(localBroadcastReceiver, filter);
    }

    /**
     * Applies the stored theme to the window frame, stores the resulting colours, redraws the rows
     * and the bar, and sets the title again; it is also run after a theme change here or in
     * another window.
     */
    public void assignUIWindow(StandOutUIWindow window) {
        mWindow = window;
        // The theme index comes from preferences, so after showThemeSetting commits a new index
        // this call picks it up.
        int theme = mPrefs.getInt("FFM_theme", Global.Theme.defaultTheme);
        Global.applyTheme(mContext, window, theme);

        mRecyclerView.setBackgroundColor(Global.Theme.bgColor);
        // commit() writes synchronously, so the colours are stored before the list redraws below.
        mPrefs.edit().putInt("FFM_text_color", Global.Theme.textColor).commit();
        mPrefs.edit().putInt("FFM_text_color_secondary", Global.Theme.textColorSecondary).commit();
        mPrefs.edit().putInt("FFM_text_color_ui", Global.Theme.textColorUI).commit();
        // The rows are redrawn after the colours are stored, so they use the new theme.
        mRecyclerAdapter.notifyDataSetChanged();
        // the bar's labels take the new colour
        prepareBottomBar();
        // A folder listed before any window was assigned gets its title now.
        if (mCurrentPath != null) setTitle(mCurrentPath);
    }

    /**
     * Requests from other windows: 10 opens a folder, 21 is the editor closing and 31 is a search
     * result.
     */
    public void onReceiveData(int fromId, int requestCode, Bundle data) {
        switch (requestCode) {
            case 10:
                // Only request 10 records the sender as the caller.
                mCallerId = fromId;
                String path = data.getString("PATH");
                // Without a PATH the primary external storage opens; nav 0 starts a fresh position
                // stack.
                loadFileList(path != null ? path : LibFile.getExternalPrimaryStorageDir(), 0);
                break;
            case 21:
                // the text editor closed; RESULT is true when it changed the file
                if (data.getBoolean("RESULT") && mCurrentPath != null) loadFileList(mCurrentPath, 2);
                break;
            case 31:
                // a search result picked in the search window
                if (data.getBoolean("RESULT") && data.getString("PATH") != null) loadFileList(data.getString("PATH"), 0);
                break;
        }
    }

    /**
     * Raising the stop flag ends a running worker loop at its next check; after unregistering,
     * this window no longer reacts to sync broadcasts or permission answers.
     */
    public void close() {
        mStopAction = true;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(localBroadcastReceiver);
    }

    public String getCurrentPath() {
        return mCurrentPath;
    }

    /**
     * The root folder shows as "/", while any other path is shown through LibFile.nameOnly.
     */
    private void setTitle(String path) {
        if (mWindow != null) {
            TextView textView = mWindow.findViewById(R.id.title);
            textView.setText(path.equals("/") ? path : LibFile.nameOnly(path));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The window id travels in every broadcast, so receivers can skip their own echo where needed;
     * a broadcast without the id is read as a permission answer.
     */
    public void sendLocalBroadcast(String action, String data) {
        Intent intent = new Intent(action);
        intent.putExtra("com.albevel.ffm.local_broadcast_id", mWindowId);
        intent.putExtra("com.albevel.ffm.local_broadcast_data", data);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Rebuilds the bar from scratch: paste and cancel while the clipboard holds items, the five
     * browsing buttons otherwise.
     */
    private void prepareBottomBar() {
        ButtonBar bar = mButtonBar;
        bar.resetBottomBar();
        // while the clipboard holds items every file manager window offers paste and cancel
        final boolean clipboard = Global.cBoard.size() > 0;
        if (clipboard) {
            bar.addButton(rDrawable(R.drawable.fm_ic_paste), rString(R.string.fm_btn_paste));
            bar.addButton(rDrawable(R.drawable.fm_ic_cancel), rString(R.string.cancel));
        } else {
            bar.addButton(rDrawable(R.drawable.fm_ic_storage), rString(R.string.fm_btn_storage));
            bar.addButton(rDrawable(R.drawable.fm_ic_search), rString(R.string.fm_btn_search));
            bar.addButton(rDrawable(R.drawable.fm_ic_apps), rString(R.string.fm_btn_apps));
            bar.addButton(rDrawable(R.drawable.fm_ic_folder), rString(R.string.fm_btn_folder));
            bar.addButton(rDrawable(R.drawable.fm_ic_settings), rString(R.string.fm_btn_settings));
        }
        bar.setOnItemClickListener(new ButtonBar.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (clipboard) {
                    // Paste goes through runOperation, so the storage permission check applies to
                    // it as to the other operations.
                    if (position == 0) runOperation(Global.FFM_FILEMANAGER_PASTE_REQUEST_CODE);
                    if (position == 1) clearClipboard();
                    return;
                }
                // The positions follow the order in which the five buttons were added above.
                switch (position) {
                    case 0: showStorage();          break;
                    case 1: showSearch();           break;
                    case 2: openAppManager();       break;
                    case 3: showFolderMenu(view);   break;
                    case 4: showSettings();         break;
                }
            }
        });
        bar.setVisibility(View.VISIBLE);
    }

    // nav: 0 opens afresh, 1 enters a child, -1 goes up, 2 reloads in place
    public void loadFileList(String folder, final int nav) {
        // A trailing slash is trimmed except on the root, so "/sdcard/" becomes "/sdcard" while
        // "/" stays "/"; the trimmed path is what the handler stores and compares.
        final String path = (folder.length() > 1 && folder.endsWith("/")) ? folder.substring(0, folder.length() - 1) : folder;
        // Without storage permission the window hides; ActivityPerm's broadcast brings the code
        // back and the listing resumes.
        if (!LibFile.checkStoragePermissions(mContext, path, Global.FFM_FILEMANAGER_LIST_REQUEST_CODE + mWindowId)) {
            // The listing code plus this window's id, matched again when ActivityPerm's answer
            // arrives.
            mPermRequestCode = Global.FFM_FILEMANAGER_LIST_REQUEST_CODE + mWindowId;
            sendLocalBroadcast("SYNC_HIDE_WINDOW", null);
            return;
        }
        mProgress.setVisibility(View.VISIBLE);
        // The sort mode is read on the main thread before the worker starts.
        final int sortMode = mPrefs.getInt("FFM_sort_mode", 0);
        // The handler captures the scroll position at request time, which is the position in the
        // folder being left, and the stack uses it on success.
        final LoadFileListHandler handler = new LoadFileListHandler(this, path, nav, mPositionStore.getRecyclerViewPosition());
        new Thread() {
            @Override
            public void run() {
                // A path with no known storage root falls back to mode 10, the default handler.
                String mount = LibFile.getStorageRootDir(mContext, path);
                int mode = mount == null ? 10 : LibFile.getFileAccessMode(mount)[1];
                // Mode 20 lists through SAF and any other mode through the shell listing; a null
                // result means the folder could not be read.
                FileItem[] items = (mode == 20) ? LibFile.safGetFileList(mContext, path, sortMode)
                        : LibFile.shGetFileListDetailed(mContext, path, null, null, sortMode);
                if (items != null) {
                    // Icons are looked up on the worker thread, since each file may need a
                    // package-manager query.
                    for (FileItem item : items) {
                        item.image = getIcon(item);
                    }
                }
                // what 1 reports failure and what 0 success; arg1 carries the access mode, which
                // becomes mFileMode, and obj carries the items.
                Message.obtain(handler, items == null ? 1 : 0, mode, 0, items).sendToTarget();
            }
        }.start();
    }

    /**
     * A "d" entry is a folder, and an "l" entry counts as one when File.isDirectory is true for
     * its path; any other type is a file.
     */
    private static boolean isDir(FileItem item) {
        return "d".equals(item.type) || ("l".equals(item.type) && new File(item.path).isDirectory());
    }

    // the icon is chosen in order: folder, zip, the first activity that views this MIME type,
    // then a plain icon
    private Drawable getIcon(FileItem item) {
        // Folders are tested first, so a folder whose name ends in ".zip" still gets the folder
        // icon.
        if (isDir(item)) return rDrawable(R.drawable.ic_menu_archive);
        String mimeType = LibFile.getMimeType(item.path, "");
        if (mimeType.equals("application/zip")) return rDrawable(R.drawable.icon_zip);
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file URI is only used to ask which activities would view this type; nothing is
        // started here.
        intent.setDataAndType(Uri.parse("file://" + item.path), mimeType);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        // The icon of the first matching activity is used; with none, the plain icon follows.
        if (activities.size() > 0) return activities.get(0).loadIcon(pm);
        return rDrawable(R.drawable.ic_menu_plain);
    }

    /**
     * Runs on the main looper so that it can touch the views, and reaches the window through an
     * explicit owner field since the class is static.
     */
    private static class LoadFileListHandler extends Handler {

        private final FloatingFileManager owner;
        private final String path;
        private final int nav;
        private final RecyclerViewPositionStore.Position position;

        LoadFileListHandler(FloatingFileManager owner, String path, int nav, RecyclerViewPositionStore.Position position) {
            super(Looper.getMainLooper());
            this.owner = owner;
            this.path = path;
            this.nav = nav;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            owner.mProgress.setVisibility(View.GONE);
            if (msg.what == 1) {
                // the folder cannot be read: the list stays on the folder shown before
                LibUtil.showMessage(owner.mPanelDialog, owner.rString(R.string.fm_err_read), path);
                return;
            }
            // The path, the mode and the rows change only on success, so a failed listing leaves
            // the window fully on its previous folder.
            owner.mCurrentPath = path;
            owner.mFileMode = msg.arg1;
            // The same list object is emptied and refilled, which the adapter sees through
            // notifyDataSetChanged.
            owner.mItemList.clear();
            // the up entry leads to the parent folder
            if (!path.equals("/")) {
                FileItem up = new FileItem();
                up.name = "..";
                up.path = LibFile.pathOnly(path);
                up.type = "d";
                // The "UP" tag is what the click, long-click and checked listeners test to treat
                // this row apart.
                up.tag = "UP";
                up.image = owner.rDrawable(R.drawable.fm_ic_up);
                owner.mItemList.add(up);
            }
            // Rows from the listing follow the ".." row, in the order the listing returned them.
            owner.mItemList.addAll(Arrays.asList((FileItem[]) msg.obj));
            owner.mRecyclerAdapter.notifyDataSetChanged();
            owner.setTitle(path);

            // one stored scroll position per level: entering keeps the parent's, going up brings
            // it back
            RecyclerViewPositionStore store = owner.mPositionStore;
            // Example: scrolled to row 30 in /a, entering /a/b stores row 30 on the top entry and
            // pushes (0,0); going up from /a/b pops that entry, so /a shows row 30 again, while
            // nav 2 overwrites the top with the current position and nav 0 starts a new stack.
            if (nav == 0) store.clearStack();
            if (nav == 1) {
                store.updatePosition(position);
                store.addPosition(new RecyclerViewPositionStore.Position(0, 0));
            }
            if (nav == -1) store.removePosition();
            if (nav == 2) store.updatePosition(position);
            // The list is scrolled to whatever entry is on top of the stack after these steps.
            store.setRecyclerViewToPosition();
        }
    }

    /**
     * The ".." row goes up with nav -1, folders are entered with nav 1, and any other row is
     * opened as a file.
     */
    private final RecyclerAdapter.OnItemClickListener recyclerItemClickListener = new RecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // A row that is no longer bound reports NO_POSITION and is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            FileItem item = (FileItem) mRecyclerAdapter.getItem(position);
            if ("UP".equals(item.tag)) loadFileList(item.path, -1);
            else if (isDir(item)) loadFileList(item.path, 1);
            else openFile(item.path);
        }
    };

    /**
     * A long press and the row's menu button both open the same item menu.
     */
    private final RecyclerAdapter.OnItemLongClickListener recyclerItemLongClickListener = new RecyclerAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(View view, int position) {
            if (position != RecyclerView.NO_POSITION) showItemMenu(position, view);
        }
    };

    private final RecyclerAdapter.OnItemMenuClickListener recyclerItemMenuClickListener = new RecyclerAdapter.OnItemMenuClickListener() {
        @Override
        public void onItemMenuClick(View view, int position) {
            if (position != RecyclerView.NO_POSITION) showItemMenu(position, view);
        }
    };

    /**
     * Unchecks the ".." row as soon as it gets checked, so the checked rows gathered by
     * showItemMenu never include the parent folder.
     */
    private final RecyclerAdapter.OnItemCheckedChanged recyclerItemCheckedChanged = new RecyclerAdapter.OnItemCheckedChanged() {
        @Override
        public void onItemCheckedChanged(View view, int position, boolean checked) {
            // the up entry is never an operation's target
            FileItem item = (FileItem) mRecyclerAdapter.getItem(position);
            if (checked && "UP".equals(item.tag)) {
                item.checked = false;
                mRecyclerAdapter.notifyItemChanged(position);
            }
        }
    };

    private void openFile(String path) {
        String mimeType = LibFile.getMimeType(path, "");
        if (mimeType.startsWith("text/")) {
            openText(path, false);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = CustomFileProvider.getUriForPath(mContext, path, intent);
        intent.setDataAndType(uri, mimeType);
        // The context is not shown to be an Activity, and starting an activity from any other
        // context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starting is attempted only when some activity resolves, which avoids
        // ActivityNotFoundException and shows a message instead.
        if (mContext.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            mContext.startActivity(intent);
        } else {
            LibUtil.showMessage(mPanelDialog, rString(R.string.fm_err_view), LibFile.nameOnly(path));
        }
    }

    // the editor answers with request 21 when it closes
    private void openText(String path, boolean newFile) {
        Global.wCount++;
        Bundle data = new Bundle();
        data.putString("PATH", path);
        data.putBoolean("NEWFILE", newFile);
        FloatingWindow.open(mContext, Global.wCount, 20, data, mWindowId);
    }

    /**
     * The app manager opens in a new window with no data, with this window as its caller.
     */
    private void openAppManager() {
        Global.wCount++;
        FloatingWindow.open(mContext, Global.wCount, 40, null, mWindowId);
    }

    /**
     * Lists the storage volumes by name; the root choice decides what LibUtil.getVolumeInfo
     * includes, and each row's tag is its index in the volume list.
     */
    private void showStorage() {
        final ArrayList<VolumeItem> volumes = LibUtil.getVolumeInfo(mContext, mPrefs.getBoolean("FFM_root", false));
        String[] names = new String[volumes.size()];
        for (int i = 0; i < names.length; i++) names[i] = volumes.get(i).name;
        mPanelSlide.clear(true);
        mPanelSlide.setLabel(rString(R.string.fm_btn_storage));
        mPanelSlide.setItemList(names, new View.OnClickListener() {
            public void onClick(View v) {
                mPanelSlide.clear(false);
                // The tag indexes the same list the names were built from.
                openVolume(volumes.get((int) v.getTag()));
            } });
        mPanelSlide.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
            public void onClick(View v) { mPanelSlide.clear(false); } });
        mPanelSlide.show();
    }

    /**
     * A USB volume without a tree grant hides the windows and asks for one; any other volume, or a
     * granted USB one, is listed at once with nav 0.
     */
    private void openVolume(VolumeItem volume) {
        // a USB volume is reached through a tree grant; the folder opens when the grant comes back
        if (volume.isUsb && !ActivityPerm.checkSAFPermission(mContext, volume.path)) {
            sendLocalBroadcast("SYNC_HIDE_WINDOW", null);
            // The stored code is the USB code plus this window's id, and the receiver lists the
            // path ActivityPerm returns.
            ActivityPerm.requestSAFPermission(mContext, mPermRequestCode = Global.FFM_FILEMANAGER_USB_REQUEST_CODE + mWindowId, volume.path);
            return;
        }
        loadFileList(volume.path, 0);
    }

    /**
     * Collects a pattern and two choices, then opens a new window with the search request and this
     * window as caller; a picked result comes back as request 31.
     */
    private void showSearch() {
        // options[0]: 0 names, 1 contents; options[1]: 0 ignore case, 1 match case
        final int[] options = {0, 0};
        mPanelSlide.clear(true);
        mPanelSlide.setEditTextContent("");
        mPanelSlide.getEditTextView().setHint(R.string.fm_src_pattern);
        mPanelSlide.setCheckList(new String[] {rString(R.string.fm_src_names), rString(R.string.fm_src_texts)}, 0, new View.OnClickListener() {
            public void onClick(View v) { options[0] = (int) v.getTag(); } });
        mPanelSlide.setCheckList2(rString(R.string.fm_src_case), new String[] {rString(R.string.fm_src_ignore), rString(R.string.fm_src_match)}, 0, new View.OnClickListener() {
            public void onClick(View v) { options[1] = (int) v.getTag(); } });
        mPanelSlide.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.fm_btn_search), new View.OnClickListener() {
            public void onClick(View v) {
                String pattern = mPanelSlide.getEditTextContent();
                mPanelSlide.clear(false);
                // An empty pattern or one containing ":" is dropped, since ":" separates the
                // fields of the request.
                if (pattern.isEmpty() || pattern.contains(":")) return;
                // FloatingFileSearch reads "path:pattern:options": C searches contents, Y matches case
                Bundle data = new Bundle();
                // Example: in /sdcard, pattern foo, names and match case give "/sdcard:foo:NY".
                data.putString("REQUEST", mCurrentPath + ":" + pattern + ":" + (options[0] == 1 ? "C" : "N") + (options[1] == 1 ? "Y" : "N"));
                Global.wCount++;
                FloatingWindow.open(mContext, Global.wCount, 30, data, mWindowId);
            } });
        mPanelSlide.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
            public void onClick(View v) { mPanelSlide.clear(false); } });
        mPanelSlide.show();
    }

    /**
     * The item labels and their icons are parallel arrays, and each row's tag is its index, which
     * picks one of the five setting screens.
     */
    private void showSettings() {
        String[] items = {rString(R.string.fm_set_theme), rString(R.string.fm_set_tsize), rString(R.string.fm_set_root),
                rString(R.string.fm_set_sort), rString(R.string.fm_set_notif)};
        int[] icons = {R.drawable.fm_ic_settings, R.drawable.fm_ic_search, R.drawable.fm_ic_storage,
                R.drawable.fm_ic_folder, R.drawable.fm_ic_apps};
        mPanelSlide.clear(true);
        mPanelSlide.setItemList(items, icons, new View.OnClickListener() {
            public void onClick(View v) {
                // The panel is emptied and then filled again by the chosen setting screen, which
                // shows it once more.
                mPanelSlide.clear(true);
                switch ((int) v.getTag()) {
                    case 0: showThemeSetting();         break;
                    case 1: showTextSizeSetting();      break;
                    case 2: showRootSetting();          break;
                    case 3: showSortSetting();          break;
                    case 4: showNotificationSetting();  break;
                }
            } });
        mPanelSlide.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
            public void onClick(View v) { mPanelSlide.clear(false); } });
        mPanelSlide.show();
    }

    private void showThemeSetting() {
        String[] themes = {rString(R.string.fm_theme_0), rString(R.string.fm_theme_1), rString(R.string.fm_theme_2),
                rString(R.string.fm_theme_3), rString(R.string.fm_theme_4), rString(R.string.fm_theme_5)};
        mPanelSlide.setLabel(rString(R.string.fm_set_theme));
        // The stored theme index is checked, and the tag of the picked row becomes the new index.
        mPanelSlide.setCheckList(themes, mPrefs.getInt("FFM_theme", Global.Theme.defaultTheme), new View.OnClickListener() {
            public void onClick(View v) {
                // commit() stores the index before assignUIWindow reads it back.
                mPrefs.edit().putInt("FFM_theme", (int) v.getTag()).commit();
                mPanelSlide.clear(false);
                // this window here, the others through the broadcast
                assignUIWindow(mWindow);
                sendLocalBroadcast("SYNC_APPLY_THEME", null);
            } });
        mPanelSlide.show();
    }

    /**
     * Example: a stored size of 14 checks row 2; picking row 3 stores 16.
     */
    private void showTextSizeSetting() {
        String[] sizes = new String[TEXT_SIZES.length];
        int checked = -1;
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = String.valueOf(TEXT_SIZES[i]);
            if (TEXT_SIZES[i] == Global.Theme.textSize) checked = i;
        }
        mPanelSlide.setLabel(rString(R.string.fm_set_tsize));
        mPanelSlide.setCheckList(sizes, checked, new View.OnClickListener() {
            public void onClick(View v) {
                Global.Theme.textSize = TEXT_SIZES[(int) v.getTag()];
                mPrefs.edit().putInt("FFM_text_size", Global.Theme.textSize).commit();
                mPanelSlide.clear(false);
                // Only the rows are redrawn here; other windows redraw on SYNC_APPLY_TSIZE.
                mRecyclerAdapter.notifyDataSetChanged();
                sendLocalBroadcast("SYNC_APPLY_TSIZE", null);
            } });
        mPanelSlide.show();
    }

    /**
     * Saving the choice reopens the shell with or without root and reloads the folder in place,
     * since listings without SAF go through that shell.
     */
    private void showRootSetting() {
        String[] choices = {rString(R.string.fm_off), rString(R.string.fm_on)};
        mPanelSlide.setCheckList2(rString(R.string.fm_set_root), choices, mPrefs.getBoolean("FFM_root", false) ? 1 : 0, new View.OnClickListener() {
            public void onClick(View v) {
                boolean root = (int) v.getTag() == 1;
                mPrefs.edit().putBoolean("FFM_root", root).commit();
                mPanelSlide.clear(false);
                LibFile.shOpen(root);
                if (mCurrentPath != null) loadFileList(mCurrentPath, 2);
            } });
        mPanelSlide.show();
    }

    /**
     * Unlike the other settings, sorting uses a popup menu anchored to the bottom bar; the folder
     * is reloaded in place so the new order shows.
     */
    private void showSortSetting() {
        String[] modes = {rString(R.string.fm_sort_0), rString(R.string.fm_sort_1), rString(R.string.fm_sort_2)};
        final CustomMenu menu = createMenu();
        menu.setTitle(rString(R.string.fm_set_sort));
        menu.setCheckList(modes, mPrefs.getInt("FFM_sort_mode", 0), new View.OnClickListener() {
            public void onClick(View v) {
                mPrefs.edit().putInt("FFM_sort_mode", (int) v.getTag()).commit();
                menu.dismiss();
                if (mCurrentPath != null) loadFileList(mCurrentPath, 2);
            } });
        menu.show(mButtonBar, this);
    }

    private void showNotificationSetting() {
        String[] choices = {rString(R.string.fm_off), rString(R.string.fm_on)};
        // Without a stored choice the persistent notification counts as shown.
        boolean shown = mPrefs.getBoolean("SHOW_PERSISTENT_NOTIFICATION", true);
        mPanelSlide.setCheckList2(rString(R.string.fm_set_notif), choices, shown ? 1 : 0, new View.OnClickListener() {
            public void onClick(View v) {
                mPanelSlide.clear(false);
                setPersistentNotification((int) v.getTag() == 1);
            } });
        mPanelSlide.show();
    }

    /**
     * The choice is stored first; hiding needs the notification-listener permission, and showing
     * needs POST_NOTIFICATIONS on Android 13 and later, each asked by hiding all windows and
     * storing the code for the receiver.
     */
    private void setPersistentNotification(boolean show) {
        mPrefs.edit().putBoolean("SHOW_PERSISTENT_NOTIFICATION", show).commit();
        if (!show) {
            // NotificationListener snoozes the notification, once it has its permission
            if (!ActivityPerm.checkNotificationListenerPermission(mContext)) {
                sendLocalBroadcast("SYNC_HIDE_WINDOW", null);
                ActivityPerm.requestNotificationListenerPermission(mContext, mPermRequestCode = ActivityPerm.PERMISSION_NOTIF_LST_SRV_REQUEST_CODE + mWindowId);
                return;
            }
            // With the listener permission already granted, the notification is hidden at once.
            sendNotificationFilter(NotificationListener.NOTIFICATION_TO_HIDE_ID);
        } else {
            // Showing cancels the snooze first, whether or not the post permission still has to be
            // asked.
            sendNotificationFilter(NotificationListener.NOTIFICATION_TO_CANCEL_SNOOZE_ID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ActivityPerm.checkPermission(mContext, Manifest.permission.POST_NOTIFICATIONS)) {
                sendLocalBroadcast("SYNC_HIDE_WINDOW", null);
                ActivityPerm.requestPostNotificationsPermissionWithCheckbox(mContext, mPermRequestCode = ActivityPerm.PERMISSION_NOTIF_POST_V2_REQUEST_CODE + mWindowId);
            }
        }
    }

    /**
     * Setting the package makes this broadcast explicit and limits it to this app; the extra's
     * name picks hiding or cancelling the snooze, and its value is the notification's id.
     */
    private void sendNotificationFilter(String extra) {
        Intent intent = new Intent(NotificationListener.ACTION_NOTIFICATION_FILTER);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(extra, StandOutWindow.PERSISTENT_NOTIFICATION_ID);
        mContext.sendBroadcast(intent);
    }

    /**
     * Themes 0, 2 and 4 get the light frame and the others the dark one; theme 2 takes its text
     * colour from a resource and every other theme uses the theme's UI colour, so theme 3 gives a
     * dark frame with textColorUI.
     */
    private CustomMenu createMenu() {
        int theme = mPrefs.getInt("FFM_theme", Global.Theme.defaultTheme);
        int popupId = (theme == 0 || theme == 2 || theme == 4) ?
                R.drawable.decor_frame_light : R.drawable.decor_frame_dark;
        int textColor = (theme == 2) ? rColor(R.color.color_text_secondary_dark) : Global.Theme.textColorUI;
        CustomMenu menu = new CustomMenu(mContext);
        menu.setAnimationStyle(CustomMenu.ANIM_GROW_FROM_RIGHT);
        menu.setTextColor(textColor);
        menu.setBackgroundResource(popupId);
        return menu;
    }

    // ---- file operations

    // the menu of the folder itself
    private void showFolderMenu(View view) {
        // Does nothing until a folder has been listed, since both entries create something inside
        // the current folder.
        if (mCurrentPath == null) return;
        String[] items = {rString(R.string.fm_mnu_newdir), rString(R.string.fm_mnu_newfile)};
        final CustomMenu menu = createMenu();
        menu.setItemList(items, new View.OnClickListener() {
            public void onClick(View v) {
                menu.dismiss();
                // Request code 0 marks a new file, which askName hands to the editor instead of
                // runOperation.
                if ((int) v.getTag() == 0) askName(Global.FFM_FILEMANAGER_FOLDER_REQUEST_CODE, "");
                else askName(0, "");
            } });
        menu.show(view, this);
    }

    /**
     * Opens the operations menu for a row; the ".." row gets the folder menu instead.
     */
    private void showItemMenu(final int position, View view) {
        final FileItem item = (FileItem) mRecyclerAdapter.getItem(position);
        if ("UP".equals(item.tag)) {
            showFolderMenu(view);
            return;
        }
        // an operation acts on the checked rows, or else on this row
        final List<FileItem> targets = new ArrayList<>();
        // The checked rows anywhere in the folder are the targets, which need not include the
        // pressed row; with none checked, the pressed row alone is the target.
        for (FileItem fileItem : mItemList) if (fileItem.checked) targets.add(fileItem);
        if (targets.isEmpty()) targets.add(item);
        // The unzip entry is offered only when the pressed row is a zip archive.
        final boolean zip = LibFile.getMimeType(item.path, "").equals("application/zip");
        String[] items = {rString(R.string.fm_mnu_text), rString(R.string.fm_mnu_copy), rString(R.string.fm_mnu_cut),
                rString(R.string.fm_mnu_rename), rString(R.string.fm_mnu_delete), rString(R.string.fm_mnu_zip),
                rString(R.string.fm_mnu_unzip)};
        final CustomMenu menu = createMenu();
        // copyOf keeps the first six labels, which drops unzip and leaves the tags 0 to 5
        // unchanged.
        menu.setItemList(zip ? items : Arrays.copyOf(items, 6), new View.OnClickListener() {
            public void onClick(View v) {
                menu.dismiss();
                // The targets are taken over only when an entry is chosen, so a dismissed menu
                // leaves the previous targets in place.
                mTargets = targets;
                switch ((int) v.getTag()) {
                    case 0: openText(item.path, false);     break;
                    case 1: setClipboard(10);               break;
                    case 2: setClipboard(20);               break;
                    case 3:
                        // Renaming acts on the pressed row only, whatever is checked.
                        mTargets = Arrays.asList(item);
                        askName(Global.FFM_FILEMANAGER_RENAME_REQUEST_CODE, item.name);
                        break;
                    case 4: confirmDelete();                break;
                    // The pressed row's name is only a starting value; doZip adds ".zip" to
                    // whatever is typed.
                    case 5: askName(Global.FFM_FILEMANAGER_ZIP_REQUEST_CODE, item.name); break;
                    case 6:
                        // Unzipping acts on the pressed row only.
                        mTargets = Arrays.asList(item);
                        runOperation(Global.FFM_FILEMANAGER_UNZIP_REQUEST_CODE);
                        break;
                }
            } });
        menu.show(view, this);
    }

    // copy (10) and cut (20) fill the clipboard shared by every window
    private void setClipboard(int action) {
        Global.cBoard.clear();
        for (FileItem item : mTargets) {
            Bundle bundle = new Bundle();
            bundle.putString("PATH", item.path);
            Global.cBoard.add(bundle);
        }
        Global.cAction = action;
        sendLocalBroadcast("SYNC_BOTTOM_BAR", null);
    }

    /**
     * -1 marks that no clipboard action is pending; every window rebuilds its bar back to the
     * browsing buttons.
     */
    private void clearClipboard() {
        Global.cBoard.clear();
        Global.cAction = -1;
        sendLocalBroadcast("SYNC_BOTTOM_BAR", null);
    }

    /**
     * Lists each target's name on its own line below the question and runs the delete only on
     * confirm.
     */
    private void confirmDelete() {
        StringBuilder names = new StringBuilder();
        for (FileItem item : mTargets) names.append("\n").append(item.name);
        mPanelDialog.clear(true);
        mPanelDialog.setTitle(R.string.fm_mnu_delete);
        mPanelDialog.setMessage(rString(R.string.fm_dlg_delete) + names);
        mPanelDialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is cleared first, since showProgress fills the same dialog with the
                // progress panel.
                mPanelDialog.clear(true);
                runOperation(Global.FFM_FILEMANAGER_DELETE_REQUEST_CODE);
            } });
        mPanelDialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
            public void onClick(View v) { mPanelDialog.clear(false); } });
        mPanelDialog.show(PanelDialog.MODE_DEFAULT);
    }

    // rename, new folder, zip and new file (request 0) ask a name that is neither empty nor taken
    private void askName(final int requestCode, String name) {
        final String title = rString(requestCode == Global.FFM_FILEMANAGER_RENAME_REQUEST_CODE ? R.string.fm_mnu_rename
                : requestCode == Global.FFM_FILEMANAGER_FOLDER_REQUEST_CODE ? R.string.fm_mnu_newdir
                : requestCode == Global.FFM_FILEMANAGER_ZIP_REQUEST_CODE ? R.string.fm_dlg_zip : R.string.fm_mnu_newfile);
        mPanelDialog.clear(true);
        mPanelDialog.setTitle(title);
        mPanelDialog.setEditTextContent(name);
        mPanelDialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.ok), new View.OnClickListener() {
            public void onClick(View v) {
                String newName = mPanelDialog.getEditTextContent().trim();
                // Example: for zip in /sdcard, " notes " becomes "notes" and is checked as
                // "/sdcard/notes.zip".
                String suffix = requestCode == Global.FFM_FILEMANAGER_ZIP_REQUEST_CODE ? ".zip" : "";
                String path = LibFile.addSlash(mCurrentPath) + newName + suffix;
                // The check uses SAF in mode 20 and java.io.File otherwise, matching how the
                // folder was listed.
                boolean taken = (mFileMode == 20) ? LibFile.safExists(mContext, path) : new File(path).exists();
                if (newName.isEmpty() || taken) {
                    // The method returns before the dialog is cleared, so nothing runs with an
                    // empty or taken name.
                    LibUtil.showMessage(mPanelDialog, rString(newName.isEmpty() ? R.string.fm_err_empty : R.string.fm_err_taken), title);
                    return;
                }
                mPanelDialog.clear(false);
                // The name is stored without the suffix, since doZip adds ".zip" on its own.
                mPendingName = newName;
                // Nothing is created here for a new file; the editor window gets the path and
                // NEWFILE set to true.
                if (requestCode == 0) openText(path, true);
                else runOperation(requestCode);
            } });
        mPanelDialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new View.OnClickListener() {
            public void onClick(View v) { mPanelDialog.clear(false); } });
        mPanelDialog.show(PanelDialog.MODE_INPUT);
    }

    // each operation asks storage permission with its own code and resumes when the code comes back
    private void runOperation(int requestCode) {
        if (mCurrentPath == null) return;
        if (!LibFile.checkStoragePermissions(mContext, mCurrentPath, requestCode + mWindowId)) {
            mPermRequestCode = requestCode + mWindowId;
            sendLocalBroadcast("SYNC_HIDE_WINDOW", null);
            return;
        }
        switch (requestCode) {
            // The targets and mPendingName set before the permission request are still in place
            // when this switch runs again after the grant.
            case Global.FFM_FILEMANAGER_PASTE_REQUEST_CODE:     doPaste();          break;
            case Global.FFM_FILEMANAGER_DELETE_REQUEST_CODE:    doDelete();         break;
            case Global.FFM_FILEMANAGER_FOLDER_REQUEST_CODE:    doNewFolder();      break;
            case Global.FFM_FILEMANAGER_RENAME_REQUEST_CODE:    doRename();         break;
            case Global.FFM_FILEMANAGER_UNZIP_REQUEST_CODE:     doUnzip();          break;
            case Global.FFM_FILEMANAGER_ZIP_REQUEST_CODE:       doZip();            break;
        }
    }

    // the progress panel with its Stop button, and the handler that reports to it
    private OperationHandler showProgress(int titleId) {
        mStopAction = false;
        mPanelDialog.clear(true);
        mPanelDialog.setTitle(titleId);
        mPanelDialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.stop), new View.OnClickListener() {
            // Stop only raises the flag; the worker ends at its next check and still sends its end
            // message.
            public void onClick(View v) { mStopAction = true; } });
        mPanelDialog.show(PanelDialog.MODE_PROGRESS);
        return new OperationHandler(this);
    }

    /**
     * The clipboard, action, access mode and destination are copied on the main thread before the
     * worker starts, so later changes do not reach a running paste.
     */
    private void doPaste() {
        final String[] sources = new String[Global.cBoard.size()];
        for (int i = 0; i < sources.length; i++) sources[i] = Global.cBoard.get(i).getString("PATH");
        final int action = Global.cAction;
        final int mode = mFileMode;
        final String dest = mCurrentPath;
        final OperationHandler handler = showProgress(R.string.fm_btn_paste);
        new Thread() {
            @Override
            public void run() {
                ArrayList<String> folders = new ArrayList<>();
                folders.add(dest);
                for (String source : sources) {
                    if (mStopAction) break;
                    // Each source is passed alone, so the stop flag is checked between sources.
                    LibFile.copy(mContext, new String[] {source}, dest, action, mode, handler);
                    // a move changes the source's folder too
                    if (action == 20 && !folders.contains(LibFile.pathOnly(source))) folders.add(LibFile.pathOnly(source));
                }
                // arg1 1 tells OperationHandler that this end is a paste, which also clears the
                // clipboard.
                Message.obtain(handler, 3, 1, 0, folders).sendToTarget();
            }
        }.start();
    }

    /**
     * Deletes each target on a worker thread through SAF in mode 20, through the shell when
     * LibFile.ROOT is set, or recursively through java.io.File otherwise.
     */
    private void doDelete() {
        final List<FileItem> items = mTargets;
        final int mode = mFileMode;
        final String folder = mCurrentPath;
        final OperationHandler handler = showProgress(R.string.fm_mnu_delete);
        new Thread() {
            @Override
            public void run() {
                for (FileItem item : items) {
                    if (mStopAction) break;
                    // what 0 shows the current item's name in the progress panel.
                    Message.obtain(handler, 0, item.name).sendToTarget();
                    boolean done;
                    if (mode == 20) done = LibFile.safDelete(mContext, item.path);
                    else if (LibFile.ROOT) done = !LibFile.shExec(LibFile.bb + "rm -rf " + LibFile.addQuotes(item.path)).equals(LibFile.ERR);
                    else done = LibFile.fDeleteRecursive(new File(item.path));
                    // A failed item records an error message and the loop still goes on to the
                    // next item.
                    if (!done) Message.obtain(handler, 2, rString(R.string.fm_err_oper)).sendToTarget();
                }
                // arg1 0 marks a non-paste end; the only folder changed is the current one.
                Message.obtain(handler, 3, 0, 0, new ArrayList<>(Arrays.asList(folder))).sendToTarget();
            }
        }.start();
    }

    /**
     * Runs on the main thread and calls finishOperation directly, so no progress panel or handler
     * is involved.
     */
    private void doNewFolder() {
        String path = LibFile.addSlash(mCurrentPath) + mPendingName;
        boolean done;
        if (mFileMode == 20) {
            DocumentFile df = LibFile.getDocumentFile(mContext, mCurrentPath, true);
            // DocumentFile.createDirectory returns null on failure, which counts as failed like a
            // missing parent document.
            done = df != null && df.createDirectory(mPendingName) != null;
        } else if (LibFile.ROOT) done = !LibFile.shExec(LibFile.bb + "mkdir " + LibFile.addQuotes(path)).equals(LibFile.ERR);
        else done = new File(path).mkdir();
        finishOperation(done ? null : rString(R.string.fm_err_oper), new ArrayList<>(Arrays.asList(mCurrentPath)));
    }

    /**
     * Renames the single target inside the current folder: SAF takes the bare new name, while the
     * shell and java.io.File take the full target path.
     */
    private void doRename() {
        FileItem item = mTargets.get(0);
        String target = LibFile.addSlash(mCurrentPath) + mPendingName;
        boolean done;
        if (mFileMode == 20) {
            DocumentFile df = LibFile.getDocumentFile(mContext, item.path, isDir(item));
            done = df != null && df.renameTo(mPendingName);
        } else if (LibFile.ROOT) done = !LibFile.shExec(LibFile.bb + "mv " + LibFile.addQuotes(item.path) + " " + LibFile.addQuotes(target)).equals(LibFile.ERR);
        else done = new File(item.path).renameTo(new File(target));
        finishOperation(done ? null : rString(R.string.fm_err_oper), new ArrayList<>(Arrays.asList(mCurrentPath)));
    }

    // name.zip of the chosen items, each under its own name in the archive
    private void doZip() {
        final List<FileItem> items = mTargets;
        final String folder = mCurrentPath;
        final String zipPath = LibFile.addSlash(folder) + mPendingName + ".zip";
        final OperationHandler handler = showProgress(R.string.fm_mnu_zip);
        new Thread() {
            @Override
            public void run() {
                // Closing the stream in try-with-resources writes the archive's central directory.
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
                    for (FileItem item : items) zipFile(out, new File(item.path), item.name, handler);
                } catch (Exception e) {
                    Message.obtain(handler, 2, rString(R.string.fm_err_oper)).sendToTarget();
                }
                Message.obtain(handler, 3, 0, 0, new ArrayList<>(Arrays.asList(folder))).sendToTarget();
            }
        }.start();
    }

    /**
     * Adds a file or a whole folder tree under the given entry name and returns early once the
     * stop flag is up.
     */
    private void zipFile(ZipOutputStream out, File file, String name, Handler handler) throws IOException {
        if (mStopAction) return;
        if (file.isDirectory()) {
            // A folder gets its own entry ending in "/", then each child is added under
            // "name/child"; example: folder pics holding a.jpg gives "pics/" and "pics/a.jpg".
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] files = file.listFiles();
            // listFiles returns null for an unreadable folder, which then adds no children.
            if (files != null) for (File child : files) zipFile(out, child, name + "/" + child.getName(), handler);
            return;
        }
        // Only files, not folders, are reported to the progress panel.
        Message.obtain(handler, 0, name).sendToTarget();
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            LibFile.copyStream(in, out);
        }
        out.closeEntry();
    }

    // an archive is extracted into a folder named after it
    private void doUnzip() {
        final FileItem item = mTargets.get(0);
        final String folder = mCurrentPath;
        // The suffix is removed case-insensitively, so "Photos.ZIP" extracts into a folder named
        // "Photos".
        final File dir = new File(LibFile.addSlash(folder) + item.name.replaceAll("(?i)\\.zip$", ""));
        final OperationHandler handler = showProgress(R.string.fm_mnu_unzip);
        new Thread() {
            @Override
            public void run() {
                try (ZipInputStream in = new ZipInputStream(new FileInputStream(item.path))) {
                    ZipEntry entry;
                    // The loop ends at the last entry or at the first entry read after Stop.
                    while ((entry = in.getNextEntry()) != null && !mStopAction) {
                        File file = new File(dir, entry.getName());
                        // an entry never lands outside the folder
                        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) continue;
                        if (entry.isDirectory()) {
                            file.mkdirs();
                            continue;
                        }
                        Message.obtain(handler, 0, entry.getName()).sendToTarget();
                        // Parent folders are made here as well, since a file's folder may have no
                        // entry of its own in the archive.
                        file.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(file)) {
                            // Reading from a ZipInputStream stops at the end of the current entry,
                            // so each file gets only its own bytes.
                            LibFile.copyStream(in, out);
                        }
                    }
                } catch (Exception e) {
                    Message.obtain(handler, 2, rString(R.string.fm_err_oper)).sendToTarget();
                }
                Message.obtain(handler, 3, 0, 0, new ArrayList<>(Arrays.asList(folder))).sendToTarget();
            }
        }.start();
    }

    // every operation ends here: its message if it failed, the list reloaded, and the folders it
    // changed broadcast to the other windows
    private void finishOperation(String error, ArrayList<String> folders) {
        if (error != null) LibUtil.showMessage(mPanelDialog, error, null);
        loadFileList(mCurrentPath, 2);
        for (String folder : folders) sendLocalBroadcast("SYNC_FILE_LIST", folder);
    }

    /**
     * One is made per threaded operation; it lives on the main looper and keeps the last error
     * text reported during the operation.
     */
    private static class OperationHandler extends Handler {

        private final FloatingFileManager owner;
        private String error;

        OperationHandler(FloatingFileManager owner) {
            super(Looper.getMainLooper());
            this.owner = owner;
        }

        // 0 the item being worked on, 1 LibFile.copy's done text (the thread ends with 3 instead),
        // 2 an error text, 3 the end with the folders changed and arg1 1 after a paste
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (msg.what == 0) owner.mPanelDialog.setMessage((String) msg.obj);
            // A later error replaces an earlier one, so only the last is shown.
            if (msg.what == 2) error = (String) msg.obj;
            if (msg.what == 3) {
                // With no error the progress panel closes; otherwise it stays, and finishOperation
                // shows the error in it.
                if (error == null) owner.mPanelDialog.clear(false);
                // a paste empties the clipboard and puts every window's bar back
                if (msg.arg1 == 1) owner.clearClipboard();
                owner.finishOperation(error, (ArrayList<String>) msg.obj);
            }
        }
    }

    private String rString(int id) {
        return getResources().getString(id);
    }

    private Drawable rDrawable(int id) {
        return ContextCompat.getDrawable(mContext, id);
    }

    private int rColor(int id) {
        return ContextCompat.getColor(mContext, id);
    }

    // Listen for local broadcasts
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int id = intent.getIntExtra("com.albevel.ffm.local_broadcast_id", -1);
            if (id >= 0) {
                if (action.equals("SYNC_HIDE_WINDOW")) {
                    // There is no id check here, so every window that exists and is visible hides,
                    // whichever window sent it.
                    if (FloatingWindow.exists(mWindowId) && getVisibility() == View.VISIBLE) FloatingWindow.setVisibility(mWindowId, View.GONE);
                }
                if (action.equals("SYNC_SHOW_WINDOW")) {
                    // Likewise every existing window is shown again.
                    if (FloatingWindow.exists(mWindowId)) FloatingWindow.setVisibility(mWindowId, View.VISIBLE);
                }
                // the sender has applied its own change already
                if (action.equals("SYNC_APPLY_THEME")) {
                    if (id != mWindowId) assignUIWindow(mWindow);
                }
                if (action.equals("SYNC_APPLY_TSIZE")) {
                    // The sender has already redrawn its own rows after storing the size.
                    if (id != mWindowId) mRecyclerAdapter.notifyDataSetChanged();
                }
                if (action.equals("SYNC_FILE_LIST")) {
                    String folder = intent.getStringExtra("com.albevel.ffm.local_broadcast_data");
                    // Only other windows showing exactly that folder reload, keeping their scroll
                    // with nav 2.
                    if (id != mWindowId && mCurrentPath != null && mCurrentPath.equals(folder)) loadFileList(mCurrentPath, 2);
                }
                // There is no id check here, so the sender rebuilds its own bar too.
                if (action.equals("SYNC_BOTTOM_BAR")) prepareBottomBar();
                return;
            }
            // ActivityPerm's answer: only to the request this window made, resumed when granted (extra data set)
            if (intent.getIntExtra("activity_perm_request_code", -1) != mPermRequestCode) return;
            // Subtracting the window id gives back the base code used to pick the resumed action.
            int requestCode = mPermRequestCode - mWindowId;
            // The stored code is reset first, so the same answer is not acted on twice.
            mPermRequestCode = -1;
            String extra = intent.getStringExtra("activity_perm_extra_data");
            switch (requestCode) {
                case Global.FFM_FILEMANAGER_LIST_REQUEST_CODE:
                case Global.FFM_FILEMANAGER_USB_REQUEST_CODE:
                    // The windows are shown again whether or not permission was granted; only a
                    // grant, which sets the extra data, lists the returned path.
                    sendLocalBroadcast("SYNC_SHOW_WINDOW", null);
                    if (extra != null) loadFileList(extra, 0);
                    break;
                case Global.FFM_FILEMANAGER_PASTE_REQUEST_CODE:
                case Global.FFM_FILEMANAGER_DELETE_REQUEST_CODE:
                case Global.FFM_FILEMANAGER_FOLDER_REQUEST_CODE:
                case Global.FFM_FILEMANAGER_RENAME_REQUEST_CODE:
                case Global.FFM_FILEMANAGER_UNZIP_REQUEST_CODE:
                case Global.FFM_FILEMANAGER_ZIP_REQUEST_CODE:
                    sendLocalBroadcast("SYNC_SHOW_WINDOW", null);
                    // The operation runs again with the targets and name kept from before the
                    // request.
                    if (extra != null) runOperation(requestCode);
                    break;
                case ActivityPerm.PERMISSION_NOTIF_LST_SRV_REQUEST_CODE:
                    sendLocalBroadcast("SYNC_SHOW_WINDOW", null);
                    // With the listener permission granted, the notification is now hidden as the
                    // setting asked.
                    if (extra != null) sendNotificationFilter(NotificationListener.NOTIFICATION_TO_HIDE_ID);
                    break;
                case ActivityPerm.PERMISSION_NOTIF_POST_V2_REQUEST_CODE:
                    sendLocalBroadcast("SYNC_SHOW_WINDOW", null);
                    // Nothing more is needed once the post permission is answered; the snooze was
                    // already cancelled before asking.
                    break;
            }
        }
    };
}
