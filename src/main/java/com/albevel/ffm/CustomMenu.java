/*
 * Shows a popup menu in a PopupWindow whose content is inflated from custom_menu_layout. The
 * constructor inflates that layout and installs a touch interceptor that dismisses the popup on an
 * outside touch. Callers fill it with setItemList, which adds text rows that fire on a release
 * inside, or setCheckList, which adds radio rows kept to a single selection. Both share mContainer
 * and mItemClickListener. show runs preShow, measures the content, places the popup above or below
 * the anchor and picks the matching animation.
 */
package com.albevel.ffm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

public class CustomMenu {
	protected Context mContext;
	protected PopupWindow mWindow;
	private View mRootView;
	protected Drawable mBackground = null;
	protected WindowManager mWindowManager;
	private LayoutInflater mInflater;
	
	private LinearLayout mLayout;
	private LinearLayout mContainer;
	
	private TextView[] tvItems;
	private RadioButton[] rbItems;

	/**
	 * Read only when rows are created, so setTextColor must come before setItemList or
	 * setCheckList to affect them.
	 */
	private int mTextColor=0x80808080;
	private int mSelectedColor=0xff00a0d0;

	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	
	/**
	 * Starts as ANIM_GROW_FROM_LEFT; setAnimStyle and setAnimationStyle(int) both just overwrite
	 * it.
	 */
	private int mAnimStyle;


	public CustomMenu(Context context) {
		mContext = context;
		mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		mWindow = new PopupWindow(context);
		mWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Outside touches reach here because preShow makes the window outside-touchable;
				// returning false for everything else lets touches reach the menu content.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAnimStyle = ANIM_GROW_FROM_LEFT;
		setRootViewId(R.layout.custom_menu_layout);
	}

