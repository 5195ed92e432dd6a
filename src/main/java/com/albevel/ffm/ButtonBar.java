package com.albevel.ffm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal bar of equal buttons, each an icon above its label. A tap reports the button's
 * position in the order the buttons were added.
 */
public class ButtonBar extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context mContext;
    private OnItemClickListener mItemClickListener;

    public ButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(HORIZONTAL);
    }

    public void resetBottomBar() {
        removeAllViews();
    }

    public void addButton(Drawable icon, String label) {
        int padding = LibUtil.dipToPix(mContext, 4);
        TextView button = new TextView(mContext);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, padding, 0, padding);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        button.setTextColor(Global.Theme.textColorUI);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        button.setText(label);
        // the position is the button's index among the bar's children when it is tapped
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) mItemClickListener.onItemClick(view, indexOfChild(view));
            }
        });
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
}
