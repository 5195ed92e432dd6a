/*
 * Builds a themed panel that slides in from one edge and holds any mix of a label, an edit field,
 * two buttons and a container for item lists, radio lists or custom views. Callers fill parts
 * through the setters, which make each part visible, then call show(); clear() slides the panel
 * back out and calls remove(), which empties and hides every part so the panel can be refilled.
 * Buttons and list items share one touch listener that highlights the view and calls the stored
 * click listener on release, while the two radio lists each keep a single choice by hand.
 */
package com.albevel.ffm;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class PanelSlide extends LinearLayout {
	
	private View mView;
	private TextView mLabel, mButtonNegative, mButtonPositive, mSepBtn;
	private EditText mEditText;
	private View mDivBtn, mEdgeTop, mEdgeBottom;
	private LinearLayout mContainer;
	
	/**
	 * Click targets stored by setButton and the list setters; they are never attached to views but
	 * read by the touch and checked-change listeners when a view is released or checked.
	 */
	public View.OnClickListener mBtn1ClickListener, mBtn2ClickListener, mItemClickListener, mItemClickListener2;
	
	private final Context mContext;
	
	/**
	 * Duration in ms, read each time an animation is built, so a change affects only animations
	 * created afterwards.
	 */
	private int mAnimDuration = 250;
	/**
	 * Edge index used by getAnimationIn, getAnimationOut and show(); the mapping is listed above
	 * getAnimationIn.
	 */
	private int mAnimDirection = 0;
	
	public PanelSlide(Context context) {
		super(context);
		mContext = context;
		
		initialize();
	}
	
	public PanelSlide(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		initialize();
	}

	public PanelSlide(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		
		initialize();
	}

	/**
	 * Called by every constructor; looks up the child views once so later setters can toggle them
	 * directly.
	 */
	private void initialize() {
		// With this panel as the root, inflate attaches the layout's children here and returns the
		// panel itself, so mView refers to this view.
		mView = inflate(getContext(), R.layout.panel_slide_layout, this);
		
		mLabel = findViewById(R.id.label);
		mEditText = findViewById(R.id.edit_text);
		mButtonNegative = findViewById(R.id.button_negative);
		mButtonPositive = findViewById(R.id.button_positive);
		mEdgeTop = findViewById(R.id.line_top);
		mEdgeBottom = findViewById(R.id.line_bottom);
		mDivBtn = findViewById(R.id.divider_btn);
		mSepBtn = findViewById(R.id.separator_btn);
		mContainer = mView.findViewById(R.id.layout_container);	
	}
	
	public void show() {
		// The background is read from the global theme on every call, so a theme change applies at
		// the next show.
		setBackgroundColor(Global.Theme.bgColorUI);
		
		// direction 1 slides in from the top, so the edge goes at the bottom
		if (mAnimDirection != 1)
			mEdgeTop.setVisibility(View.VISIBLE);
		else
			mEdgeBottom.setVisibility(View.VISIBLE);
		
		// The Runnable is run directly, so the animation starts synchronously on the calling
		// thread rather than being posted.
		new Runnable() {
			@Override
			public void run() {
				startAnimation(getAnimationIn());
			}			
		}.run();
	}
	
	/**
	 * Returns every part to its hidden, empty state: texts blanked, button touch handlers detached
	 * and tags reset to -1, edge lines and button dividers hidden. The panel's own visibility and
	 * the stored click listeners are left unchanged.
	 */
	private void remove() {
		mLabel.setText("");
		mLabel.setVisibility(View.GONE);
		
		mEditText.setText("");
		mEditText.setVisibility(View.GONE);
		
		mButtonNegative.setTag(-1);
		mButtonNegative.setOnTouchListener(null);
		mButtonNegative.setVisibility(View.GONE);
		mButtonPositive.setTag(-1);
		mButtonPositive.setOnTouchListener(null);
		mButtonPositive.setVisibility(View.GONE);
		
		mEdgeTop.setVisibility(View.GONE);
		mEdgeBottom.setVisibility(View.GONE);
		mDivBtn.setVisibility(View.GONE);
		mSepBtn.setVisibility(View.GONE);
		
		// Drops item, radio-list and addContentView children alike; tvItems and the radio arrays
		// still reference the removed views until the next setter replaces them.
		mContainer.removeAllViews();
		mContainer.setVisibility(View.GONE);
	}
	
	/**
	 * With immediate true the parts are emptied at once; otherwise the out animation for the
	 * current direction runs first and remove() is called from its end callback, so the contents
	 * stay visible while sliding away.
	 */
	public void clear(boolean immediate) {
		// The keyboard is opened only together with the edit field in setEditTextContent, so the
		// field's visibility tells whether it must be closed.
		if (mEditText.getVisibility() == View.VISIBLE) {
			LibUtil.hideKeyboard(mContext, mEditText);
		}
		
		if (immediate) {
			remove();
		}
		else {
			final Animation anim = getAnimationOut();
			anim.setAnimationListener(new Animation.AnimationListener() {   // use Listener to hide
				public void onAnimationStart(Animation animation) {}				
				public void onAnimationRepeat(Animation animation) {}				
				public void onAnimationEnd(Animation animation) {
					remove();
				}
			});
			
			new Runnable() {
				@Override
				public void run() {
					startAnimation(anim);
				}			
			}.run();
		}
	}

	/**
	 * Appends to the same container the list setters fill; unlike them it leaves the container's
	 * visibility as it is.
	 */
	public void addContentView(View view) {
		mContainer.addView(view);
	}
	
	public void setLabel(CharSequence msg) {	
		if (mLabel.getVisibility() == View.GONE) 
			mLabel.setVisibility(View.VISIBLE);
			
		// Spannable text may carry clickable spans, so LinkMovementMethod is attached to make them
		// react to taps; it stays attached for later plain text.
		if (msg instanceof Spannable)
			mLabel.setMovementMethod(LinkMovementMethod.getInstance());
			
		mLabel.setTextColor(Global.Theme.textColorUI);
		mLabel.setText(msg);
	}
	
	public EditText getEditTextView() {
		return mEditText;
	}
	
	public String getEditTextContent() {
		return mEditText.getText().toString();
	}
	
	/**
	 * Shows the field, fills it, focuses it and opens the soft keyboard; clear() relies on the
	 * field staying visible to close that keyboard again.
	 */
	public void setEditTextContent(CharSequence msg) {
		if (mEditText.getVisibility() == View.GONE)
			mEditText.setVisibility(View.VISIBLE);
		
		mEditText.setTextColor(Global.Theme.textColor);
		mEditText.setText(msg);
		mEditText.requestFocus();

		LibUtil.showKeyboard(mContext, mEditText); 
	}
	
	/**
	 * Any positionType other than DialogInterface.BUTTON_NEGATIVE, BUTTON_NEUTRAL included,
	 * configures the positive button. The listener is only stored; itemTouchListener calls it when
	 * the finger is released inside the button.
	 */
	public void setButton(int positionType, CharSequence text, View.OnClickListener listener) {
		if (positionType == DialogInterface.BUTTON_NEGATIVE) {
			mBtn1ClickListener = listener;
			
			mButtonNegative.setVisibility(View.VISIBLE);
			mButtonNegative.setTextColor(Global.Theme.textColorUI);
			mButtonNegative.setText(text);
			mButtonNegative.setOnTouchListener(itemTouchListener);
		}
		else {
			mBtn2ClickListener = listener;
			
			mButtonPositive.setVisibility(View.VISIBLE);
			mButtonPositive.setTextColor(Global.Theme.textColorUI);
			mButtonPositive.setText(text);
			mButtonPositive.setOnTouchListener(itemTouchListener);
		}
		
		// The button divider is shown as soon as either button is set.
		mDivBtn.setVisibility(View.VISIBLE);
		// The separator only belongs between two shown buttons
		if (mButtonNegative.getVisibility() == View.VISIBLE && mButtonPositive.getVisibility() == View.VISIBLE)
			mSepBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * icon must have at least as many entries as labels. The items share one LayoutParams with
	 * weight 0.5, so each row splits its width among its items.
	 */
	public void setItemList(String[] labels, int[] icon, View.OnClickListener clickListener) {
		mItemClickListener = clickListener;
		
		final int padding = LibUtil.dipToPix(mContext, 5);
		mContainer.setPadding(padding, padding, padding, padding);
		
		// tvItems is replaced, not extended; item views from an earlier call stay in the container
		// until remove() but are no longer tracked.
		tvItems = new TextView[labels.length];
		final int padding_top = LibUtil.dipToPix(mContext, 2);
		final int padding_bottom = LibUtil.dipToPix(mContext, 5);
		
		final LinearLayout center_v = new LinearLayout(mContext);
		center_v.setOrientation(LinearLayout.VERTICAL);
		
		// first two items go in the upper row, the rest in the lower one
		final LinearLayout center_h1 = new LinearLayout(mContext);
		center_h1.setOrientation(LinearLayout.HORIZONTAL);
		final LinearLayout center_h2 = new LinearLayout(mContext);
		center_h2.setOrientation(LinearLayout.HORIZONTAL);
		
		LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
		// Example: with five labels, indices 0 and 1 go to the upper row and 2 to 4 to the lower
		// one.
		for (int i=0; i<labels.length; i++) {
			tvItems[i] = new TextView(mContext);
			tvItems[i].setLayoutParams(param);	 
			tvItems[i].setPadding(0, padding_top, 0, padding_bottom); 
			tvItems[i].setGravity(Gravity.CENTER);
			tvItems[i].setBackgroundColor(Color.TRANSPARENT);			
			tvItems[i].setTextColor(Global.Theme.textColorUI);
			tvItems[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
			tvItems[i].setText(labels[i]);
			// icon[i] is a drawable resource id drawn above the label; an icon array shorter than
			// labels throws ArrayIndexOutOfBoundsException partway through the loop.
			tvItems[i].setCompoundDrawablesWithIntrinsicBounds(0, icon[i], 0, 0);
			// The tag carries the item index, so the click listener can tell which item was
			// pressed from the view it receives; the third label yields tag 2.
			tvItems[i].setTag(i);
			tvItems[i].setOnTouchListener(itemTouchListener);
			
			if (i < 2)
				center_h1.addView(tvItems[i]);
			else
				center_h2.addView(tvItems[i]);
		}
		
		center_v.addView(center_h1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		center_v.addView(center_h2, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mContainer.addView(center_v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Plain text variant: each label becomes one touchable TextView added straight to the
	 * container at wrap-content size, in label order, tagged with its index as in the icon
	 * variant.
	 */
	public void setItemList(String[] labels, View.OnClickListener clickListener) {
		mItemClickListener = clickListener;
		
		final int padding = LibUtil.dipToPix(mContext, 5);
		mContainer.setPadding(padding, padding, padding, padding);
		
		tvItems = new TextView[labels.length];
		final int padding_top = LibUtil.dipToPix(mContext, 2);
		final int padding_bottom = LibUtil.dipToPix(mContext, 5);
		
		for (int i=0; i<labels.length; i++) {
			tvItems[i] = new TextView(mContext);
			tvItems[i].setPadding(0, padding_top, 0, padding_bottom);
			tvItems[i].setBackgroundColor(Color.TRANSPARENT);
			tvItems[i].setTextColor(Global.Theme.textColorUI);
			tvItems[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
			tvItems[i].setText(labels[i]);
			tvItems[i].setTag(i);
			tvItems[i].setOnTouchListener(itemTouchListener);
			
			mContainer.addView(tvItems[i], LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		mContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds one radio group by hand: the buttons are not inside a RadioGroup, so
	 * itemCheckedChangeListener unchecks the others. checked is the initially selected index; a
	 * value outside 0..labels.length-1, such as -1, leaves all unchecked.
	 */
	public void setCheckList(String[] labels, int checked, View.OnClickListener clickListener) {
		mItemClickListener = clickListener;
		
		final int padding = LibUtil.dipToPix(mContext, 5);
		mContainer.setPadding(padding, padding, padding, padding);
		
		rbItems = new RadioButton[labels.length];
		for (int i=0; i<labels.length; i++) {
			rbItems[i] = new RadioButton(mContext);				
			rbItems[i].setButtonDrawable(R.drawable.radiobutton_selector);
			rbItems[i].setBackgroundColor(Color.TRANSPARENT);			
			rbItems[i].setTextColor(Global.Theme.textColorUI);
			rbItems[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
			// The leading space keeps the label text off the radio drawable.
			rbItems[i].setText(" " + labels[i]);	
			// The state is set before the listener is attached, so the initial selection does not
			// call mItemClickListener.
			rbItems[i].setChecked((i == checked) ? true : false);
			rbItems[i].setTag(i);
			rbItems[i].setOnCheckedChangeListener(itemCheckedChangeListener);
			mContainer.addView(rbItems[i], LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		mContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Second, independent group with its own heading, array, listener and callback, so it can
	 * share the container with a setCheckList group without either unchecking the other. Its
	 * heading is a new view in the container, not mLabel, and remove() drops it with the rest.
	 */
	public void setCheckList2(String label, String[] labels, int checked, View.OnClickListener clickListener) {
		mItemClickListener2 = clickListener;
		
		final int padding = LibUtil.dipToPix(mContext, 5);
		mContainer.setPadding(padding, padding, padding, padding);
		
		TextView labelView = new TextView(mContext);
		labelView.setPadding(0, padding, 0, padding);
		labelView.setTextColor(Global.Theme.textColorUI);
		labelView.setText(label);
		mContainer.addView(labelView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		rbItems2 = new RadioButton[labels.length];
		for (int i=0; i<labels.length; i++) {
			rbItems2[i] = new RadioButton(mContext);				
			rbItems2[i].setButtonDrawable(R.drawable.radiobutton_selector);
			rbItems2[i].setBackgroundColor(Color.TRANSPARENT);	
			rbItems2[i].setTextColor(Global.Theme.textColorUI);
			rbItems2[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
			rbItems2[i].setText(" " + labels[i]);	
			rbItems2[i].setChecked((i == checked) ? true : false);
			rbItems2[i].setTag(i);
			rbItems2[i].setOnCheckedChangeListener(itemCheckedChangeListener2);
			mContainer.addView(rbItems2[i], LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		mContainer.setVisibility(View.VISIBLE);
	}
	   
    /**
     * Serves as the click handler for both buttons and list items. Returning true for every event
     * keeps the view receiving the rest of the gesture after ACTION_DOWN.
     */
    private final View.OnTouchListener itemTouchListener = new View.OnTouchListener() {
    	@Override
		public boolean onTouch(View v, MotionEvent e) {
    		if (e.getAction() == MotionEvent.ACTION_DOWN) {
    			v.setBackgroundColor(0xff00a0d0);
    			return true;
    		}
    		else if (e.getAction() == MotionEvent.ACTION_MOVE) {
    			// The drawing rect is in the view's own coordinates, the same space as the event's
    			// x and y.
    			Rect rect = new Rect();
    			v.getDrawingRect(rect);
        		// Leaving the bounds drops the highlight; moving back in does not restore it,
        		// though a release inside still counts as a click.
        		if (!rect.contains((int) e.getX(), (int) e.getY()))
        			v.setBackgroundColor(Color.TRANSPARENT);
        		return true;
    		}
    		else if (e.getAction() == MotionEvent.ACTION_UP) {
    			v.setBackgroundColor(Color.TRANSPARENT);
    			Rect rect = new Rect();
    			v.getDrawingRect(rect);
        		// A release outside the view cancels the click.
        		if (!rect.contains((int) e.getX(), (int) e.getY()))
        			return true;
    			
    			// Buttons are matched by identity first; any other view reaching this point is
    			// treated as a list item.
    			if (v.equals(mButtonNegative))
    				mBtn1ClickListener.onClick(v);
    			else if (v.equals(mButtonPositive))
    				mBtn2ClickListener.onClick(v);
    			else {
    				mItemClickListener.onClick(v);
    			}
    			
    			return true;
    		}
    		else {
    			// Other actions, such as ACTION_CANCEL, only drop the highlight and fire nothing.
    			v.setBackgroundColor(Color.TRANSPARENT); 
        		return true;
    		}
    	}		   
    };
    
    /**
     * Item views from the latest setItemList call, indexed the same as their tags.
     */
    private TextView[] tvItems;
    
    private RadioButton[] rbItems;    
    /**
     * Fires with isChecked true for the newly checked button; the loop unchecks every other one,
     * whose own callbacks arrive with false and are ignored, and reports the checked one. Example:
     * checking index 2 of three unchecks 0 and 1 and calls mItemClickListener with button 2.
     */
    private final CompoundButton.OnCheckedChangeListener itemCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				for (RadioButton rb : rbItems) {
					if (!buttonView.equals(rb))
						rb.setChecked(false);
					else {						
						mItemClickListener.onClick(rb);
					}
				}
			}		
		}
    };
    
    private RadioButton[] rbItems2;    
    /**
     * Same scheme for the setCheckList2 group, using rbItems2 and mItemClickListener2.
     */
    private final CompoundButton.OnCheckedChangeListener itemCheckedChangeListener2 = new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				for (RadioButton rb : rbItems2) {
					if (!buttonView.equals(rb))
						rb.setChecked(false);
					else {						
						mItemClickListener2.onClick(rb);
					}
				}
			}		
		}
    };
    
	public void changeAnimationDuration(int duration) {   // ms
		mAnimDuration = duration;
	}

	/**
	 * Also decides which edge line show() reveals, so set it before show(); a change between
	 * show() and clear() makes the panel leave by a different edge.
	 */
	public void changeAnimationDirection(int direction) {
		mAnimDirection = direction;
	}
	
	// 0 = bottom, 1 = top, 2 = left, 3 = right
	public Animation getAnimationIn() {
    	switch (mAnimDirection) {
    	case 0: return animInFromBottom();
    	case 1: return animInFromTop();
    	case 2: return animInFromLeft();
    	case 3: return animInFromRight();
    	}
    	// Any other value, such as 5, falls back to sliding in from the bottom, matching show(),
    	// which reveals the top edge line for every direction except 1.
    	return animInFromBottom();
    }
    
    public Animation getAnimationOut() {
    	switch (mAnimDirection) {
    	case 0: return animOutToBottom();
    	case 1: return animOutToTop();
    	case 2: return animOutToLeft();
    	case 3: return animOutToRight();
    	}
    	// Unknown directions leave toward the bottom, mirroring getAnimationIn.
    	return animOutToBottom();
    }
   
    /**
     * RELATIVE_TO_PARENT values are fractions of the parent's size: X runs from -1.0, one full
     * parent width to the left and outside the parent, to 0, the resting place, while Y stays 0.
     * All eight builders follow this scheme with a fresh instance per call, mAnimDuration and an
     * accelerating interpolator.
     */
    public Animation animInFromLeft() {
        Animation inFromLeft = new TranslateAnimation(
        		TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(mAnimDuration);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    /**
     * Ends one parent width to the left. No fill-after is set, so once it ends the view draws at
     * its resting place again; clear() empties it from the end callback.
     */
    public Animation animOutToLeft() {
        Animation outtoLeft = new TranslateAnimation(
        		TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);           
        outtoLeft.setDuration(mAnimDuration);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    /**
     * +1.0 starts one full parent width to the right.
     */
    public Animation animInFromRight() {
        Animation inFromRight = new TranslateAnimation(
        		TranslateAnimation.RELATIVE_TO_PARENT, +1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(mAnimDuration);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    public Animation animOutToRight() {
        Animation outtoRight = new TranslateAnimation(
        		TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, +1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(mAnimDuration);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * Y from -1.0 starts one parent height above the resting place.
     */
    public Animation animInFromTop() {
        Animation infromtop = new TranslateAnimation(
        		TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);           
        infromtop.setDuration(mAnimDuration);
        infromtop.setInterpolator(new AccelerateInterpolator());
        return infromtop;
    }

    public Animation animOutToTop() {
        Animation outtotop = new TranslateAnimation(
        		TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);           
        outtotop.setDuration(mAnimDuration);
        outtotop.setInterpolator(new AccelerateInterpolator());
        return outtotop;
    }

    /**
     * Y from +1.0 starts one parent height below; this is the default direction.
     */
    public Animation animInFromBottom() {
        Animation infrombottom = new TranslateAnimation(
        		TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, +1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);                           
        infrombottom.setDuration(mAnimDuration);
        infrombottom.setInterpolator(new AccelerateInterpolator());
        return infrombottom;
    }

    public Animation animOutToBottom() {
        Animation outtobottom = new TranslateAnimation(
        		TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, +1.0f);
        outtobottom.setDuration(mAnimDuration);
        outtobottom.setInterpolator(new AccelerateInterpolator());
        return outtobottom;
    }
    
    /**
     * A ScaleAnimation that also steps the view's bottom margin, so siblings after it in a
     * LinearLayout move along as it scales. The view must already be laid out inside a
     * LinearLayout, because the constructor casts its layout params and reads its current height.
     */
    public static class SlideAnimation extends ScaleAnimation {
    	private final View mView;
    	private final boolean mVanishAfter;
    	private final int mMarginBottomFromY;
    	private final int mMarginBottomToY;
    	private final LinearLayout.LayoutParams mLayoutParams;
    	
    	public SlideAnimation(float fromXScale, float toXScale, float fromYScale, float toYScale, int duration, View v, boolean vanishAfter) {
    		super(fromXScale, toXScale, fromYScale, toYScale);
    		setDuration(duration);
    		
    		mView = v;
    		mVanishAfter = vanishAfter;
    		mLayoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
    		
    		// Example collapsing a 100 px view with bottomMargin 0, scaling Y from 1 to 0: from =
    		// 100 + 0 - 100 = 0 and to = (int)(0 - (0 + 0)) - 100 = -100, so the margin runs from
    		// 0 to -100 and pulls what follows up by the full height.
    		int height = v.getHeight();
    		mMarginBottomFromY = (int) (height * fromYScale) + mLayoutParams.bottomMargin - height;
    		mMarginBottomToY = (int) (0 - (height * toYScale + mLayoutParams.bottomMargin)) - height;
    	}
    	
    	/**
    	 * Before the end, the margin is interpolated linearly in whole pixels and the parent
    	 * relaid out; at 0.5 in the example above it becomes 0 + (int)(-100 * 0.5) = -50. At time
    	 * 1.0 the margin keeps its last interpolated value and, with vanishAfter, the view is set
    	 * GONE.
    	 */
    	@Override
    	protected void applyTransformation(float interpolatedTime, Transformation t) {
    		super.applyTransformation(interpolatedTime, t);
    		if (interpolatedTime < 1.0f) {
    			int bottomMarginDiff = mMarginBottomToY - mMarginBottomFromY;
    			int newBottomMargin = mMarginBottomFromY + (int) (bottomMarginDiff * interpolatedTime);
    			mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin, mLayoutParams.rightMargin, newBottomMargin);
        		// getParent() must be non-null, so the view has to stay attached while the
        		// animation runs.
        		mView.getParent().requestLayout();
    		}
    		else if (mVanishAfter) mView.setVisibility(View.GONE);
    	}
    }
	
}
