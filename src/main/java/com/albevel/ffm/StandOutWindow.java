/*
 * Runs floating overlay windows from an Android service. The static helpers put an action, a
 * window id and extras into an intent and start the target subclass's service, and onStartCommand
 * hands each action to showWindow, hideWindow, closeWindow or onReceiveData. Windows are kept in a
 * static cache keyed by id and service class. Shown windows are attached to the WindowManager.
 * Hidden ones stay cached but leave the screen and post a notification that shows them again.
 * Creating a window can move the service into the foreground, and closing the last cached window
 * of the class stops the service.
 */
package com.albevel.ffm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;

/**
 * The floating window service. Each window is a StandOutUIWindow added to the WindowManager as an
 * overlay. The static methods send intents to the window class's service, and onStartCommand
 * carries them out there.
 */
public abstract class StandOutWindow extends Service {
    /**
     * The persistent notification always uses this one id, so a service has at most one;
     * hidden-window ids are offset by 1000 to stay clear of it.
     */
    public static final int PERSISTENT_NOTIFICATION_ID = 1;
    public static final String NOTIFICATION_CHANNEL_ID = "notification_channel_StandOutWindow";
    /**
     * Static, so it is shared by every StandOutWindow subclass in the process; each lookup also
     * passes getClass(), so entries of different subclasses with the same id are kept apart.
     */
    public static StandOutCache sWindowCache = new StandOutCache();

    /**
     * onStartCommand compares the intent action against these strings; an intent with any other
     * action does nothing.
     */
    public static final String ACTION_SHOW = "SHOW";
    public static final String ACTION_HIDE = "HIDE";
    public static final String ACTION_CLOSE = "CLOSE";
    public static final String ACTION_SEND_DATA = "SEND_DATA";

    // a hidden window's notification id is this plus the window id
    private static final int HIDDEN_NOTIFICATION_ID_BASE = 1000;

    private WindowManager mWindowManager;
    private NotificationManager mNotificationManager;
    private Handler mHandler;
    /**
     * Set once startForeground has posted the persistent notification, so later windows do not
     * post it again; cleared when the last window closes.
     */
    private boolean mForeground = false;
    private StandOutUIWindow mFocusedWindow = null;
    /**
     * The window last added or raised; bringWindowToFront returns early for it, and removeWindow
     * clears it so a re-added window is not taken as already on top.
     */
    private StandOutUIWindow mFrontWindow = null;

    /**
     * Only sends the intent; the window is shown later in onStartCommand of cls's service, which
     * need not be the caller's class.
     */
    public static void show(Context context, Class<? extends StandOutWindow> cls, int id, int type) {
        context.startService(getShowIntent(context, cls, id, type));
    }

