package com.albevel.ffm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * SKELETON: the bottom bar of buttons, to be written.
 */
public class ButtonBar extends LinearLayout {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public ButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetBottomBar() {
    }

    public void addButton(Drawable icon, String label) {
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
    }
}
