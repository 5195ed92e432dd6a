package com.albevel.ffm;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * SKELETON: the window view, to be written.
 */
public class StandOutUIWindow extends FrameLayout {
    public int frameResId;
    public int focusResId;
    public int flags;
    public View attachedView;

    public StandOutUIWindow(Context context) {
        super(context);
    }

    @Override
    public StandOutWindow.StandOutLayoutParams getLayoutParams() {
        return (StandOutWindow.StandOutLayoutParams) super.getLayoutParams();
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {
        public Editor setDisplaySize(int width, int height) {
            return this;
        }

        public void commit() {
        }
    }
}
