/*
 * Drives the floating windows through FloatingWindow.open and Host. The tests cover opening,
 * bringing a window to front, drag and resize within the display, pinch, focus, hiding with a
 * notification, a refused close, the persistent notification preference, themes and the
 * notification listener. screen() returns the views Robolectric's window manager holds, and the
 * newest or front window is last, so index checks tell which window is on top. Each test starts
 * after Host.reset with a notes.txt holding "first line".
 */
package com.albevel.ffm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StandOutWindowTest {
    private Application app;
    private File textFile;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "fw");
        dir.mkdirs();
        textFile = new File(dir, "notes.txt");
        try (FileWriter w = new FileWriter(textFile)) {
            w.write("first line");
        }
    }

    private StandOutUIWindow openText(int id) {
        Bundle data = new Bundle();
        data.putString("PATH", textFile.getPath());
        // Window type 20 with PATH opens the file in the text editor.
        FloatingWindow.open(app, id, 20, data, 0);
        Host.pump();
        return Host.window(id);
    }

    private StandOutUIWindow openSearch(int id) {
        // Type 30 with no data opens a search window.
        FloatingWindow.open(app, id, 30, null, 0);
        Host.pump();
        return Host.window(id);
    }

    private List<View> screen() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // one gesture on v: pointer 0 from (x, y) by (dx, dy)
    private static void drag(View v, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static MotionEvent twoFingers(long t, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The two pointers get ids 0 and 1.
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // Both pointers at once, with no meta or button state, precision 1 on both axes, and
        // device, edge flags, source and flags all 0.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void openShowsWindowWithTitleAndViewAndData() {
        StandOutUIWindow window = openText(1);

        assertEquals(1, screen().size());
        assertSame(window, screen().get(0));
        FloatingPlainText editor = (FloatingPlainText) window.attachedView;
        // The editor sits inside the window's body, not directly in the window.
        assertSame(window.findViewById(R.id.window_body), editor.getParent());
        assertEquals(textFile.getPath(), editor.getCurrentPath());
        assertEquals("notes.txt", text(window, R.id.title));
        EditText box = editor.findViewById(R.id.box);
        // The file loads after the window opens, so the test waits for the text.
        Host.waitFor(() -> box.getText().toString().equals("first line"));
    }

    @Test
    public void secondOpenOfSameIdBringsItToFrontWithoutNewWindow() {
        StandOutUIWindow first = openSearch(1);
        StandOutUIWindow second = openSearch(2);
        assertSame(second, screen().get(1));

        // a result handed back, as FloatingFileSearch does, with another request code
        Bundle result = new Bundle();
        result.putString("PATH", textFile.getParent());
        // Same id 1 with another type (31) and a result: no third window appears, window 1 moves
        // to the top, and its type stays 30.
        FloatingWindow.open(app, 1, 31, result, 2);
        Host.pump();

        assertSame(first, Host.window(1));
        assertEquals(2, screen().size());
        assertSame(first, screen().get(1));
        assertEquals(30, Host.service().getType(1));
    }

    @Test
    public void dragMovesAndPinchResizesWithinDisplay() {
        StandOutUIWindow window = openText(1);
        StandOutWindow.StandOutLayoutParams params = window.getLayoutParams();
        // A 400 by 500 display fixes the numbers the bounds checks below use.
        window.edit().setDisplaySize(400, 500).commit();
        assertEquals(0, params.x);
        int width = params.width;
        int height = params.height;

        // the title bar, beside the icon
        drag(window, 60, 15, 30, 40);
        assertEquals(30, params.x);
        assertEquals(40, params.y);

        // the body's border, beside the editor
        drag(window, 4, 150, -10, -20);
        assertEquals(20, params.x);
        assertEquals(20, params.y);

        // past the edge: it stops at the display's border
        drag(window, 60, 15, 1000, 1000);
        // The move is clamped so the right and bottom edges meet the display's: x = 400 - width, y
        // = 500 - height.
        assertEquals(400 - width, params.x);
        assertEquals(500 - height, params.y);

        // the resize handle in the corner
        drag(window, window.getWidth() - 5, window.getHeight() - 5, -20, -30);
        // The corner drag changes only the size, by exactly the pointer delta.
        assertEquals(width - 20, params.width);
        assertEquals(height - 30, params.height);

        // two fingers drawn apart to double their distance: bigger, still inside
        drag(window, 60, 15, -1000, -1000);
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The second finger starts 40 across and 30 down from the first, a distance of 50.
        window.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 130));
        // It now sits 80 across and 60 down, a distance of 100, twice the start, so the size
        // doubles up to the display's size.
        window.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 100, 100, 180, 160));
        assertEquals(Math.min(400, (width - 20) * 2), params.width);
        assertEquals(Math.min(500, (height - 30) * 2), params.height);
    }

    @Test
    public void tapOnBackWindowBringsItToFrontWithFocus() {
        StandOutUIWindow back = openSearch(1);
        StandOutUIWindow front = openSearch(2);
        // The newest window takes the focus.
        assertTrue(front.focused);

        // A drag of zero length is a tap on the back window's title bar.
        drag(back, 60, 15, 0, 0);

        assertSame(back, screen().get(1));
        assertTrue(back.focused);
        assertFalse(front.focused);
        // The not-focusable flag is cleared, so the window can take key input.
        assertEquals(0, back.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // a tap on a control of the window now behind reaches the control too
        View close = front.findViewById(R.id.window_close);
        Rect r = new Rect();
        close.getDrawingRect(r);
        // The close button's rect in window coordinates, so the tap lands on its centre.
        front.offsetDescendantRectToMyCoords(close, r);
        drag(front, r.centerX(), r.centerY(), 0, 0);
        Host.pump();
        // The tap closed window 2 even though it was no longer in front.
        assertNull(Host.window(2));
    }

    @Test
    public void hideTakesItOffScreenAndItsNotificationShowsItAgain() throws Exception {
        StandOutUIWindow window = openText(1);

        window.findViewById(R.id.window_hide).performClick();
        Host.waitFor(() -> screen().isEmpty());

        // Hidden, not closed: the same window object is still kept under id 1.
        assertSame(window, Host.window(1));
        Notification n = shadowOf(notifications()).getNotification(1001);
        assertEquals(app.getString(R.string.pt_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(textFile.getPath(), n.extras.getString(Notification.EXTRA_TEXT));
        // Sending the notification's intent shows the same window again, removes the notification
        // and keeps its type.
        n.contentIntent.send();
        Host.pump();

        assertSame(window, screen().get(0));
        assertEquals(20, Host.service().getType(1));
        assertNull(shadowOf(notifications()).getNotification(1001));
    }

    @Test
    public void closeIsRefusedWhileTextIsUnsavedAndLastCloseStopsService() {
        // a new file holds unsaved text from the start
        Bundle data = new Bundle();
        data.putString("PATH", new File(textFile.getParent(), "new.txt").getPath());
        data.putBoolean("NEWFILE", true);
        FloatingWindow.open(app, 1, 20, data, 0);
        Host.pump();
        StandOutUIWindow window = Host.window(1);
        FloatingPlainText editor = (FloatingPlainText) window.attachedView;
        FloatingWindow service = Host.service();

        // The close is refused while the text is unsaved: the window stays on screen.
        window.findViewById(R.id.window_close).performClick();
        Host.pump();
        assertSame(window, Host.window(1));
        assertEquals(1, screen().size());

        // the editor asks; "No" drops the change and closes
        Host.tap(editor.findViewById(R.id.panelDialog).findViewById(R.id.button_negative));
        Host.pump();
        assertNull(Host.window(1));
        assertTrue(screen().isEmpty());
        // Closing the last window stops the service.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void persistentNotificationFollowsPreference() {
        openSearch(1);
        Notification n = shadowOf(Host.service()).getLastForegroundNotification();
        // With default preferences, the service runs in the foreground with its persistent
        // notification on the StandOutWindow channel.
        assertEquals(StandOutWindow.PERSISTENT_NOTIFICATION_ID, shadowOf(Host.service()).getLastForegroundNotificationId());
        assertEquals("notification_channel_StandOutWindow", n.getChannelId());

        Host.reset();
        // The preference is turned off before the next open, so the window opens without a
        // foreground notification.
        app.getSharedPreferences("FFM_prefs_file", 0).edit().putBoolean("SHOW_PERSISTENT_NOTIFICATION", false).commit();
        openSearch(1);
        assertNotNull(Host.window(1));
        assertNull(shadowOf(Host.service()).getLastForegroundNotification());
    }

    @Test
    public void applyThemeChangesBackgroundAndTitleColour() {
        StandOutUIWindow window = openSearch(1);
        View content = window.findViewById(R.id.content);

        Global.applyTheme(app, window, 1);

        GradientDrawable expected = (GradientDrawable) ContextCompat.getDrawable(app, R.drawable.standout_body_solid_dark_focused);
        // Theme 1 is expected to give the dark focused body colour and the light primary title
        // colour.
        assertEquals(expected.getColor(), ((GradientDrawable) content.getBackground()).getColor());
        assertEquals(ContextCompat.getColor(app, R.color.color_text_primary_light),
                ((TextView) window.findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void notificationListenerSnoozesAndHidesOnlyWithoutFloatingWindow() {
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        ShadowNotificationListenerService shadow = Shadow.extract(listener);
        // One active notification with the app's package and persistent id, posted to the listener
        // below.
        shadow.addActiveNotification("com.albevel.ffm", StandOutWindow.PERSISTENT_NOTIFICATION_ID, new Notification());
        StatusBarNotification sbn = listener.getActiveNotifications()[0];
        android.content.SharedPreferences prefs = app.getSharedPreferences("FFM_prefs_file", 0);

        // snoozed while off; back on, FloatingWindow runs: nothing to hide
        openSearch(1);
        prefs.edit().putBoolean("SHOW_PERSISTENT_NOTIFICATION", false).commit();
        listener.onNotificationPosted(sbn);
        prefs.edit().putBoolean("SHOW_PERSISTENT_NOTIFICATION", true).commit();
        listener.onNotificationPosted(sbn);
        Host.pump();
        // While the service runs, turning the preference off and on starts no other service.
        assertTrue(Host.otherStarted.isEmpty());

        // again with no window left: the service stopped, so HideNotifService removes it
        FloatingWindow.close(app, 1);
        Host.pump();
        prefs.edit().putBoolean("SHOW_PERSISTENT_NOTIFICATION", false).commit();
        listener.onNotificationPosted(sbn);
        prefs.edit().putBoolean("SHOW_PERSISTENT_NOTIFICATION", true).commit();
        listener.onNotificationPosted(sbn);
        Host.pump();
        assertEquals(1, Host.otherStarted.size());
        assertEquals(HideNotifService.class.getName(), Host.otherStarted.get(0).getComponent().getClassName());
        // The started intent names the notification to hide by its id.
        assertEquals(StandOutWindow.PERSISTENT_NOTIFICATION_ID, Host.otherStarted.get(0).getIntExtra("notification_to_hide_id", 0));
    }
}