	private void setRootViewId(int id) {
		// Inflating with a null parent drops the root's XML layout params, which is why they are
		// set explicitly below.
		mRootView = mInflater.inflate(id, null);
		// mLayout and mContainer are looked up only here, from the tree inflated in this method.
		mLayout = mRootView.findViewById(R.id.layout);
		mContainer = mRootView.findViewById(R.id.container);
		mRootView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));  
		setContentView(mRootView);
	}
	
	public void setContentView(View root) {
		mRootView = root;
		mWindow.setContentView(root);
	}
	
	public void setContentView(int layoutResID) {
		LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflator.inflate(layoutResID, null));
	}
	
	/**
	 * Only stored here; preShow applies it, and uses an empty BitmapDrawable when it is null.
	 */
	public void setWindowBackgroundDrawable(Drawable background) {
		mBackground = background;
	}
	
	public void setTitle(String t) {
		TextView tv;
		tv=mRootView.findViewById(R.id.title);
		tv.setVisibility(View.VISIBLE);
		tv.setText(t);
	}
	
	public void setTextColor(int color) {
		mTextColor=color;
	}
	
	public void setBackgroundResource(int id) {
		mLayout.setBackgroundResource(id);
	}
	
	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}
	
	public OnClickListener mItemClickListener;
	
	/**
	 * The listener receives the row's TextView, so the caller reads getTag() to get the index; for
	 * example, the second item reports tag 1.
	 */
	public void setItemList(String[] items, OnClickListener listener)    {
		mItemClickListener=listener;
		
		int dip5=LibUtil.dipToPix(mContext, 5);
		mContainer.setPadding(dip5, dip5, dip5, dip5);
		
		tvItems=new TextView[items.length];
		
		int dip2=LibUtil.dipToPix(mContext, 2);
		int dip5d=LibUtil.dipToPix(mContext, 5);
		
		for (int i = 0; i < items.length; i++)   {
			tvItems[i]=new TextView(mContext);
			tvItems[i].setPadding(dip5, dip2, dip5, dip5d);
			tvItems[i].setBackgroundColor(Color.TRANSPARENT);
			tvItems[i].setTextColor(mTextColor);
			tvItems[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			tvItems[i].setText(items[i]);
			tvItems[i].setTag(i);
			tvItems[i].setOnTouchListener(itemTouchListener);
			mContainer.addView(tvItems[i], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		mContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Same press, drag-off and release handling as the item rows in CustomDialog, but the menu is
	 * not dismissed here; the caller's listener must call dismiss if it wants that.
	 */
	private final OnTouchListener itemTouchListener=new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(mSelectedColor);
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Rect r = new Rect();
				v.getDrawingRect(r);
				if (!r.contains((int)event.getX(), (int)event.getY())) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundColor(Color.TRANSPARENT);
				Rect r = new Rect();
				v.getDrawingRect(r);
				if (r.contains((int)event.getX(), (int)event.getY())) {
					mItemClickListener.onClick(v);
				}
				return true;
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
				return true;
			}
		}
	};


	/**
	 * A checkedItem outside 0..length-1, for example -1, leaves every button unchecked.
	 */
	public void setCheckList(String[] items, int checkedItem, OnClickListener listener) {
		mItemClickListener=listener;
		
		int dip5=LibUtil.dipToPix(mContext, 5);
		mContainer.setPadding(dip5, dip5, dip5, dip5);
		
		rbItems=new RadioButton[items.length];
		
		for (int i = 0; i < items.length; i++)   {
			rbItems[i] = new RadioButton(mContext);
			rbItems[i].setButtonDrawable(R.drawable.radiobutton_selector);
			rbItems[i].setBackgroundColor(Color.TRANSPARENT);
			rbItems[i].setTextColor(mTextColor);
			rbItems[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			// The leading space separates the text from the custom button drawable.
			rbItems[i].setText(" "+items[i]);
			// The initial state is set before the listener is attached, so it does not trigger a
			// click.
			rbItems[i].setChecked((checkedItem==i) ? true:false);
			rbItems[i].setTag(i);
			rbItems[i].setOnCheckedChangeListener(itemCheckedChangeListener);
			mContainer.addView(rbItems[i], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		mContainer.setVisibility(View.VISIBLE);
	}
	/**
	 * Enforces single selection by hand: when a button becomes checked, every other button is
	 * unchecked and the listener is called once with the checked one. Unchecking callbacks,
	 * including those caused by this loop, arrive with isChecked false and are ignored. For
	 * example, with button 0 checked, tapping button 2 unchecks button 0 and reports button 2.
	 */
	private final CompoundButton.OnCheckedChangeListener itemCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			if (isChecked) {
				for (RadioButton r : rbItems) {
					if(!v.equals(r)) {
						r.setChecked(false);
					}
					else {
						mItemClickListener.onClick(r);
					}
				}
			}
		}
	};
	
	/**
	 * Sets up the window before each show: background, wrap-content size, touchable, focusable and
	 * outside-touchable, and the current root as content.
	 */
	protected void preShow() {
		if(mRootView == null)
			throw new IllegalStateException("setContentView was not called with a view to display.");

        if(mBackground == null)
        	mWindow.setBackgroundDrawable(new BitmapDrawable(mContext.getResources()));
        else
    		mWindow.setBackgroundDrawable(mBackground);

		mWindow.setWidth(LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRootView);
	}

	/**
	 * anchor2 is an optional reference view; when it is null, the screen's vertical midpoint
	 * decides the side instead.
	 */
	public void show(View anchor, View anchor2) {
		preShow();

		Point screen = new Point();
		mWindowManager.getDefaultDisplay().getSize(screen);

		// UNSPECIFIED is 0, so passing it straight in equals a spec of size 0 in unspecified mode
		// and yields the content's natural size.
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		
		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();
		
		int location[]=new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]+ anchor.getHeight());
		boolean onTop=false;
		if(anchor2!=null) {
			anchor2.getLocationOnScreen(location);
			Rect anchor2Rect = new Rect(location[0], location[1], location[0] + anchor2.getWidth(), location[1]+ anchor2.getHeight());
			// Opens above when the anchor's top lies below anchor2's vertical midpoint, or below
			// the screen's middle when anchor2 is null. For example, on a 1920 px tall screen an
			// anchor top of 1200 is past 960, so the menu opens above.
			if (anchorRect.top > anchor2Rect.top + anchor2Rect.height() / 2)
				onTop=true;
		}
		else {
			if (anchorRect.top > screen.y / 2)
				onTop=true;
		}
		// Offsets are relative to the anchor's bottom-left corner, which showAsDropDown uses. An
		// xPos of -(rootWidth-anchorWidth) lines up the right edges: with a root of 300 px and an
		// anchor of 100 px, xPos is -200. A yPos of -rootHeight puts the menu's bottom at the
		// anchor's bottom; -anchorHeight puts its top at the anchor's top.
		int xPos = -(rootWidth-anchorRect.width());
		int yPos;
		if(onTop)
			yPos = -rootHeight;
		else
			yPos = -anchorRect.height();
		// Chooses the up or down animation to match the side picked above, before the window is
		// shown.
		setAnimationStyle(screen.x, anchorRect.centerX(), onTop);
		mWindow.showAsDropDown(anchor, xPos, yPos);
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}
	
	public void dismiss() {
		mWindow.dismiss();
	}

	public void setAnimationStyle(int animStyle) {
		mAnimStyle = animStyle;
	}
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		
		// Any other mAnimStyle value leaves the window's animation unchanged.
		switch (mAnimStyle) {
			case ANIM_GROW_FROM_LEFT:
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left:R.style.Animations_PopDownMenu_Left);
				break;
			case ANIM_GROW_FROM_RIGHT:
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right:R.style.Animations_PopDownMenu_Right);
				break;
			default:
				break;
		}
	}
}
