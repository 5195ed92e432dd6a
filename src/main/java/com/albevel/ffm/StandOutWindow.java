package com.albevel.ffm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * SKELETON: the floating window service, to be written.
 */
public abstract class StandOutWindow extends Service {
    public static final int PERSISTENT_NOTIFICATION_ID = 1;
    public static StandOutCache sWindowCache = new StandOutCache();

    public static void show(Context context, Class<? extends StandOutWindow> cls, int id, int type) {
    }

    public static void hide(Context context, Class<? extends StandOutWindow> cls, int id) {
    }

    public static void close(Context context, Class<? extends StandOutWindow> cls, int id) {
    }

    public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId, int requestCode,
            Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
    }

    public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id, int type) {
        return new Intent(context, cls);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract View createAndAttachView(int id, int type, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, StandOutUIWindow window);

    public abstract int getAppIcon();

    public abstract String getAppName();

    public int getFlags(int id, int type) { return 0; }
    public StandOutUIWindow getWindow(int id) { return sWindowCache.getCache(id, getClass()); }
    public int getType(int id) { return 0; }
    public boolean isExistingId(int id) { return false; }
    public Animation getShowAnimation(int id) { return null; }
    public Animation getHideAnimation(int id) { return null; }
    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {}
    public int getHiddenIcon(int id) { return getAppIcon(); }
    protected int getWindowIcon(int id, int type) { return getAppIcon(); }
    protected String getWindowName(int id, int type) { return getAppName(); }
    public String getPersistentNotificationTitle(int id) { return getAppName(); }
    public String getPersistentNotificationMessage(int id) { return ""; }
    public Intent getPersistentNotificationIntent(int id) { return null; }
    public Bitmap getHiddenLargeIcon(int id) { return null; }
    public String getHiddenNotificationTitle(int id) { return getAppName(); }
    public String getHiddenNotificationMessage(int id) { return ""; }
    public Intent getHiddenNotificationIntent(int id) { return null; }
    public boolean onShow(int id, int type, StandOutUIWindow window) { return false; }
    public boolean onClose(int id, int type, StandOutUIWindow window) { return false; }
    public boolean onHide(int id, int type, StandOutUIWindow window) { return false; }
    public boolean onBringToFront(int id, StandOutUIWindow window) { return false; }
    public void onResize(int id, StandOutUIWindow window, View view, MotionEvent event) {}
    public void onMove(int id, StandOutUIWindow window, View view, MotionEvent event) {}

    public static class StandOutLayoutParams extends WindowManager.LayoutParams {
        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
            super(w, h, TYPE_APPLICATION_OVERLAY, 0, android.graphics.PixelFormat.TRANSLUCENT);
            x = xpos;
            y = ypos;
        }
    }
}
