/*
 * Shows a text file in a floating window and lets the user edit, search, zoom, wrap and save it. A
 * caller window passes a path through onReceiveData, and open picks the access mode. OpenTask then
 * reads the file in the background, fills the box and decides whether saving is allowed. Saves go
 * through a DocumentFile stream when the mode is 20, and through shell helpers for any other mode.
 * Permission prompts hide the window by local broadcast, and the permission reply comes back
 * through the same receiver to retry the save. close refuses while edits are unsaved, and
 * otherwise reports to the caller whether the file changed.
 */
package com.albevel.ffm;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class FloatingPlainText extends LinearLayout {
    private static final String FPT_OPT_TXTSIZE = "FPT_txtsize";
    private static final String FPT_OPT_WORDWRP = "FPT_wordwrp";
    /**
     * Read limit checked against the file length with <=, so a file of exactly 1024000 bytes (1000
     * × 1024) still opens and one byte more gives the size error.
     */
    private static final int MAX_FILESIZE_BYTES = 1024000;
    private final Context mContext;
    private final SharedPreferences mPrefs;
    private PanelDialog mPanelDialog;
    private PanelSlide mPanelSlide;
    private int mDpTextSize;
    private boolean mWrap;
    /**
     * Both the text and the target are lowercased with the default locale before matching while
     * this is true.
     */
    private boolean mIgnoreCase = true;
    /**
     * Mode 20 sends reads and writes through DocumentFile. Any other value, including the 10 used
     * when no storage root is found, uses File and the shell helpers.
     */
    private int mFileMode;
    /**
     * The open task sets this. While it is false, saveFile refuses to write, so a failed,
     * oversized or binary read, or one still running, is never written back.
     */
    private boolean mCanSave = false;
    /**
     * Sent to the caller as "RESULT" when the window closes, so the caller can tell whether the
     * file on disk was touched.
     */
    private boolean mFileChanged = false;
    /**
     * Set by the text watcher or when a new file is opened, and cleared after a successful save.
     * While it is set, close() shows the save prompt instead of closing.
     */
    private boolean mTextChanged = false;
    /**
     * Makes saveFile create the target before writing it.
     */
    private boolean mNewFile = false;
    private String mFilePath;
    /**
     * Last search string. It stays null until the search box is first shown, and search() does
     * nothing while it is null.
     */
    private String mTarget;
    /**
     * Id of the last bar button acted on, or -1 after actionClear. A second tap on search uses it
     * to close the panel.
     */
    private int mBarBtnId = -1;
    public int mWindowId;
    public int mCallerId;
    public StandOutUIWindow mWindow;
    private EditText mBox;
    private ProgressBar mProgress;
    private ImageView mBarBtn0;
    private ImageView mBarBtn1;
    private ImageView mBarBtn2;
    private ImageView mBarBtn3;
    private ImageView mBarBtn4;

    /**
     * The view inflates its layout into itself and joins the frame before initialize runs.
     * mContext and mPrefs are set first because initialize reads the preferences.
     */
    public FloatingPlainText(final Context context, final FrameLayout frame, final int id) {
        super(context);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.floating_plaintext, this, true);
        frame.addView(this);
        mContext = context;
        mWindowId = id;
        mPrefs = context.getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE);
        initialize(context);
    }

    public void initialize(final Context context) {
        mPanelDialog = findViewById(R.id.panelDialog);
        mPanelSlide = findViewById(R.id.panelSlide);
        mPanelSlide.changeAnimationDirection(1);
        initializeBar();
        mProgress = findViewById(R.id.progressBar);
        final boolean rootEnabled = mPrefs.getBoolean("FFM_root", false);
        // The stored root preference is handed to LibFile.shOpen before any shell read or write
        // done by this class.
        LibFile.shOpen(rootEnabled);
        // Defaults are text size 14 and wrapping on when nothing is stored yet.
        mDpTextSize = mPrefs.getInt(FPT_OPT_TXTSIZE, 14);
        mWrap = mPrefs.getBoolean(FPT_OPT_WORDWRP, true);
        mBox = findViewById(R.id.box);
        mBox.setTextSize(mDpTextSize);
        // Wrapping is the inverse of horizontal scrolling, so the box scrolls sideways only when
        // wrap is off.
        mBox.setHorizontallyScrolling(!mWrap);
        mBox.setFocusable(true);
        mBox.setFocusableInTouchMode(true);
        mBox.requestFocus();
        // Focus is requested first and the keyboard hidden afterwards, so the box can take input
        // without the keyboard popping up on open.
        LibUtil.hideKeyboard(context, mBox);
        setTitle(rString(R.string.pt_title));
        IntentFilter filter = new IntentFilter();
        filter.addAction("SYNC_HIDE_WINDOW");
        filter.addAction("SYNC_SHOW_WINDOW");
        filter.addAction("SYNC_APPLY_THEME");
        filter.addAction("PERM_WRITE_STORAGE");
        filter.addAction("PERM_MANAG_STORAGE");
        filter.addAction("PERM_SAF_SELECTION");
        // Registered once per window and unregistered only in close() when it returns true.
        LocalBroadcastManager.getInstance(context).registerReceiver(localBroadcastReceiver, filter);
    }

    /**
     * Also used for the theme sync broadcast: it rereads the stored theme, applies it to the
     * window and copies the theme colours into the box.
     */
    public void assignUIWindow(StandOutUIWindow window) {
        mWindow = window;
        int current = mPrefs.getInt("FFM_theme", Global.Theme.defaultTheme);
        Global.applyTheme(mContext, window, current);
        mBox.setTextColor(Global.Theme.textColor);
        mBox.setBackgroundColor(Global.Theme.bgColor);
    }

    /**
     * Only the plain-text request code is handled. mCallerId is kept so close() can send the
     * result back, and a bundle without "PATH" opens nothing.
     */
    public void onReceiveData(int callerId, int requestCode, Bundle data) {
        switch (requestCode) {
            case Global.FFM_PLAINTEXT_WINDOW_REQUEST_CODE:
                mCallerId = callerId;
                String filePath = data.getString("PATH");
                if (filePath != null) open(filePath, data.getBoolean("NEWFILE"));
                break;
        }
    }

    /**
     * Intents with a non-negative local_broadcast_id are window sync messages from
     * sendLocalBroadcast. Intents without one are permission replies keyed by a request code.
     */
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int localBroadcastId = intent.getIntExtra("com.albevel.ffm.local_broadcast_id", -1);
            if (localBroadcastId >= 0) {
                String action = intent.getAction();
                // Hides this window only while it is visible.
                if (action.equals("SYNC_HIDE_WINDOW")) {
                    if (FloatingWindow.exists(mWindowId) && getVisibility() == VISIBLE) FloatingWindow.setVisibility(mWindowId, GONE);
                }
                if (action.equals("SYNC_SHOW_WINDOW")) {
                    if (FloatingWindow.exists(mWindowId)) FloatingWindow.setVisibility(mWindowId, VISIBLE);
                }
                if (action.equals("SYNC_APPLY_THEME")) {
                    // The window that sent the theme change skips it.
                    if (localBroadcastId != mWindowId) assignUIWindow(mWindow);
                }
            } else {
                int requestCode = intent.getIntExtra("activity_perm_request_code", -1);
                if (requestCode >= 0) {
                    Bundle data = intent.getExtras();
                    // The request code was offset by mWindowId in saveFile, so only the window
                    // that asked reacts. It shows the windows again and retries the save only when
                    // extra data came back.
                    if (requestCode == Global.FFM_PLAINTEXT_SAVE_REQUEST_CODE + mWindowId) {
                        sendLocalBroadcast("SYNC_SHOW_WINDOW", null);
                        if (data.getString("activity_perm_extra_data") != null) saveFile();
                    }
                }
            }
        }
    };

    /**
     * Every message carries mWindowId, which the receiver compares against to skip messages from
     * its own window.
     */
    public void sendLocalBroadcast(final String action, final String function) {
        Intent intent = new Intent(action);
        intent.putExtra("com.albevel.ffm.local_broadcast_id", mWindowId);
        intent.putExtra("com.albevel.ffm.local_broadcast_data", function);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public String getTitle() {
        if (mWindow != null) return ((TextView) mWindow.findViewById(R.id.title)).getText().toString();
        return "";
    }

    private void setTitle(final String title) {
        // Only the file name part of the path is shown in the window title.
        if (mWindow != null) ((TextView) mWindow.findViewById(R.id.title)).setText(LibFile.nameOnly(title));
    }

    public String getCurrentPath() {
        return mFilePath;
    }

    /**
     * Any exception from the mount lookup, the mode lookup or starting the read shows the open
     * error, leaving the box as it was.
     */
    public void open(final String path, final boolean isNewFile) {
        mFilePath = path;
        mNewFile = isNewFile;
        try {
            String mount = LibFile.getStorageRootDir(mContext, mFilePath);
            // Index 1 of the returned access-mode array becomes mFileMode.
            mFileMode = mount == null? 10 : LibFile.getFileAccessMode(mount)[1];
            setTitle(LibFile.nameOnly(mFilePath));
            openFile();
        } catch (Exception e) {
            Toast.makeText(mContext, rString(R.string.pt_err_open), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false while edits are unsaved and shows the prompt instead. Both prompt buttons
     * clear mTextChanged before closing the window, so the repeated close call then succeeds.
     */
    public boolean close() {
        if (mTextChanged) {
            showConfirm();
            return false;
        }
        LibUtil.hideKeyboard(mContext, mBox);
        if (FloatingWindow.exists(mCallerId)) {
            Bundle result = new Bundle();
            result.putBoolean("RESULT", mFileChanged);
            FloatingWindow.open(mContext, mCallerId, Global.FFM_PLAINTEXT_RESULT_REQUEST_CODE, result, mWindowId);
        }
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(localBroadcastReceiver);
        return true;
    }

    /**
     * Buttons 0 to 4 are zoom in, zoom out, wrap, search and save, and all share one touch
     * listener that tells them apart by view id.
     */
    public void initializeBar() {
        mBarBtn0 = findViewById(R.id.bar_btn0);
        mBarBtn0.setImageResource(R.drawable.ic_btn_zoomin);
        mBarBtn0.setOnTouchListener(btn_OnTouchListener);
        mBarBtn1 = findViewById(R.id.bar_btn1);
        mBarBtn1.setImageResource(R.drawable.ic_btn_zoomout);
        mBarBtn1.setOnTouchListener(btn_OnTouchListener);
        mBarBtn2 = findViewById(R.id.bar_btn2);
        mBarBtn2.setImageResource(R.drawable.ic_btn_wrap);
        mBarBtn2.setOnTouchListener(btn_OnTouchListener);
        mBarBtn3 = findViewById(R.id.bar_btn3);
        mBarBtn3.setImageResource(R.drawable.ic_btn_search);
        mBarBtn3.setOnTouchListener(btn_OnTouchListener);
        mBarBtn4 = findViewById(R.id.bar_btn4);
        mBarBtn4.setImageResource(R.drawable.ic_btn_save);
        mBarBtn4.setOnTouchListener(btn_OnTouchListener);
    }

    /**
     * Highlights on press and drops the highlight when the finger leaves. It acts on release only
     * inside the view, because getDrawingRect gives view-local bounds that match event.getX/getY.
     * Cancel and any other action just clear the highlight.
     */
    private final OnTouchListener btn_OnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundColor(0xff00a0d0);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                if (!rect.contains((int)event.getX(), (int)event.getY())) view.setBackgroundColor(Color.TRANSPARENT);
                view.invalidate();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setBackgroundColor(Color.TRANSPARENT);
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                if (rect.contains((int)event.getX(), (int)event.getY())) {
                    int id = view.getId();
                    if (id == mBarBtn0.getId()) actionZoomIn();
                    if (id == mBarBtn1.getId()) actionZoomOut();
                    if (id == mBarBtn2.getId()) actionWordWrap();
                    if (id == mBarBtn3.getId()) {
                        // Tapping search again right after opening it closes the panel and resets
                        // mBarBtnId to -1, so a third tap opens it again.
                        if (id == mBarBtnId) {
                            actionClear();
                            view.invalidate();
                            return true;
                        }
                        actionSearch();
                    }
                    if (id == mBarBtn4.getId()) actionSave();
                    mBarBtnId = id;
                }
                view.invalidate();
                return true;
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.invalidate();
                return true;
            }
        }
    };

    /**
     * Every bar action calls this first, so the search panel closes whenever another button is
     * used.
     */
    private void actionClear() {
        mBarBtnId = -1;
        mPanelSlide.clear(false);
    }

    /**
     * Each step changes the size by one unit, down to 1, and saves it synchronously with commit().
     */
    private void actionZoomIn() {
        actionClear();
        mDpTextSize ++;
        mBox.setTextSize(mDpTextSize);
        mPrefs.edit().putInt(FPT_OPT_TXTSIZE, mDpTextSize).commit();
    }

    private void actionZoomOut() {
        actionClear();
        // Never goes below 1. From 2 a tap gives 1, and at 1 it stays 1 but is still applied and
        // saved.
        if (mDpTextSize > 1) mDpTextSize --;
        mBox.setTextSize(mDpTextSize);
        mPrefs.edit().putInt(FPT_OPT_TXTSIZE, mDpTextSize).commit();
    }

    private void actionWordWrap() {
        actionClear();
        mWrap = !mWrap;
        mBox.setHorizontallyScrolling(!mWrap);
        mPrefs.edit().putBoolean(FPT_OPT_WORDWRP, mWrap).commit();
    }

    private void actionSearch() {
        actionClear();
        showSearchbox();
    }

    private void actionSave() {
        actionClear();
        saveFile();
    }

    /**
     * Scans at most the first 512 characters and counts control characters that are not
     * whitespace, so tabs, newlines and carriage returns do not count. Five such characters mean
     * binary. For example, five NULs at positions 600 and later are ignored, and empty text
     * returns false.
     */
    private boolean testBin(String text) {
        int binChars = 0;
        for (int i = 0; i < 512; i ++) {
            if (i < text.length()) {
                char c = text.charAt(i);
                if (!Character.isWhitespace(c) && Character.isISOControl(c)) binChars ++;
                if (binChars >= 5) return true;
            } else break;
        }
        return false;
    }

    /**
     * A new file starts as changed with an empty box, so closing it without saving still prompts.
     */
    private void openFile() {
        if (mNewFile) {
            mTextChanged = true;
            mBox.setText("");
        }
        OpenTask task = new OpenTask(this);
        try {
            task.execute();
        } catch (Exception e) {}
    }

    /**
     * Checks run in order: a readable text load, a non-null path, storage permission, then SAF
     * permission for mode 20. Each failed permission check hides the window and returns false, and
     * the save is retried later from the broadcast receiver. Returns true only when the bytes were
     * written.
     */
    private boolean saveFile() {
        if (!mCanSave) {
            Toast.makeText(mContext, rString(R.string.pt_err_save), Toast.LENGTH_LONG).show();
            return false;
        }
        if (mFilePath == null) return false;
        // Base request code plus mWindowId, the same value the receiver matches against.
        if (!LibFile.checkStoragePermissions(mContext, mFilePath, Global.FFM_PLAINTEXT_SAVE_REQUEST_CODE + mWindowId)) {
            sendLocalBroadcast("SYNC_HIDE_WINDOW", null);
            return false;
        }
        boolean result = false;
        String text = mBox.getText().toString();
        if (mFileMode == 20) {
            DocumentFile df;
            if (!ActivityPerm.checkSAFPermission(mContext, mFilePath)) {
                sendLocalBroadcast("SYNC_HIDE_WINDOW", null);
                ActivityPerm.requestSAFPermission(mContext, Global.FFM_PLAINTEXT_SAVE_REQUEST_CODE + mWindowId, mFilePath);
                return false;
            }
            Uri uri = LibFile.findTreeUriFromFilePath(mContext, mFilePath);
            // For a new file the document is created under the tree URI, and mFileChanged records
            // whether that worked. An existing file is only looked up.
            if (mNewFile) {
                String mount = LibFile.getStorageRootDir(mContext, mFilePath);
                df = LibFile.getDocumentFile(mContext, uri, mount, mFilePath, false);
                mFileChanged = (df != null);
            } else df = LibFile.findDocumentFile(mContext, uri, mFilePath);
            try (OutputStream out = mContext.getContentResolver().openOutputStream(df.getUri())) {
                // String.getBytes() without an argument encodes with the platform default charset.
                out.write(text.getBytes());
                out.flush();
                result = true;
            } catch (Exception e) {}
        } else {
            // The directory is remounted read-write only around the write and restored right
            // after, whether the write worked or not.
            LibFile.shRemountDirFS(LibFile.pathOnly(mFilePath), "rw");
            if (mNewFile) {
                // Escape the characters that keep a special meaning inside double quotes in sh
                String quotedPath = mFilePath.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
                // For example, a path containing a"b becomes a\"b inside the quotes. mFileChanged
                // is set unless the shell returns LibFile.ERR.
                mFileChanged = !LibFile.shExec(LibFile.bb + "cat \"\" > \"" + quotedPath + "\"").equals(LibFile.ERR);
            }
            result = LibFile.shWriteToFile(mFilePath, text, false);
            LibFile.shRestoreDirFS();
        }
        // Success also marks the file as changed for the caller and clears the unsaved flag.
        // Failure keeps the edits and shows the save error.
        if (result) {
            mFileChanged = true;
            mTextChanged = false;
        } else Toast.makeText(mContext, rString(R.string.pt_err_save), Toast.LENGTH_LONG).show();
        return result;
    }

    /**
     * A null target does nothing. An empty target collapses the selection to its start.
     */
    private void search() {
        if (mTarget != null) {
            if (mTarget.length() > 0) {
                String text = mBox.getText().toString();
                String find = mTarget;
                if (mIgnoreCase) {
                    text = text.toLowerCase(Locale.getDefault());
                    find = find.toLowerCase(Locale.getDefault());
                }
                // The search starts one char past a selected match, so repeated "next" moves
                // forward. If nothing is found from there, it wraps to the start of the text.
                int index = text.indexOf(find, mBox.getSelectionStart() + (mBox.hasSelection() ? 1 : 0));
                // With text "abcabc" and a selection of 0–3, the search starts at 1 and finds 3.
                // With a selection of 3–6 it starts at 4, finds nothing and wraps back to 0.
                if (index < 0) index = text.indexOf(find);
                if (index >= 0) mBox.setSelection(index, index + find.length());
            } else {
                int cur = mBox.getSelectionStart();
                mBox.setSelection(cur, cur);
            }
        }
    }

    /**
     * The panel opens with the last target. "Next" reads the field, searches, returns focus to the
     * text and hides the keyboard. "Cancel" closes the panel.
     */
    private void showSearchbox() {
        if (mTarget == null) mTarget = "";
        mPanelSlide.setEditTextContent(mTarget);
        mPanelSlide.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.next), new OnClickListener() {
            @Override
            public void onClick(View v) {
                mTarget = mPanelSlide.getEditTextContent();
                search();
                mBox.requestFocus();
                LibUtil.hideKeyboard(mContext, mPanelSlide.getEditTextView());
            }
        });
        mPanelSlide.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClear();
            }
        });
        mPanelSlide.show();
    }

    /**
     * "Yes" closes the window only when saveFile succeeds, so a failed save keeps the window and
     * its text. "No" discards the edits and closes.
     */
    private void showConfirm() {
        mPanelDialog.clear(true);
        mPanelDialog.setIcon(R.drawable.ic_menu_save);
        mPanelDialog.setTitle(rString(R.string.pt_opt_save));
        mPanelDialog.setMessage(rString(R.string.pt_msg_save));
        mPanelDialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.yes), new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = saveFile();
                LibUtil.hideKeyboard(mContext, mBox);
                mPanelDialog.clear(false);
                if (success) {
                    mTextChanged = false;
                    FloatingWindow.close(mContext, mWindowId);
                }
            }
        });
        mPanelDialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.no), new OnClickListener() {
            @Override
            public void onClick(View v) {
                LibUtil.hideKeyboard(mContext, mBox);
                mPanelDialog.clear(false);
                mTextChanged = false;
                FloatingWindow.close(mContext, mWindowId);
            }
        });
        mPanelDialog.show(PanelDialog.MODE_DEFAULT);
    }

    private String rString(final int id) {
        return getResources().getString(id);
    }

    private int rColor(final int id) {
        return ContextCompat.getColor(mContext, id);
    }

    /**
     * Holds its window weakly, and each callback returns early once the window is gone. The read
     * runs off the UI thread, the text reaches the box in onProgressUpdate, and onPostExecute
     * hides the progress bar and reports errors.
     */
    private static class OpenTask extends AsyncTask<String, String, Integer> {
        private final WeakReference<FloatingPlainText> ref;

        OpenTask(FloatingPlainText outer) {
            ref = new WeakReference<>(outer);
        }

        @Override
        protected void onPreExecute() {
            FloatingPlainText outer = ref.get();
            if (outer == null) return;
            outer.mProgress.setVisibility(VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Result codes are 0 for success, 1 for a failed open and 2 for a file over the size
            // limit. onPostExecute declares the same values and has to match.
            final int ERR_OPENFAIL = 1;
            final int ERR_BIGFILE = 2;
            FloatingPlainText outer = ref.get();
            if (outer == null) return ERR_OPENFAIL;
            if (outer.mFilePath == null) {
                outer.mCanSave = false;
                return ERR_OPENFAIL;
            }
            int errCode = 0;
            String text = "";
            if (outer.mFileMode == 20) {
                DocumentFile df = LibFile.getDocumentFile(outer.mContext, outer.mFilePath, false);
                if (df != null) {
                    if (df.length() <= MAX_FILESIZE_BYTES) {
                        String content = LibFile.safReadTextFromFile(outer.mContext, df.getUri());
                        if (content != null) text = content;
                        else errCode = ERR_OPENFAIL;
                    } else errCode = ERR_BIGFILE;
                } else errCode = ERR_OPENFAIL;
            } else {
                File f = new File(outer.mFilePath);
                // A missing file is created empty, so its text stays "" and saving is allowed.
                if (!f.exists()) {
                    try {f.createNewFile();} catch (Exception e) {errCode = ERR_OPENFAIL;}
                } else if (f.length() <= MAX_FILESIZE_BYTES) {
                    String content = LibFile.shReadFromFile(outer.mFilePath);
                    // LibFile.ERR is the shell read's failure value, not file content.
                    if (!content.equals(LibFile.ERR)) text = content;
                    else errCode = ERR_OPENFAIL;
                } else errCode = ERR_BIGFILE;
            }
            // Saving is only allowed for a successfully read text file
            outer.mCanSave = errCode == 0 && !outer.testBin(text);
            // The text is published even after an error. It is then still "", so the box is
            // emptied.
            publishProgress(text);
            return errCode;
        }

        @Override
        protected void onProgressUpdate(final String... strings) {
            FloatingPlainText outer = ref.get();
            if (outer == null) return;
            // The text is set before the watcher is attached, so loading a file does not count as
            // an edit.
            outer.mBox.setText(strings[0]);
            outer.mBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(final CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(final CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(final Editable s) {
                    outer.mTextChanged = true;
                }
            });
        }

        @Override
        protected void onPostExecute(Integer result) {
            FloatingPlainText outer = ref.get();
            if (outer == null) return;
            outer.mProgress.setVisibility(GONE);
            final int ERR_OPENFAIL = 1;
            final int ERR_BIGFILE = 2;
            // Codes 1 and 2 each show their own message, and 0 shows nothing.
            if (result != 0) {
                if (result == ERR_OPENFAIL)
                    Toast.makeText(outer.mContext, outer.rString(R.string.pt_err_open), Toast.LENGTH_LONG).show();
                else if (result == ERR_BIGFILE)
                    Toast.makeText(outer.mContext, outer.rString(R.string.pt_err_size), Toast.LENGTH_LONG).show();
            }
        }
    }

}
