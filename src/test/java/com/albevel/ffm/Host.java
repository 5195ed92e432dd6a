package com.albevel.ffm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests: the system delivering the intents the app starts for FloatingWindow,
 * and the user granting permissions in settings.
 */
public class Host {
    private static ServiceController<FloatingWindow> sController;
    private static int sStartId = 0;

    // intents the app started for other services (e.g. HideNotifService), kept in order
    public static final List<Intent> otherStarted = new ArrayList<>();

    // the one FloatingWindow, made on first use (again after it stopped itself, as the system would)
    public static FloatingWindow service() {
        if (sController == null || sController.get().getApplication() != RuntimeEnvironment.getApplication()) {
            sController = Robolectric.buildService(FloatingWindow.class).create();
            setRunning(true);
        }
        return sController.get();
    }

    // delivers every intent started for FloatingWindow until none are left
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !FloatingWindow.class.getName().equals(intent.getComponent().getClassName())) {
                otherStarted.add(intent);
                continue;
            }
            FloatingWindow service = service();
            service.onStartCommand(intent, 0, ++sStartId);
            idle();
            // a service that stopped itself is destroyed; the next intent makes a new one
            if (sController != null && sController.get() == service && shadowOf(service).isStoppedBySelf()) {
                sController.destroy();
                sController = null;
                setRunning(false);
            }
        }
    }

    // pumps until cond holds, for at most 10 s; the main looper's clock moves on with the time
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 10 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static StandOutUIWindow window(int id) {
        return StandOutWindow.sWindowCache.getCache(id, FloatingWindow.class);
    }

    // for @Before: no windows, no service, no pending intents, shared state at its start values
    public static void reset() {
        StandOutWindow.sWindowCache = new StandOutCache();
        sController = null;
        setRunning(false);
        otherStarted.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // receivers of earlier windows must not hear this test's broadcasts
        try {
            Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Global.wCount = 0;
        Global.cAction = -1;
        Global.cBoard.clear();
        LibFile.stopSearch = false;
    }

    // what a user grants in settings for ActivityMain's walk
    public static void grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        app.getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE).edit()
                .putBoolean("FFM_overlay_from_background", true).commit();
        // all-files access: Environment.isExternalStorageManager reads the app op, and needs the
        // device's primary external dir listed
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        try {
            Field f = ShadowEnvironment.class.getDeclaredField("externalDirs");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<File> dirs = (List<File>) f.get(null);
            if (dirs.isEmpty()) dirs.add(Environment.getExternalStorageDirectory());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
    }

    // what ActivityManager.getRunningServices tells of FloatingWindow
    private static void setRunning(boolean running) {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, FloatingWindow.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    // the user's tap on a view: down and up at its centre
    public static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // the shown view whose text is text
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
