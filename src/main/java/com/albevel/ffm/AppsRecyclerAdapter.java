/*
 * Binds a list of AppItem objects to rows of the recycler_item layout. Each row shows the icon and
 * app name, plus either the backup time in backup mode or the package name otherwise. A checked
 * item gets a highlighted background. The holder looks up its views once, and each bind pushes the
 * item's data, then the theme text size and colors. Both theme steps are skipped when the title
 * already matches. A tap on the menu icon goes to the menu listener. Any other tap goes to the
 * item listener, and a long press goes to the long-click listener, each with the row position.
 * setList and setAdapterMode only swap fields, so callers must refresh the RecyclerView
 * themselves.
 */
package com.albevel.ffm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AppsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final Context mContext;
	/**
	 * The caller's list is held by reference, and getList returns that same reference.
	 */
	private List<AppItem> mItemList;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private OnItemMenuClickListener mItemMenuClickListener;
    private OnItemCheckedChanged mItemCheckedChanged;
    /**
     * Compared with FloatingAppManager.AM_MODE_BACKUP at bind time; any other value shows the
     * package name.
     */
    private int mMode;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }
    public interface OnItemMenuClickListener {
        void onItemMenuClick(View view, int position);
    }
    public interface OnItemCheckedChanged {
        void onItemCheckedChanged(View view, int position, boolean checked);
    }
	
	/**
	 * A null list gives zero rows through getItemCount, but getItem would then fail.
	 */
	public AppsRecyclerAdapter(Context context, List<AppItem> list, int mode) {
		mContext = context;
		mItemList = list;
		mMode = mode;
	}
	
	// set adapter mode
	public void setAdapterMode(int mode) {
		// Only rows bound after this call show the new mode.
		mMode = mode;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing false leaves attaching the row to the RecyclerView.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item, parent, false);
		return (new RecyclerItemViewHolder(view));
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AppItem item = mItemList.get(position);
		RecyclerItemViewHolder viewHolder = (RecyclerItemViewHolder)holder;
		// Must come before setItemChecked, which writes through the stored item.
		viewHolder.setRecyclerItem(item);
		viewHolder.setItemImage(item.image);
		viewHolder.setItemText(item.appName);
		// In backup mode the line reads "Backup: " followed by item.bakTime; in any other mode it
		// reads item.pkgName.
		viewHolder.setItemTextSecondary(((mMode == FloatingAppManager.AM_MODE_BACKUP) ? "Backup: " + item.bakTime : item.pkgName));
		// Passing null hides the tertiary and extra lines on every row.
		viewHolder.setItemTextTertiary(null);
		viewHolder.setItemTextExtra(null);
		viewHolder.setItemChecked(item.checked);
		// The menu icon is shown on every row of this adapter.
		viewHolder.setItemMenu(true);
		viewHolder.setItemChecked(item.checked);
		// Size is applied before color; each returns early when the title already matches the
		// theme.
		viewHolder.updateItemSize();
		viewHolder.updateItemColor();
	}

	@Override
	public int getItemCount() {
		return ((mItemList == null) ? 0 : mItemList.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<AppItem> getList() {
		return mItemList;
	}

	public void setList(List<AppItem> list) {
		mItemList = list;
	}

	/**
	 * Returned as Object, so callers cast it to AppItem.
	 */
	public Object getItem(int position) {
		return mItemList.get(position);
	}

    // OnItemClickListener
    public void setOnItemClickListener(OnItemClickListener l) {
        this.mItemClickListener = l;
    }
    // OnItemLongClickListener
    public void setOnItemLongClickListener(OnItemLongClickListener l) {
        this.mItemLongClickListener = l;
    }
    // OnItemMenuClickListener
    public void setOnItemMenuClickListener(OnItemMenuClickListener l) {
        this.mItemMenuClickListener = l;
    }
    // OnItemCheckedChanged
    public void setOnItemCheckedChanged(OnItemCheckedChanged l) {
        this.mItemCheckedChanged = l;
    }
    

    /**
     * Looks up the row's views once per holder and routes taps on them to the adapter's listeners.
     */
    public class RecyclerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final View mView;
        private final ImageView mImageView;
        private final TextView mTextView;
        private final TextView mTextViewSecondary;
        private final TextView mTextViewTertiary;
        private final TextView mTextViewExtra;
        private final ImageView mImageViewMenu;
        /**
         * Item most recently bound to this row; setItemChecked writes its checked flag.
         */
        private AppItem mRecyclerItem;
        	
        public RecyclerItemViewHolder(View itemView) {
            super(itemView);

            mView = itemView;
            mImageView = mView.findViewById(R.id.iv_item);
            mTextView = mView.findViewById(R.id.tv_item);
            mTextViewSecondary = mView.findViewById(R.id.tv_item_secondary);
            mTextViewTertiary = mView.findViewById(R.id.tv_item_tertiary);
            mTextViewExtra = mView.findViewById(R.id.tv_item_extra);
            mImageViewMenu = mView.findViewById(R.id.iv_item_menu);
            
            // The row and its icon both reach onClick's item branch, while only the menu icon
            // reaches the menu branch; long press is wired on the row alone.
            mView.setOnClickListener(this);
            mImageView.setOnClickListener(this);
            mImageViewMenu.setOnClickListener(this);
            mView.setOnLongClickListener(this);
        }

        public void setItemImage(Drawable image) {
        	// Null hides the view. A non-null image sets the drawable and shows the view again, as
        	// a recycled row may have hidden it.
        	if (image == null) {
                mImageView.setVisibility(View.GONE);
        	} else {
                mImageView.setImageDrawable(image);
                mImageView.setVisibility(View.VISIBLE);
        	}
        }

        public void setItemText(CharSequence text) {
        	if (text == null) {
        		mTextView.setVisibility(View.GONE);
        	} else {
        		mTextView.setText(text);
        	}
        }

        public void setItemTextSecondary(CharSequence text) {
        	if (text == null) {
        		mTextViewSecondary.setVisibility(View.GONE);
        	} else {
        		mTextViewSecondary.setText(text);
        	}
        }

        public void setItemTextTertiary(CharSequence text) {
        	if (text == null) {
        		mTextViewTertiary.setVisibility(View.GONE);
        	} else {
        		mTextViewTertiary.setText(text);
        	}
        }

        public void setItemTextExtra(CharSequence text) {
        	if (text == null) {
        		mTextViewExtra.setVisibility(View.GONE);
        	} else {
        		mTextViewExtra.setText(text);
        	}
        }

        public void setItemMenu(boolean visible) {
            int visibility = ((visible == true) ? View.VISIBLE : View.GONE);
            mImageViewMenu.setVisibility(visibility);
        }

        public void setRecyclerItem(AppItem item) {
        	mRecyclerItem = item;
        }

        public void setItemChecked(boolean checked) {
        	// Writing the flag back keeps the model in step with the highlight shown.
        	mRecyclerItem.checked = checked;
        	// Looked up on each call rather than kept in a field.
        	FrameLayout frameLayout = mView.findViewById(R.id.fl_item_all);
        	if (checked == true) {
        		frameLayout.setBackgroundResource(R.drawable.list_item_checked_background);
        	} else {
        		frameLayout.setBackgroundColor(Color.TRANSPARENT);
        	}
        }
        
        /**
         * A later setItemChecked replaces this color with its own background.
         */
        public void setItemBackground(int color) {
        	FrameLayout frameLayout = mView.findViewById(R.id.fl_item_all);
        	frameLayout.setBackgroundColor(color);
        }
        
        public void updateItemSize() {
        	// A title already at the chosen size in pixels (size + 2 dip) is left as it is.
        	if (mTextView.getTextSize() == TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Global.Theme.textSize + 2, mTextView.getResources().getDisplayMetrics())) {
        		return;
        	}
        	
        	// Text Size
        	mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.Theme.textSize + 2);
        	mTextViewSecondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.Theme.textSize);
        	mTextViewTertiary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.Theme.textSize);
        	mTextViewExtra.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.Theme.textSize);
        	
        	// Icon Size
        	int iconSizeDip = ((Global.Theme.textSize <= 10) ? 36 : ((Global.Theme.textSize <= 12) ? 44 : ((Global.Theme.textSize <= 14) ? 52 : 60)));
        	int menuSizeDip = ((Global.Theme.textSize <= 10) ? 24 : ((Global.Theme.textSize <= 12) ? 32 : ((Global.Theme.textSize <= 14) ? 40 : 48)));
        	// Converted from dip to pixels with the adapter's context before building the square
        	// layout params.
        	int iconHeight = LibUtil.dipToPix(mContext, iconSizeDip);
        	int menuHeight = LibUtil.dipToPix(mContext, menuSizeDip);
            LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(iconHeight, iconHeight);
            mImageView.setLayoutParams(iconParam);
            LinearLayout.LayoutParams menuParam = new LinearLayout.LayoutParams(menuHeight, menuHeight);
            mImageViewMenu.setLayoutParams(menuParam);
        }

        public void updateItemColor() {
        	// Only the title's default color is compared, so a change to textColorSecondary alone
        	// leaves the other lines as they were.
        	if (Global.Theme.textColor == mTextView.getTextColors().getDefaultColor()) {
        		return;
        	}
        	
        	mTextView.setTextColor(Global.Theme.textColor);
        	mTextViewSecondary.setTextColor(Global.Theme.textColorSecondary);
        	mTextViewTertiary.setTextColor(Global.Theme.textColorSecondary);
        	mTextViewExtra.setTextColor(Global.Theme.textColorSecondary);
        }

        // Click Listener
		@Override
		public void onClick(View v) {
            // A menu tap passes the menu icon as the view; the row and main icon both pass
            // itemView.
            if (v.equals(mImageViewMenu)) {
                if (mItemMenuClickListener != null) {
                	// iv_item_menu
                	mItemMenuClickListener.onItemMenuClick(mImageViewMenu, getPosition());
                }
            } else {
            	// fl_item_all
                if (mItemClickListener != null) {
                	mItemClickListener.onItemClick(itemView, getPosition());
                }
            }
		}

		@Override
		public boolean onLongClick(View v) {
			// Returns true to consume the long press only when a listener is set; otherwise false
			// leaves it unhandled.
			if (mItemLongClickListener != null) {
				mItemLongClickListener.onItemLongClick(itemView, getPosition());
				return true;
			}
			return false;
		}
    }
}
