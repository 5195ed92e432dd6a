package com.albevel.ffm;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * SKELETON: the file manager window, to be written.
 */
public class FloatingFileManager extends LinearLayout {
    public FloatingFileManager(Context context, FrameLayout frame, int windowId) {
        super(context);
    }

    public void onReceiveData(int fromId, int requestCode, Bundle data) {
    }

    public String getCurrentPath() {
        return null;
    }

    public void assignUIWindow(StandOutUIWindow uiWindow) {
    }

    public void close() {
    }
}