    public static void hide(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).setAction(ACTION_HIDE).putExtra("id", id));
    }

    public static void close(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).setAction(ACTION_CLOSE).putExtra("id", id));
    }

    /**
     * fromCls travels as its class name and windowClass turns it back on receipt; a null or
     * unloadable name arrives as a null class.
     */
    public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId, int requestCode,
            Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        Intent intent = new Intent(context, toCls).setAction(ACTION_SEND_DATA);
        intent.putExtra("id", toId);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("data", data);
        intent.putExtra("fromCls", fromCls == null ? null : fromCls.getName());
        intent.putExtra("fromId", fromId);
        context.startService(intent);
    }

    /**
     * Also used for the hidden-window notification, so tapping it replays an ordinary show.
     */
    public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id, int type) {
        return new Intent(context, cls).setAction(ACTION_SHOW).putExtra("id", id).putExtra("type", type);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Main-looper handler that runs the delayed view removal after a hide animation.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a restart by the system has no intent and no windows to bring back
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;

        // A missing id extra reads as 0, so such an intent acts on window 0; a missing type
        // likewise reads as 0.
        int id = intent.getIntExtra("id", 0);
        String action = intent.getAction();
        if (action.equals(ACTION_SHOW)) showWindow(id, intent.getIntExtra("type", 0));
        if (action.equals(ACTION_HIDE)) hideWindow(id);
        if (action.equals(ACTION_CLOSE)) closeWindow(id);
        if (action.equals(ACTION_SEND_DATA)) {
            // data only reaches a window that exists
            if (isExistingId(id)) {
                Bundle data = intent.getBundleExtra("data");
                // A missing bundle is replaced by an empty one, so onReceiveData never gets null
                // data.
                onReceiveData(id, intent.getIntExtra("requestCode", 0), data == null ? new Bundle() : data,
                        windowClass(intent.getStringExtra("fromCls")), intent.getIntExtra("fromId", 0));
            }
        }
        // Handled actions also return START_NOT_STICKY, so the system does not recreate the
        // service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; all control goes through startService intents.
        return null;
    }

    public abstract View createAndAttachView(int id, int type, FrameLayout frame);

    /**
     * Called only when a window is first created, before it is cached.
     */
    public abstract StandOutLayoutParams getParams(int id, StandOutUIWindow window);

    public abstract int getAppIcon();

    public abstract String getAppName();

    public int getFlags(int id, int type) { return 0; }
    /**
     * Looks up the cache with this service's class, so windows of other subclasses are invisible
     * here.
     */
    public StandOutUIWindow getWindow(int id) { return sWindowCache.getCache(id, getClass()); }
    public boolean isExistingId(int id) { return sWindowCache.isCached(id, getClass()); }

    // the type the window was created with; a later show with another type leaves it
    public int getType(int id) {
        StandOutUIWindow window = getWindow(id);
        return window == null ? 0 : window.type;
    }

    /**
     * Returning null skips the animation: addWindow then attaches without animating, and
     * hideWindow removes the view at once.
     */
    public Animation getShowAnimation(int id) { return AnimationUtils.loadAnimation(this, android.R.anim.fade_in); }
    public Animation getHideAnimation(int id) { return AnimationUtils.loadAnimation(this, android.R.anim.fade_out); }
    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {}
    public int getHiddenIcon(int id) { return getAppIcon(); }
    protected int getWindowIcon(int id, int type) { return getAppIcon(); }
    protected String getWindowName(int id, int type) { return getAppName(); }
    public String getPersistentNotificationTitle(int id) { return getAppName(); }
    public String getPersistentNotificationMessage(int id) { return ""; }
    /**
     * With null the persistent notification has no tap action.
     */
    public Intent getPersistentNotificationIntent(int id) { return null; }
    public Bitmap getHiddenLargeIcon(int id) { return null; }
    public String getHiddenNotificationTitle(int id) { return getAppName(); }
    public String getHiddenNotificationMessage(int id) { return ""; }
    /**
     * getType yields 0 for a window not in the cache.
     */
    public Intent getHiddenNotificationIntent(int id) { return getShowIntent(this, getClass(), id, getType(id)); }

    // the on* callbacks that return a boolean cancel their action by returning true
    public boolean onShow(int id, int type, StandOutUIWindow window) { return false; }
    public boolean onClose(int id, int type, StandOutUIWindow window) { return false; }
    public boolean onHide(int id, int type, StandOutUIWindow window) { return false; }
    public boolean onBringToFront(int id, StandOutUIWindow window) { return false; }
    public void onResize(int id, StandOutUIWindow window, View view, MotionEvent event) {}
    public void onMove(int id, StandOutUIWindow window, View view, MotionEvent event) {}

    /**
     * Creates the window the first time; a window that exists is brought back if hidden and put
     * in front, keeping its type.
     */
    private void showWindow(int id, int type) {
        // Three cases: no cached window creates one, a hidden one is restored, and a shown one is
        // only raised.
        StandOutUIWindow window = getWindow(id);
        if (window == null) {
            window = new StandOutUIWindow(this, id, type);
            // both are asked before caching: getParams offsets from the windows already open, and
            // the animation of a new window is not the one of a restored window
            window.setLayoutParams(getParams(id, window));
            window.applyLayout();
            Animation animation = getShowAnimation(id);
            // The window is cached before onShow and taken out again if onShow cancels, so a
            // cancelled first show leaves nothing cached and nothing on screen.
            sWindowCache.putCache(id, getClass(), window);
            if (onShow(id, type, window)) {
                sWindowCache.removeCache(id, getClass());
                return;
            }
            addWindow(window, animation);
            // Only a newly created window can start foreground mode; restoring a hidden one does
            // not.
            startForeground(id, window);
        } else if (!window.shown) {
            Animation animation = getShowAnimation(id);
            // A restored window keeps the type it was created with, not the one in the show
            // intent.
            if (onShow(id, window.type, window)) return;
            // The window is visible again, so its hidden notification (id 1000 + window id, e.g.
            // 1003 for window 3) is withdrawn.
            mNotificationManager.cancel(HIDDEN_NOTIFICATION_ID_BASE + id);
            addWindow(window, animation);
        } else {
            bringWindowToFront(window);
        }
        // Every show that onShow does not cancel ends with this window focused.
        focusWindow(window);
    }

    private void hideWindow(int id) {
        final StandOutUIWindow window = getWindow(id);
        // Hiding a missing or already hidden window does nothing, and onHide is not asked.
        if (window == null || !window.shown) return;
        if (onHide(id, window.type, window)) return;

        // built first: its large icon is a snapshot of the window as it is
        mNotificationManager.notify(HIDDEN_NOTIFICATION_ID_BASE + id, hiddenNotification(id));
        // Cleared before the animation starts so the delayed runnable can tell whether a show came
        // in during the fade.
        window.shown = false;
        unfocusWindow(window);

        Animation animation = getHideAnimation(id);
        if (animation == null) {
            removeWindow(window);
            return;
        }
        window.getChildAt(0).startAnimation(animation);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // a show in the meantime keeps it
                if (!window.shown) removeWindow(window);
            }
        }, animation.getDuration());
    }

    private void closeWindow(int id) {
        StandOutUIWindow window = getWindow(id);
        // Hidden windows can be closed too; only a missing window is ignored.
        if (window == null) return;
        // onClose may keep the window, e.g. while its text is unsaved
        if (onClose(id, window.type, window)) return;

        // Withdraws the notification a hidden window may have left.
        mNotificationManager.cancel(HIDDEN_NOTIFICATION_ID_BASE + id);
        window.shown = false;
        unfocusWindow(window);
        removeWindow(window);
        // getCacheSize counts only this class, so windows of other subclasses do not keep this
        // service running.
        sWindowCache.removeCache(id, getClass());

        // the last window is gone: the service ends with it
        if (sWindowCache.getCacheSize(getClass()) == 0) {
            // stopForeground(true) also removes the persistent notification.
            if (mForeground) stopForeground(true);
            mForeground = false;
            stopSelf();
        }
    }

    private void addWindow(StandOutUIWindow window, Animation animation) {
        window.shown = true;
        // A window shown again before its delayed removal ran is still attached; skipping addView
        // avoids adding the same view twice, which WindowManager rejects.
        if (window.getParent() == null) mWindowManager.addView(window, window.getLayoutParams());
        mFrontWindow = window;
        if (animation != null) window.getChildAt(0).startAnimation(animation);
    }

    private void removeWindow(StandOutUIWindow window) {
        // Stops any running fade so it does not keep going on a detached view.
        window.getChildAt(0).clearAnimation();
        if (window.getParent() != null) mWindowManager.removeView(window);
        if (mFrontWindow == window) mFrontWindow = null;
    }

    void updateWindow(StandOutUIWindow window) {
        // Detached windows are not updated; their params are applied the next time addWindow
        // attaches them.
        if (window.getParent() != null) mWindowManager.updateViewLayout(window, window.getLayoutParams());
    }

    void focusWindow(StandOutUIWindow window) {
        // Only one window is focused at a time; the previous one loses focus first.
        if (mFocusedWindow != null && mFocusedWindow != window) mFocusedWindow.setFocused(false);
        mFocusedWindow = window;
        window.setFocused(true);
    }

    void unfocusWindow(StandOutUIWindow window) {
        if (mFocusedWindow == window) mFocusedWindow = null;
        window.setFocused(false);
    }

    void bringWindowToFront(StandOutUIWindow window) {
        // Hidden windows and the current front window are left as they are.
        if (window == mFrontWindow || !window.shown) return;
        if (onBringToFront(window.id, window)) return;
        // the window manager puts the last added view on top
        if (window.getParent() != null) mWindowManager.removeView(window);
        // Removing and re-adding with the same params moves the view above the other overlays.
        mWindowManager.addView(window, window.getLayoutParams());
        mFrontWindow = window;
    }

    /**
     * While windows exist the service runs in the foreground, with the persistent notification
     * unless the window's flags ask for none.
     */
    private void startForeground(int id, StandOutUIWindow window) {
        // Once in the foreground, later windows skip this; a window whose flags ask for no
        // persistent notification leaves mForeground false, so a later window can still start it.
        if (mForeground || StandOutUtils.isSet(window.flags, StandOutFlags.FLAG_NOTIFICATION_PERSISTENT_NONE)) return;

        NotificationCompat.Builder builder = notificationBuilder()
                .setSmallIcon(getAppIcon())
                .setContentTitle(getPersistentNotificationTitle(id))
                .setContentText(getPersistentNotificationMessage(id))
                .setOngoing(true);
        Intent intent = getPersistentNotificationIntent(id);
        // The persistent notification's pending intent uses request code 0.
        if (intent != null) builder.setContentIntent(PendingIntent.getService(this, 0, intent, pendingIntentFlags()));
        Notification notification = builder.build();

        // the specialUse foreground service type that the manifest declares
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(PERSISTENT_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(PERSISTENT_NOTIFICATION_ID, notification);
        mForeground = true;
    }

    private Notification hiddenNotification(int id) {
        NotificationCompat.Builder builder = notificationBuilder()
                .setSmallIcon(getHiddenIcon(id))
                .setContentTitle(getHiddenNotificationTitle(id))
                .setContentText(getHiddenNotificationMessage(id))
                .setLargeIcon(getHiddenLargeIcon(id))
                .setAutoCancel(true);
        // tapping it shows the window again; the window id keeps each window's intent apart
        Intent intent = getHiddenNotificationIntent(id);
        if (intent != null) builder.setContentIntent(PendingIntent.getService(this, id, intent, pendingIntentFlags()));
        return builder.build();
    }

    private NotificationCompat.Builder notificationBuilder() {
        // Runs on every notification build; re-creating a channel that already exists leaves it in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.standout_channel), NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
    }

    private static int pendingIntentFlags() {
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so a repeated hide
        // carries the current intent; FLAG_IMMUTABLE is added from API 23, so API 23 and later get
        // both flags and earlier ones only the first.
        return PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends StandOutWindow> windowClass(String name) {
        try {
            // The cast is unchecked at runtime; any exception, including a null or unknown name,
            // yields null.
            return (Class<? extends StandOutWindow>) Class.forName(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Position and size of a window, from the top left of the display.
     */
    public static class StandOutLayoutParams extends WindowManager.LayoutParams {
        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
            // not focusable until focused, so keys and the keyboard stay with the app below
            super(w, h, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                    FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH | FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // Top-left gravity makes x and y plain offsets, e.g. xpos 50 and ypos 100 place the
            // window 50 px from the left and 100 px from the top.
            gravity = Gravity.TOP | Gravity.LEFT;
            x = xpos;
            y = ypos;
        }
    }
}
