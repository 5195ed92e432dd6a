/*
 * Shows a list of FileItem objects as RecyclerView rows, each inflated from recycler_item and held
 * by a RecyclerItemViewHolder. onBindViewHolder picks the second line by mode: the path with the
 * menu hidden in MODE_NAME_AND_PATH, otherwise a date and size summary from getInfoString, or
 * item.perm for archive entries. Taps are told apart by the view touched: the menu icon goes to
 * the menu listener, the item image toggles FileItem.checked and reports it, and anything else is
 * a plain item click. The holder writes the checked flag back into the bound FileItem, and text
 * size and color from Global.Theme are reapplied on bind only when they differ.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * onBindViewHolder only tests for MODE_NAME_AND_PATH, so any value other than 1 behaves like
     * MODE_NAME_INFO_AND_MENU.
     */
    public static final int MODE_NAME_INFO_AND_MENU = 0;
    public static final int MODE_NAME_AND_PATH = 1;

    /**
     * The pos passed to each callback comes from getPosition at the moment of the tap.
     */
    public interface OnItemClickListener 
    {
        void onItemClick(View view, int pos);
    }

    public interface OnItemLongClickListener
    {
        void onItemLongClick(View view, int pos);
    }

    public interface OnItemMenuClickListener
    {
        void onItemMenuClick(View view, int pos);
    }

    public interface OnItemCheckedChanged
    {
        void onItemCheckedChanged(View view, int pos, boolean checked);
    }

    /**
     * Not static, so it reads the adapter's listener fields and mContext directly.
     */
    public class RecyclerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        private final View mView;
        private final ImageView mImageView;
        private final TextView mTextView;
        private final TextView mTextViewSecondary;
        private final TextView mTextViewTertiary;
        private final TextView mTextViewExtra;
        private final ImageView mImageViewMenu;

        /**
         * setItemChecked and the image tap both dereference this, so setRecyclerItem must run
         * first, as onBindViewHolder does.
         */
        private FileItem mRecyclerItem;

        public RecyclerItemViewHolder(View view)
        {
            super(view);
            mView = view;
            mImageView = view.findViewById(R.id.iv_item);
            mTextView = view.findViewById(R.id.tv_item);
            mTextViewSecondary = view.findViewById(R.id.tv_item_secondary);
            mTextViewTertiary = view.findViewById(R.id.tv_item_tertiary);
            mTextViewExtra = view.findViewById(R.id.tv_item_extra);
            mImageViewMenu = view.findViewById(R.id.iv_item_menu);
            // Row, icon and menu icon share one onClick, which tells them apart by the view it
            // receives.
            view.setOnClickListener(this);
            mImageView.setOnClickListener(this);
            mImageViewMenu.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        /**
         * A null drawable hides the image view instead of clearing it; any other shows it again,
         * as a recycled row may have hidden it.
         */
        public void setItemImage(Drawable image)
        {
            if(image == null)
            {
                mImageView.setVisibility(View.GONE);
                return;
            }
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageDrawable(image);
        }

        /**
         * Null hides the line instead of clearing it; a text shows it again. The secondary,
         * tertiary and extra setters follow the same rule.
         */
        public void setItemText(CharSequence text)
        {
            if(text == null)
            {
                mTextView.setVisibility(View.GONE);
                return;
            }
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(text);
        }

        public void setItemTextSecondary(CharSequence text)
        {
            if(text == null)
            {
                mTextViewSecondary.setVisibility(View.GONE);
                return;
            }
            mTextViewSecondary.setVisibility(View.VISIBLE);
            mTextViewSecondary.setText(text);
        }

        public void setItemTextTertiary(CharSequence text)
        {
            if(text == null)
            {
                mTextViewTertiary.setVisibility(View.GONE);
                return;
            }
            mTextViewTertiary.setVisibility(View.VISIBLE);
            mTextViewTertiary.setText(text);
        }

        public void setItemTextExtra(CharSequence text)
        {
            if(text == null)
            {
                mTextViewExtra.setVisibility(View.GONE);
                return;
            }
            mTextViewExtra.setVisibility(View.VISIBLE);
            mTextViewExtra.setText(text);
        }

        /**
         * GONE also frees the menu's space in the row, unlike INVISIBLE.
         */
        public void setItemMenu(boolean show)
        {
            int vis = show ? View.VISIBLE : View.GONE;
            mImageViewMenu.setVisibility(vis);            
        }

        public void setRecyclerItem(FileItem item)
        {
            mRecyclerItem = item;
        }

        /**
         * The flag is stored in the FileItem as well as drawn, so the list keeps the selection and
         * a recycled row shows the right state when onBindViewHolder passes item.checked back in.
         */
        public void setItemChecked(boolean checked)
        {            
            mRecyclerItem.checked = checked;
            FrameLayout frameLayout = mView.findViewById(R.id.fl_item_all);
            if(checked)
            {
                frameLayout.setBackgroundResource(R.drawable.list_item_checked_background);
            }
            else
            {
                frameLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * The title is two dip larger than the other three lines; for a base size of 12 the title
         * is 14 dip, the icon 44 dip and the menu 32 dip.
         */
        public void updateItemSize()
        {
            float baseTextSize = Global.Theme.textSize;
            // a title already at the chosen size in pixels (size + 2 dip) is left as it is
            if(mTextView.getTextSize() == TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+2, mTextView.getResources().getDisplayMetrics()))return;

            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+2);
            mTextViewSecondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
            mTextViewTertiary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
            mTextViewExtra.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
            // Base size of at most 10 gives 36, at most 12 gives 44, at most 14 gives 52, and
            // anything larger gives 60; the menu steps are 24, 32, 40 and 48 dip.
            int imgSize = baseTextSize <= 10 ? 36 : baseTextSize <= 12 ? 44 : baseTextSize <= 14 ? 52 : 60;
            int imgSizePx = LibUtil.dipToPix(mContext, imgSize);
            int menuSize = baseTextSize <= 10 ? 24 : baseTextSize <= 12 ? 32 : baseTextSize <= 14 ? 40 : 48;
            int menuSizePx = LibUtil.dipToPix(mContext, menuSize);
            // New LinearLayout params replace any margins or weight the layout gave these views.
            mImageView.setLayoutParams(new LinearLayout.LayoutParams(imgSizePx, imgSizePx));
            mImageViewMenu.setLayoutParams(new LinearLayout.LayoutParams(menuSizePx, menuSizePx));
        }

        /**
         * Only the title color is compared; when it already matches the theme, the secondary lines
         * are assumed to match too and are left untouched.
         */
        public void updateItemColor()
        {
            int currentColor = mTextView.getTextColors().getDefaultColor();
            int themeColor = Global.Theme.textColor;
            if(currentColor == themeColor)return;

            mTextView.setTextColor(Global.Theme.textColor);
            mTextViewSecondary.setTextColor(Global.Theme.textColorSecondary);
            mTextViewTertiary.setTextColor(Global.Theme.textColorSecondary);
            mTextViewExtra.setTextColor(Global.Theme.textColorSecondary);
        }

        @Override
        public void onClick(View view) 
        {
            // The menu icon is tested first and the item image second; any other view, including
            // the row itself, counts as an item click.
            if(view.equals(mImageViewMenu))
            {
                if(mItemMenuClickListener != null)
                {
                    mItemMenuClickListener.onItemMenuClick(mImageViewMenu, getPosition());
                }
            }
            else if(view.equals(mImageView))
            {
                // Toggling goes through setItemChecked so the FileItem and the background change
                // together before the listener hears of it.
                boolean checked = !mRecyclerItem.checked;
                setItemChecked(checked);
                if(mItemCheckedChanged != null) 
                {
                    mItemCheckedChanged.onItemCheckedChanged(super.itemView, getPosition(), checked);
                }
            }
            else
            {
                if(mItemClickListener != null) 
                {
                    mItemClickListener.onItemClick(super.itemView, getPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View view)
        {
            // Returning true consumes the long press; with no listener it returns false so normal
            // handling continues.
            if(mItemLongClickListener != null)
            {
                mItemLongClickListener.onItemLongClick(super.itemView, getPosition());
                return true;
            }
            return false;
        }        
    }

    private final Context mContext;
    private List<FileItem> mItemList;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private OnItemMenuClickListener mItemMenuClickListener;
    private OnItemCheckedChanged mItemCheckedChanged;

    /**
     * Indexed by Calendar.MONTH, which runs from 0 to 11.
     */
    private final String[] months= {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * One Calendar is reused by getInfoString for each bound row, and curYear is read once when
     * the adapter is built.
     */
    private final Calendar cal = Calendar.getInstance();
    private final int curYear = cal.get(Calendar.YEAR);

    private int mAdapterMode = MODE_NAME_INFO_AND_MENU;

    public RecyclerAdapter(Context context, List<FileItem> itemList) 
    {
        mContext = context;
        mItemList = itemList;
    }

    public void setAdapterMode(int mode)
    {
        mAdapterMode = mode;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) 
    {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item, parent, false);        
        return new RecyclerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        boolean showMenu = true;
        FileItem item = mItemList.get(position);
        String secondaryText = "";
        if(mAdapterMode == MODE_NAME_AND_PATH)
        {
            secondaryText = item.path;
            showMenu = false;
        }
        else
        {
            // Archive entries show their perm string in place of the date and size summary.
            secondaryText = !item.isArc ? getInfoString(item) : item.perm;
        }
        
        RecyclerItemViewHolder recyclerItemViewHolder = (RecyclerItemViewHolder) holder;
        recyclerItemViewHolder.setRecyclerItem(item);
        recyclerItemViewHolder.setItemImage(item.image);
        recyclerItemViewHolder.setItemText(item.name);
        recyclerItemViewHolder.setItemTextSecondary(secondaryText);
        // Cleared on every bind so a recycled row does not keep lines from an earlier item.
        recyclerItemViewHolder.setItemTextTertiary(null);
        recyclerItemViewHolder.setItemTextExtra(null);
        recyclerItemViewHolder.setItemMenu(showMenu);
        recyclerItemViewHolder.setItemChecked(item.checked);
        recyclerItemViewHolder.updateItemSize();
        recyclerItemViewHolder.updateItemColor();
    }
    /**
     * Builds "month day yearOrTime" and then appends "  |  " with a readable size for
     * non-directory entries; any step that throws leaves the text built so far.
     */
    private String getInfoString(FileItem item)
    {
        String infoStr = "";
        // A positive time in milliseconds wins; timeStr is only used when time is zero or
        // negative.
        if(item.time > 0)
        {
            try
            {
                cal.setTimeInMillis(item.time);
                int year = cal.get(Calendar.YEAR);
                // The minute is zero-padded, so five past two in the afternoon prints as 14:05.
                int minute = cal.get(Calendar.MINUTE);
                // A stamp in the current year shows hour and minute after month and day, while one
                // from another year shows the year instead.
                String yearOrTime = year != curYear ? (year +"") : (cal.get(Calendar.HOUR_OF_DAY) +":"+ (minute < 10 ? "0" : "") + minute);
                infoStr = months[cal.get(Calendar.MONTH)] +" "+ cal.get(Calendar.DAY_OF_MONTH) +" "+ yearOrTime;
            }
            catch(Exception ex) 
            {
                //NOP
            }
        }
        else if(item.timeStr != null)
        {
            try
            {
                // When LibFile.bb is empty, timeStr is parsed as "year-month-day time" split on
                // single spaces; otherwise it is shown unchanged.
                if(LibFile.bb.isEmpty())
                {
                    // Fewer than two parts, or non-numeric fields, throw and are caught below,
                    // leaving infoStr empty before the size step.
                    String[] arr = item.timeStr.split(" ");
                    String datePart = arr[0];
                    String timePart = arr[1];
                    
                    arr = datePart.split("-");
                    int month = Integer.parseInt(arr[1]);
                    int day = Integer.parseInt(arr[2]);
                    int year = Integer.parseInt(arr[0]);
                    String yearOrTime = year != curYear ? arr[0] : timePart;
                    // The month in the string is 1-based, so 3 maps to months[2], "Mar".
                    infoStr = months[month-1] +" "+ day +" "+ yearOrTime;
                }
                else
                {
                    infoStr = item.timeStr;
                }
            }
            catch(Exception ex) 
            {
                //NOP
            }
        }
        // A type of "d" gets no size, and a null type skips it as well.
        if(item.type != null && !item.type.equals("d"))
        {
            try
            {
                // sizeStr is preferred when present; if it fails to parse, the exception is caught
                // and infoStr keeps only the date part.
                infoStr += item.sizeStr != null ? ("  |  " + LibFile.readableSize(Long.parseLong(item.sizeStr))) 
                                                : ("  |  " + LibFile.readableSize(item.size));
            }
            catch(Exception ex) 
            {
                //NOP
            }
        }
        return infoStr;
    }

    @Override
    public int getItemCount() 
    {
        // A null list yields zero rows.
        return mItemList == null ? 0 : mItemList.size();
    }

    public List<FileItem> getList()
    {
        return mItemList;
    }

    /**
     * Only swaps the reference; no change notification is issued here.
     */
    public void setList(List<FileItem> list)
    {
        mItemList = list;
    }

    /**
     * Returns Object, so callers cast the result to FileItem.
     */
    public Object getItem(int pos)
    {
        return mItemList.get(pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) 
    {
        mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener)
    {
        mItemLongClickListener = listener;
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener listener)
    {
        mItemMenuClickListener = listener;
    }

    public void setOnItemCheckedChanged(OnItemCheckedChanged listener)
    {
        mItemCheckedChanged = listener;
    }

    @Override
    public long getItemId(int position) 
    {
        // The id equals the position, so it follows the row slot rather than the item.
        return position;
    }
}
