/*
 * A dialog-style panel that lives inside an existing layout instead of a window. It inflates a
 * fixed layout into itself, and callers then fill in optional parts: icon, title, subtitle,
 * message, secondary text, edit text, up to two buttons, custom content or a list of rows. Each
 * part becomes visible when it is set. show(mode) chooses between the progress and input views,
 * handles the soft keyboard and fades the panel in. clear hides it again, and remove empties and
 * hides the content views so the panel can be reused. Buttons and rows share one touch listener
 * that sends each release to a stored listener.
 */
package com.albevel.ffm;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class PanelDialog extends LinearLayout {
    private final Context mContext;

    /**
     * Mode values for show(). Any other value leaves the progress view and the edit text as they
     * were, but the panel still fades in.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_PROGRESS = 1;
    public static final int MODE_INPUT = 2;

    private View mView;
    private View mDivBtn;
    private TextView mSepBtn;
    private LinearLayout mContainer;

    private ImageView mIconView;
    private Drawable mIcon;

    private TextView mTitleView;
    private CharSequence mTitle;

    private TextView mSubtitleView;
    private CharSequence mSubtitle;

    private TextView mMessageView;
    private CharSequence mMessage;

    private TextView mSecondaryView;
    private CharSequence mSecondary;

    private EditText mEditTextView;
    private CharSequence mEditTextContent;

    private TextView mButtonNegative;
    private TextView mButtonPositive;
    /**
     * These are public and set by setButton. They are read when a touch ends, not when the button
     * is configured.
     */
    public OnClickListener mBtn1ClickListener;
    public OnClickListener mBtn2ClickListener;

    /**
     * Holds the rows from the latest setItems call. Each row's tag is its index.
     */
    private LinearLayout[] mItems;
    public OnClickListener mItemClickListener;

    /**
     * Every branch returns true, so the touched view takes the whole gesture and this listener
     * alone decides whether a click happens.
     */
    private final View.OnTouchListener itemTouchListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A translucent grey highlight stays on from press until release, cancel or a move
                // outside.
                view.setBackgroundColor(0x50B0B0B0);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // getDrawingRect gives the view's own bounds in local coordinates, the same space
                // as event.getX/getY.
                Rect r = new Rect();
                view.getDrawingRect(r);
                // Leaving the bounds only removes the highlight. A release back inside the bounds
                // still counts as a click.
                if (!r.contains((int)event.getX(), (int)event.getY())) view.setBackgroundColor(Color.TRANSPARENT);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setBackgroundColor(Color.TRANSPARENT);

                Rect r = new Rect();
                view.getDrawingRect(r);
                if (r.contains((int)event.getX(), (int)event.getY())) {
                    // Buttons are matched by identity. Any other view, meaning the item rows, goes
                    // to the item listener, which can read the row index from view.getTag().
                    if (view.equals(mButtonNegative))
                        mBtn1ClickListener.onClick(view);
                    else if (view.equals(mButtonPositive))
                        mBtn2ClickListener.onClick(view);
                    else {
                        mItemClickListener.onClick(view);
                    }
                }
                return true;
            } else {
                // Other actions, such as ACTION_CANCEL, just drop the highlight without a click.
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            return true;
        }
    };

    /**
     * Every constructor stores the context and inflates the layout at once, so the setters can be
     * used straight after construction.
     */
    public PanelDialog(Context context)
    {
        super(context);
        mContext = context;
        initialize();
    }

    public PanelDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initialize();
    }

    public PanelDialog(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
        initialize();
    }

    private void initialize()
    {
        // With this as the root, the inflated views are added as children, and inflate returns
        // this root. So mView and this refer to the same view, and findViewById on either one
        // finds the same children.
        mView = inflate(getContext(), R.layout.panel_dialog_layout, this);
        mIconView = mView.findViewById(R.id.icon);
        mTitleView = mView.findViewById(R.id.title);
        mTitleView = mView.findViewById(R.id.title);
        mSubtitleView = mView.findViewById(R.id.subtitle);
        mMessageView = mView.findViewById(R.id.message);
        mSecondaryView = mView.findViewById(R.id.secondary);
        mEditTextView = mView.findViewById(R.id.edit_text);

        mButtonNegative = mView.findViewById(R.id.button_negative);
        mButtonPositive = mView.findViewById(R.id.button_positive);
        mDivBtn = findViewById(R.id.divider_btn);
        mSepBtn = findViewById(R.id.separator_btn);

        mContainer = mView.findViewById(R.id.layout_container);
    }

    public void show(int mode)
    {
        // Progress and edit text are switched together in each mode, so at most one of them is
        // shown by this call.
        switch (mode) {
            case MODE_DEFAULT:
                mView.findViewById(R.id.progress).setVisibility(GONE);
                mEditTextView.setVisibility(GONE);

                // Hiding the keyboard here stops a keyboard left over from an earlier input panel
                // from covering a non-input one.
                LibUtil.hideKeyboard(mContext, mView);
                break;

            case MODE_PROGRESS:
                mView.findViewById(R.id.progress).setVisibility(VISIBLE);
                mEditTextView.setVisibility(GONE);

                LibUtil.hideKeyboard(mContext, mView);
                break;

            case MODE_INPUT:
                mView.findViewById(R.id.progress).setVisibility(GONE);
                mEditTextView.setVisibility(VISIBLE);
                
                // Focus comes first because the soft keyboard is shown for the focused view.
                mEditTextView.requestFocus();
                LibUtil.showKeyboard(mContext, mEditTextView);
                break;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                startAnimation(animFadeIn());
            }
        };
        runnable.run();
        // Scrolling back to the top means a reused panel does not open at the previous scroll
        // position.
        mView.findViewById(R.id.scroll_panel).scrollTo(0, 0);
        // The background is read from the theme on every show, so theme changes take effect the
        // next time the panel opens.
        mView.findViewById(R.id.layout_panel).setBackgroundColor(Global.Theme.bgColor);
        setVisibility(VISIBLE);
    }

    /**
     * Resets the content views to empty and GONE, so each set call afterwards starts from a blank
     * panel. The progress view is left untouched.
     */
    private void remove()
    {
        mIconView.setImageDrawable(null);
        mIconView.setVisibility(GONE);

        mTitleView.setText("");
        mTitleView.setVisibility(GONE);

        mSubtitleView.setText("");
        mSubtitleView.setVisibility(GONE);

        mMessageView.setText("");
        mMessageView.setVisibility(GONE);

        mSecondaryView.setText("");
        mSecondaryView.setVisibility(GONE);

        mEditTextView.setText("");
        mEditTextView.setVisibility(GONE);

        // Detaching the touch listeners means hidden buttons no longer report touches. The stored
        // click listeners are kept until they are replaced.
        mButtonNegative.setOnTouchListener(null);
        mButtonNegative.setVisibility(GONE);

        mButtonPositive.setOnTouchListener(null);
        mButtonPositive.setVisibility(GONE);

        mDivBtn.setVisibility(GONE);
        mSepBtn.setVisibility(GONE);

        // Removes both the item rows and any custom content, because setItems and addContentView
        // only ever append.
        mContainer.removeAllViews();
        mContainer.setVisibility(GONE);

        setVisibility(GONE);
    }

    public void clear(boolean immediately)
    {
        // The keyboard check comes before the fade-out, so the keyboard goes away at once rather
        // than after the animation.
        if (mEditTextView.getVisibility() == VISIBLE)
            LibUtil.hideKeyboard(mContext, mEditTextView);

        if (immediately) {
            remove();
        } else {
            // remove runs only when the fade ends, so the content stays visible while it fades
            // out.
            final Animation anim = animFadeOut();
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    remove();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            Runnable runnable = new Runnable() {
                public void run() {
                    startAnimation(anim);
                }
            };
            runnable.run();
        }
    }

    /**
     * Views are appended after whatever the container already holds, including item rows.
     */
    public void addContentView(View view)
    {
        mContainer.setVisibility(VISIBLE);
        mContainer.addView(view);
    }

    public ImageView getIconImageView()
    {
        return mIconView;
    }

    public void setIcon(int resId)
    {
        // ContextCompat resolves the drawable with the context's theme.
        mIcon = rDrawable(resId);

        // The setters only ever make a view visible. Only remove hides it again.
        if (mIconView.getVisibility() == GONE)
            mIconView.setVisibility(VISIBLE);

        mIconView.setImageDrawable(mIcon);
    }

    public void setTitle(int resId)
    {
        mTitle = rString(resId);

        if (mTitleView.getVisibility() == GONE)
            mTitleView.setVisibility(VISIBLE);
        // Text color is reapplied from the theme on every call, just like the background in show.
        mTitleView.setTextColor(Global.Theme.textColorSecondary);
        mTitleView.setText(mTitle);
    }

    public void setTitle(CharSequence title)
    {
        mTitle = title;

        if (mTitleView.getVisibility() == GONE)
            mTitleView.setVisibility(VISIBLE);
        mTitleView.setTextColor(Global.Theme.textColorSecondary);
        mTitleView.setText(mTitle);
    }

    public void setSubtitle(CharSequence subtitle)
    {
        mSubtitle = subtitle;

        if (mSubtitleView.getVisibility() == GONE)
            mSubtitleView.setVisibility(VISIBLE);
        // The subtitle uses the primary text color. The title, message and secondary text use the
        // secondary color.
        mSubtitleView.setTextColor(Global.Theme.textColor);
        mSubtitleView.setText(mSubtitle);
    }

    public TextView getMessageTextView()
    {
        return mMessageView;
    }

    public void setMessage(CharSequence message)
    {
        mMessage = message;

        if (mMessageView.getVisibility() == GONE)
            mMessageView.setVisibility(VISIBLE);
        mMessageView.setTextColor(Global.Theme.textColorSecondary);
        mMessageView.setText(mMessage);
    }

    public void setSecondary(CharSequence text)
    {
        mSecondary = text;

        if (mSecondaryView.getVisibility() == GONE)
            mSecondaryView.setVisibility(VISIBLE);
        mSecondaryView.setTextColor(Global.Theme.textColorSecondary);
        mSecondaryView.setText(mSecondary);
    }

    public EditText getEditTextView()
    {
        return mEditTextView;
    }

    /**
     * Reads the live field, not mEditTextContent, so it returns what the user typed after
     * setEditTextContent.
     */
    public String getEditTextContent()
    {
        return mEditTextView.getText().toString();
    }

    public void setEditTextContent(CharSequence content)
    {
        mEditTextContent = content;

        if (mEditTextView.getVisibility() == GONE)
            mEditTextView.setVisibility(VISIBLE);
        mEditTextView.setTextColor(Global.Theme.textColor);
        mEditTextView.setText(mEditTextContent);
        // Focusing here does not open the keyboard. show(MODE_INPUT) does that.
        mEditTextView.requestFocus();
    }

    public void setButton(int whichButton, CharSequence text, final OnClickListener listener)
    {
        // Only BUTTON_NEGATIVE picks the negative button. Every other value, BUTTON_NEUTRAL
        // included, sets up the positive one.
        if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            mBtn1ClickListener = listener;

            mButtonNegative.setVisibility(VISIBLE);
            mButtonNegative.setTextColor(Global.Theme.textColorSecondary);
            mButtonNegative.setText(text);
            mButtonNegative.setOnTouchListener(itemTouchListener);
        } else {
            mBtn2ClickListener = listener;

            mButtonPositive.setVisibility(VISIBLE);
            mButtonPositive.setTextColor(Global.Theme.textColorSecondary);
            mButtonPositive.setText(text);
            mButtonPositive.setOnTouchListener(itemTouchListener);
        }

        // The divider above the button row appears as soon as any button is set.
        mDivBtn.setVisibility(VISIBLE);
        // The separator only belongs between two shown buttons
        if (mButtonNegative.getVisibility() == VISIBLE && mButtonPositive.getVisibility() == VISIBLE)
            mSepBtn.setVisibility(VISIBLE);
    }

    /**
     * labels decides the row count. labelsSecondary is optional and may be shorter or hold nulls,
     * in which case that row has no second line. Rows are appended to whatever the container
     * already holds. Example: 3 items give 3 rows and 2 dividers, 5 children in all. The container
     * gets 24dp side padding, 10dp top padding and none at the bottom.
     */
    public void setItems(String[] labels, String[] labelsSecondary, final OnClickListener listener)
    {
        // The array and the listener are replaced, but rows from earlier calls stay in the
        // container. Because the touch listener reads mItemClickListener at release time, those
        // older rows also report to the new listener.
        mItems = new LinearLayout[labels.length];
        mItemClickListener = listener;

        // Converts dp to pixels for this device. For example, 24 dp becomes 72 px at a density of
        // 3.
        int sidePadding = LibUtil.dipToPix(mContext, 24);
        int padding = LibUtil.dipToPix(mContext, 10);
        mContainer.setVisibility(VISIBLE);
        mContainer.setPadding(sidePadding, padding, sidePadding, 0);

        for (int i = 0 ; i < labels.length ; i++)
        {
            mItems[i] = new LinearLayout(mContext);
            mItems[i].setOrientation(LinearLayout.VERTICAL);
            mItems[i].setGravity(Gravity.CENTER);
            mItems[i].setPadding(0, padding, 0, padding);
            // The tag is an Integer index into labels, which lets the shared item listener tell
            // the rows apart.
            mItems[i].setTag(i);

            TextView text1 = new TextView(mContext);
            text1.setBackgroundColor(Color.TRANSPARENT);
            text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            text1.setText(labels[i]);
            mItems[i].addView(text1, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Checks null, then length, then entry, so a missing or short secondary array never
            // indexes past its end.
            if (labelsSecondary != null && labelsSecondary.length > i && labelsSecondary[i] != null) {
                TextView text2 = new TextView(mContext);
                text2.setBackgroundColor(Color.TRANSPARENT);
                text2.setTextColor(Global.Theme.textColorSecondary);
                text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                text2.setText(labelsSecondary[i]);
                mItems[i].addView(text2, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            mItems[i].setOnTouchListener(itemTouchListener);

            mContainer.addView(mItems[i], LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The check i < length - 1 leaves out the divider after the last row.
            if (i < labels.length - 1) {
                View divider = new View(mContext);
                divider.setBackgroundColor(0xB0B0B0B0);
                mContainer.addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, LibUtil.dipToPix(mContext, 1));
            }
        }
    }

    /**
     * A new 250 ms animation is built on each call. clear attaches its own listener to the
     * fade-out, so sharing one instance would carry that listener over.
     */
    public Animation animFadeIn()
    {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        return anim;
    }

    public Animation animFadeOut()
    {
        // The accelerating curve makes the fade-out speed up toward the end, the reverse of the
        // decelerating fade-in.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(250);
        return anim;
    }

    /**
     * Resolves the string through the stored context's resources, which lets setTitle take a
     * resource id.
     */
    private String rString(int res)
    {
        return mContext.getResources().getString(res);
    }

    private Drawable rDrawable(int res)
    {
        return ContextCompat.getDrawable(mContext, res);
    }
}
