/*
 * Builds an AlertDialog whose body is a vertical stack of views created in code inside a
 * ScrollView: a subtitle, a message, an edit field, secondary text, a horizontal progress bar and
 * a container for item rows or caller views. All four constructors store the context and mode,
 * then call initialize. initialize creates every view as GONE and shows only what the mode needs.
 * The setters show the other views on first use. Rows made by setItems share one touch listener
 * that reports the row index to mListenerItem and dismisses the dialog. The rounded background is
 * picked from a theme id in shared preferences, by the same test that makeAlertDialogRounded
 * applies to any AlertDialog.
 */
package com.albevel.ffm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class CustomDialog extends AlertDialog {
    /**
     * Expected to be one of the MODE_* constants; any other value matches no case in initialize's
     * switch, so no extra view is shown and the soft input mode is left as the window had it.
     */
    private final int mMode;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_PROGRESS = 1;
    public static final int MODE_INPUT = 2;

    private final Context mContext;
    /**
     * Read only inside initialize, so the constructors must assign it before calling initialize;
     * changing it afterwards has no effect.
     */
    private boolean mDialogRounded = true;
    private boolean mTextCentered = false;

    /**
     * Resolved from the theme once in initialize and reused for the secondary view and for every
     * secondary item label.
     */
    private int mTextColorSecondary;

    private TextView mSubtitleView;
    private TextView mMessageView;
    private EditText mEditTextView;
    private TextView mSecondaryView;
    private ProgressBar mProgress;
    private LinearLayout mLayout;
    private LinearLayout mContainer;

    /**
     * One row per label from the latest setItems call; each row's tag holds its index, which the
     * touch listener passes on as the "which" argument.
     */
    private LinearLayout[] mItems;
    public DialogInterface.OnClickListener mListenerItem;

    public CustomDialog(Context context, int mode) {
        super(context);

        mContext = context;
        mMode = mode;

        initialize();
    }

    public CustomDialog(Context context, int mode, int theme) {
        super(context, theme);

        mContext = context;
        mMode = mode;

        initialize();
    }

    public CustomDialog(Context context, int mode, boolean dialogRounded) {
        super(context);

        mContext = context;
        mMode = mode;
        // Assigned before initialize because initialize reads it once to choose the window
        // background.
        mDialogRounded = dialogRounded;

        initialize();
    }

    public CustomDialog(Context context, int mode, boolean dialogRounded, boolean textCentered) {
        super(context);

        mContext = context;
        mMode = mode;
        mDialogRounded = dialogRounded;
        mTextCentered = textCentered;

        initialize();
    }

    public void initialize() {
        TypedArray a = mContext.getTheme().obtainStyledAttributes(new int[] {
                android.R.attr.textColorSecondary });
        // getColor falls back to 0 if the theme does not resolve the attribute; recycle returns
        // the array to the pool.
        mTextColorSecondary = a.getColor(0, 0);
        a.recycle();

        if(mDialogRounded) {
            // When the preference was never written, Global.Theme.defaultTheme decides the
            // background; for example themeId 1 takes the dark branch.
            int themeId = mContext.getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE).
                    getInt("FFM_theme", Global.Theme.defaultTheme);
            int backgroundRes=R.drawable.dialog_rect_round;
			// Themes 0, 2 and 4 use the light background
			if(themeId==0
				|| themeId==2
				|| themeId==4) {
				backgroundRes=R.drawable.dialog_rect_round;
			}
			else {
                backgroundRes=R.drawable.dialog_rect_round_dark;
			}

            getWindow().setBackgroundDrawableResource(backgroundRes);
        }

        // Margins are built as multiples of dip4 rather than by calling dip with the full value,
        // so truncation can make them differ: at density 1.33125 dip(4) is 5, so 6*dip4 is 30 px,
        // while dip(24) would be 31 px.
        final int dip4 = dip(4);
        final int dip10 = dip(10);

        mSubtitleView = new TextView(mContext);
        LinearLayout.LayoutParams lpSubtitle = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSubtitle.gravity = Gravity.CENTER_VERTICAL;
        mSubtitleView.setLayoutParams(lpSubtitle);
        mSubtitleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mSubtitleView.setPadding(0, 5*dip4, 0, 0);
        setTextAppearance(mSubtitleView, android.R.style.TextAppearance_Large);
        mSubtitleView.setVisibility(View.GONE);

        mMessageView = new TextView(mContext);
        LinearLayout.LayoutParams lpMessage = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpMessage.leftMargin=6*dip4;
        lpMessage.rightMargin=6*dip4;
        lpMessage.topMargin=5*dip4;
        lpMessage.bottomMargin=3*dip4;
        lpMessage.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        mMessageView.setLayoutParams(lpMessage);
        // Without this branch the message keeps the TextView's default gravity, so text is
        // centered only when textCentered was passed as true.
        if(mTextCentered) {
            mMessageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        }
        mMessageView.setPadding(dip4, dip10, dip4, dip10);
        setTextAppearance(mMessageView, android.R.style.TextAppearance_Medium);
        mMessageView.setVisibility(View.GONE);

        mEditTextView = new EditText(mContext);
        LinearLayout.LayoutParams lpInput = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpInput.leftMargin=6*dip4;
        lpInput.rightMargin=6*dip4;
        lpInput.topMargin=0;
        lpInput.bottomMargin=3*dip4;
        mEditTextView.setLayoutParams(lpInput);
        mEditTextView.setPadding(dip4, mEditTextView.getPaddingTop(), dip4, mEditTextView.getPaddingBottom());
        mEditTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mEditTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setTextAppearance(mEditTextView, android.R.style.TextAppearance_Medium);
        mEditTextView.setBackgroundResource(R.drawable.dialog_edit_text);
        mEditTextView.setVisibility(View.GONE);

        mSecondaryView = new TextView(mContext);
        LinearLayout.LayoutParams lpSecondary = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSecondary.gravity = Gravity.CENTER_VERTICAL;
        mSecondaryView.setLayoutParams(lpSecondary);
        mSecondaryView.setGravity(Gravity.BOTTOM);
        mSecondaryView.setPadding(6*dip4, 0, 0, 0);
        mSecondaryView.setTextColor(mTextColorSecondary);
        setTextAppearance(mSecondaryView, android.R.style.TextAppearance_Small);
        mSecondaryView.setVisibility(View.GONE);

        // No method here exposes mProgress, so it stays indeterminate and is visible only in
        // MODE_PROGRESS.
        mProgress = new ProgressBar(mContext, null,
                android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lpProgress = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpProgress.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        lpProgress.leftMargin=6*dip4;
        lpProgress.rightMargin=6*dip4;
        lpProgress.bottomMargin=3*dip4;
        mProgress.setLayoutParams(lpProgress);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);

        // Stays GONE until setItems or addView fills it and makes it visible.
        mContainer = new LinearLayout(mContext);
        mContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setBaselineAligned(false);
        mContainer.setVisibility(View.GONE);

        mLayout = new LinearLayout(mContext);
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setBaselineAligned(false);
        // The order of these addView calls fixes the top-to-bottom order on screen.
        mLayout.addView(mSubtitleView);
        mLayout.addView(mMessageView);
        mLayout.addView(mEditTextView);
        mLayout.addView(mSecondaryView);
        mLayout.addView(mProgress);
        mLayout.addView(mContainer);

        ScrollView sv = new ScrollView(mContext);
        // The width is fixed at 70*dip4, for example 560 px at density 2.0; a height of 0 with
        // weight 0.1 lets a LinearLayout parent size it by weight.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(70*dip4, 0, 0.1f);
        lp.topMargin=dip10;
        sv.setLayoutParams(lp);
        sv.setPadding(1, 0, 1, 0);
        sv.addView(mLayout);
        // Wrapping mLayout in the ScrollView lets a long message or list scroll instead of pushing
        // the dialog past the screen.
        setView(sv);

        switch(mMode) {
            case MODE_DEFAULT:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                break;
            case MODE_PROGRESS:
                mProgress.setVisibility(View.VISIBLE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                break;
            case MODE_INPUT:
                mEditTextView.setVisibility(View.VISIBLE);
                // Taking focus together with SOFT_INPUT_STATE_VISIBLE lets the keyboard open on
                // the edit field when the dialog appears.
                mEditTextView.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                break;
        }
    }

    /**
     * The result is truncated, so dip(1) at density 0.75 is 0 px.
     */
    public int dip(int dp) {
        // Density is read on every call; at density 2.625, dip(10) is (int)26.25, which is 26 px.
        float density = mContext.getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    public void setTextAppearance(TextView textView, int style) {
        // Only versions above M use the one-argument overload; M itself takes the overload that
        // takes a context.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            textView.setTextAppearance(style);
        }
        else {
            textView.setTextAppearance(mContext, style);
        }
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        // Applies to mLayout, so the flag has effect only while the dialog's view is attached and
        // visible.
        mLayout.setKeepScreenOn(keepScreenOn);
    }

    public TextView getMessageTextView() {
        return mMessageView;
    }

    public void setSubtitle(CharSequence message) {
        if (mSubtitleView != null) {
            // The first call switches the view from GONE to VISIBLE; later calls only replace the
            // text. A view set to INVISIBLE would stay hidden.
            if (mSubtitleView.getVisibility() == View.GONE) {
                mSubtitleView.setVisibility(View.VISIBLE);
            }
            mSubtitleView.setText(message);
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        if (mMessageView != null) {
            if (mMessageView.getVisibility() == View.GONE) {
                mMessageView.setVisibility(View.VISIBLE);
            }
            mMessageView.setText(message);
        }
    }

    public void setSecondary(CharSequence message) {
        if (mSecondaryView != null) {
            if (mSecondaryView.getVisibility() == View.GONE) {
                mSecondaryView.setVisibility(View.VISIBLE);
            }
            mSecondaryView.setText(message);
        }
    }

    public String getEditText() {
        // Returns an empty string when the field is null; otherwise it returns the current text.
        // This works in every mode, even when the field is hidden.
        return (mEditTextView == null) ? "" : mEditTextView.getText().toString();
    }

    /**
     * Outside MODE_INPUT the field stays GONE, so this only stores text that getEditText can read
     * back.
     */
    public void setEditText(CharSequence text) {
        if (mEditTextView != null) {
            mEditTextView.setText(text);
        }
    }

    public void setEditTextHint(CharSequence message) {
        if (mEditTextView != null) {
            mEditTextView.setHint(message);
        }
    }

    /**
     * Gives each item row press feedback and a click: the highlight goes on at ACTION_DOWN, is
     * cleared when the finger drags off the row, and the click fires only on a release inside the
     * row. Returning true consumes every event so the row keeps receiving MOVE and UP.
     */
    private final View.OnTouchListener itemListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(0x50B0B0B0);
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Rect rect = new Rect();
                v.getDrawingRect(rect);
                // The drawing rect is in the view's own coordinates, matching getX and getY.
                // Leaving the bounds clears the highlight, and moving back in does not restore it.
                if (!rect.contains((int) event.getX(), (int) event.getY())) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundColor(Color.TRANSPARENT);
                Rect rect = new Rect();
                v.getDrawingRect(rect);
                // A release inside reports the row's tag, so releasing on the third row calls
                // onClick with which 2; the dialog is dismissed only after the listener returns. A
                // release outside does nothing.
                if (rect.contains((int) event.getX(), (int) event.getY())) {
                    mListenerItem.onClick(CustomDialog.this, (int) v.getTag());
                    dismiss();
                }
                return true;
            }
            else {
                // Other actions, such as ACTION_CANCEL, only clear the highlight.
                v.setBackgroundColor(Color.TRANSPARENT);
                return true;
            }
        }
    };

    /**
     * Each call adds rows after whatever mContainer already holds and replaces mItems and
     * mListenerItem, so tags restart at 0 for the new rows.
     */
    public void setItems(String[] labels, String[] labelsSecondary, DialogInterface.OnClickListener listener)    {
        mItems = new LinearLayout[labels.length];
        mListenerItem = listener;

        final int dip24 = dip(24);
        final int dip10 = dip(10);

        mContainer.setVisibility(View.VISIBLE);
        mContainer.setPadding(dip24, dip10, dip24, dip10);

        for (int i = 0; i < labels.length; i++) {
            mItems[i] = new LinearLayout(mContext);
            mItems[i].setOrientation(LinearLayout.VERTICAL);
            if(mTextCentered) {
                mItems[i].setGravity(Gravity.CENTER);
            }
            mItems[i].setPadding(0, dip10, 0, dip10);
            mItems[i].setTag(i);

            TextView labelView = new TextView(mContext);
            labelView.setBackgroundColor(Color.TRANSPARENT);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            labelView.setText(labels[i]);
            mItems[i].addView(labelView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // A secondary line is added only where the array reaches index i and the entry is
            // non-null; with three labels and a one-element secondary array, only row 0 gets one.
            if(labelsSecondary!=null && labelsSecondary.length>i && labelsSecondary[i]!=null) {
                TextView secondaryLabelView = new TextView(mContext);
                secondaryLabelView.setBackgroundColor(Color.TRANSPARENT);
                secondaryLabelView.setTextColor(mTextColorSecondary);
                secondaryLabelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                secondaryLabelView.setText(labelsSecondary[i]);
                mItems[i].addView(secondaryLabelView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            mItems[i].setOnTouchListener(itemListener);
            mContainer.addView(mItems[i], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Dividers go only between rows, so n rows get n-1 dividers.
            if (i < labels.length - 1) {
                View v = new View(mContext);
                v.setBackgroundColor(0xB0B0B0B0);
                mContainer.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, dip(1));
            }
        }
    }
    
    /**
     * Uses the same container and padding as setItems, so caller views and item rows can be mixed,
     * in the order they were added.
     */
    public void addView(View view) {
		final int dip24 = dip(24);
        final int dip10 = dip(10);

        mContainer.setVisibility(View.VISIBLE);
        mContainer.setPadding(dip24, dip10, dip24, dip10);
        mContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

    /**
     * Runs the same theme test as initialize, but reads preferences through the given dialog's
     * context, so any AlertDialog can get the matching rounded background.
     */
    public static void makeAlertDialogRounded(AlertDialog dialog) {
        int themeId = dialog.getContext().getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE).
                getInt("FFM_theme", Global.Theme.defaultTheme);
        int backgroundRes=R.drawable.dialog_rect_round;
        // Themes 0, 2 and 4 use the light background
        if(themeId==0
                || themeId==2
                || themeId==4) {
            backgroundRes=R.drawable.dialog_rect_round;
        }
        else {
            backgroundRes=R.drawable.dialog_rect_round_dark;
        }

        dialog.getWindow().setBackgroundDrawableResource(backgroundRes);
    }
}
