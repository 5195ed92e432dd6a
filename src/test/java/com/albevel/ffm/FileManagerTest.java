/*
 * Drives floating file manager windows under Robolectric on a phone-sized configuration, covering
 * browsing, storage volumes, opening files in the editor or in another app, search, the app
 * manager, settings and unreadable folders. Before each test, setUp clears the preferences file,
 * resets and grants Host, puts the shared text size back to 12 and makes a fresh folder under
 * external storage, kept in the static root. The static helpers open a window on a folder, find
 * rows in its list, press bottom-bar buttons and popup entries, and idle the main looper.
 * FileOperationsTest imports these helpers and calls setUp itself, so both classes share app and
 * root through these static fields.
 */
package com.albevel.ffm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// a phone-sized screen: the window is 14 x 19 twentieths of its shorter side
@Config(qualifiers = "w411dp-h891dp")
public class FileManagerTest {
    /**
     * Static so that FileOperationsTest's static imports read the values set by the latest setUp;
     * both fields are reassigned before every test.
     */
    static Application app;
    static File root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A synchronous commit wipes every stored preference, so a theme, text size or root
        // setting saved by an earlier test cannot reach this one's windows.
        app.getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE).edit().clear().commit();
        Host.reset();
        Host.grantAll();
        // The text size is a static that outlives a test; the text-size test relies on starting
        // from 12.
        Global.Theme.textSize = 12;
        // nanoTime in the name gives each test a folder of its own, so files left by earlier tests
        // never show in this one's listings.
        root = new File(Environment.getExternalStorageDirectory(), "fm" + System.nanoTime());
        root.mkdirs();
    }

    // ---- helpers shared with FileOperationsTest

    static File write(File file, String text) throws Exception {
        // Missing parent folders are made first, so a nested path such as tree/x/y.txt can be
        // written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        // Decodes as UTF-8, the same charset write encodes with, so contents compare as exact
        // text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // a file manager window opened on a folder, as FloatingFileSearch opens one
    static FloatingFileManager open(File folder) {
        // Each open takes the next id from the shared counter; the tests address the first window
        // of a test as 1 and the next as 2, and one test sets the counter to 10 to get window 11.
        Global.wCount++;
        Bundle data = new Bundle();
        data.putString("PATH", folder.getPath());
        FloatingWindow.open(app, Global.wCount, 10, data, 0);
        Host.pump();
        FloatingFileManager fm = fm(Global.wCount);
        // The wait holds until the manager reports this folder as its current path, so callers
        // never see the window before it has gone there.
        Host.waitFor(() -> folder.getPath().equals(fm.getCurrentPath()));
        // Lets the list lay out its rows for the new folder before callers look them up.
        settle();
        return fm;
    }

    /**
     * Casts the window's attachedView, so asking for a window that holds something other than a
     * file manager throws ClassCastException.
     */
    static FloatingFileManager fm(int id) {
        return (FloatingFileManager) Host.window(id).attachedView;
    }

    static void settle() {
        // Runs main-looper tasks due within the next 100 ms of the fake clock, enough for layout
        // passes and short posted delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // the row of the named entry, scrolled into view
    static View row(View window, String name) {
        // Searches the adapter rather than the on-screen children, because rows scrolled out of
        // view have no view; scrolling to the match and settling binds its view holder before
        // itemView is read.
        RecyclerView rv = window.findViewById(R.id.recyclerView);
        RecyclerAdapter adapter = (RecyclerAdapter) rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The first entry with the exact name wins; no match throws an AssertionError that
            // names it.
            if (((FileItem) adapter.getItem(i)).name.equals(name)) {
                rv.scrollToPosition(i);
                settle();
                return rv.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static boolean hasRow(View window, String name) {
        // Reads the adapter, so an entry counts even while its row is off screen.
        RecyclerAdapter adapter = (RecyclerAdapter) ((RecyclerView) window.findViewById(R.id.recyclerView)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) if (((FileItem) adapter.getItem(i)).name.equals(name)) return true;
        return false;
    }


    /**
     * Clicks the bottom-bar child at position, counted from 0: in these tests 0 is Storage, or
     * Paste while the clipboard holds items, 1 search, 2 the app manager, 3 the new-entry menu and
     * 4 settings.
     */
    static void bar(FloatingFileManager fm, int position) {
        ((ViewGroup) fm.findViewById(R.id.bottom_bar)).getChildAt(position).performClick();
        settle();
    }

    static View menu() {
        // The content view of the popup the application showed last, which is the menu just opened
        // by the caller.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    static void menuItem(View row, String item) {
        // The row's menu icon opens the popup; settling lets it show before its entry is looked up
        // by text.
        row.findViewById(R.id.iv_item_menu).performClick();
        settle();
        Host.tap(Host.withText(menu(), item));
    }

    static void settings(FloatingFileManager fm, String item, String choice) {
        // Opens settings with the fifth bar button, taps the setting's row by its label, then
        // clicks the choice by its text in the same sliding panel.
        bar(fm, 4);
        Host.tap(Host.withText(fm.findViewById(R.id.panelSlide), item));
        Host.withText(fm.findViewById(R.id.panelSlide), choice).performClick();
        settle();
    }

    // ---- browse, storage, open

    @Test
    public void browsesIntoAFolderAndBackToTheSameScrollPosition() {
        // Forty folders, d00 to d39, more than one screen holds; with .. at position 0, folder dNN
        // sits at adapter position NN + 1.
        for (int i = 0; i < 40; i++) new File(root, String.format("d%02d", i)).mkdir();
        FloatingFileManager fm = open(root);
        View w = Host.window(1);
        RecyclerView rv = w.findViewById(R.id.recyclerView);
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        // Puts adapter position 20, folder d19, at the top of the list before opening it.
        lm.scrollToPositionWithOffset(20, 0);
        settle();
        rv.findViewHolderForAdapterPosition(20).itemView.performClick();
        Host.waitFor(() -> new File(root, "d19").getPath().equals(fm.getCurrentPath()));
        assertEquals("d19", ((TextView) w.findViewById(R.id.title)).getText().toString());
        row(w, "..").performClick();
        Host.waitFor(() -> root.getPath().equals(fm.getCurrentPath()));
        settle();
        // Coming back restores the earlier first visible position, 20, rather than starting again
        // at the top.
        assertEquals(20, lm.findFirstVisibleItemPosition());
        // the fast scroller dragged to its bottom shows the last row, d39 after ".."
        View scroller = w.findViewById(R.id.fast_scroller);
        long t = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 1, scroller.getHeight(), 0));
        settle();
        // 40 folders plus .. make 41 rows, positions 0 to 40, so a last visible position of 40
        // means d39 is shown.
        assertEquals(40, lm.findLastVisibleItemPosition());
    }

    @Test
    public void opensAVolumeChosenFromTheStorageList() throws Exception {
        write(new File(root, "onvolume.txt"), "x");
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // Registers a mounted volume whose folder is the test folder, labelled Test volume, so
        // choosing that label must navigate there.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("vol1", root, "Test volume", Process.myUserHandle(), "mounted").build());
        // Starting from the external storage root means reaching root can only come from the
        // chosen volume.
        FloatingFileManager fm = open(Environment.getExternalStorageDirectory());
        bar(fm, 0);
        Host.tap(Host.withText(fm.findViewById(R.id.panelSlide), "Test volume"));
        Host.waitFor(() -> root.getPath().equals(fm.getCurrentPath()));
        assertTrue(hasRow(Host.window(1), "onvolume.txt"));
    }

    @Test
    public void opensATextFileInTheEditorAndReloadsWhenItWasSaved() throws Exception {
        File text = write(new File(root, "a.txt"), "hi");
        FloatingFileManager fm = open(root);
        row(Host.window(1), "a.txt").performClick();
        Host.pump();
        // The click on a.txt opens the editor as window 2; the wait holds until its box shows the
        // file's text.
        Host.waitFor(() -> Host.window(2) != null && ((EditText) Host.window(2).findViewById(R.id.box)).getText().toString().equals("hi"));
        ((EditText) Host.window(2).findViewById(R.id.box)).setText("changed");
        Host.tap(Host.window(2).findViewById(R.id.bar_btn4));
        // Checked straight after the tap, so the save must already have reached the file.
        assertEquals("changed", read(text));
        // b.txt is written behind the manager's back; it only appears in window 1 if closing the
        // editor makes the manager reload its folder.
        write(new File(root, "b.txt"), "new");
        FloatingWindow.close(app, 2);
        Host.waitFor(() -> hasRow(Host.window(1), "b.txt"));
    }

    @Test
    public void handsAnotherFileToAViewer() throws Exception {
        write(new File(root, "p.png"), "png");
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // One activity handling ACTION_VIEW for image/png gives the png a viewer to go to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("image/png");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        open(root);
        row(Host.window(1), "p.png").performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The intent carries a URI from the app's own provider authority, together with the PNG
        // type.
        assertEquals("com.albevel.ffm.provider", started.getData().getAuthority());
        assertEquals("image/png", started.getType());
    }

    @Test
    public void searchFindsTheFileAndItsResultOpensTheFolder() throws Exception {
        File sub = new File(root, "sub");
        write(new File(sub, "needle.txt"), "x");
        FloatingFileManager fm = open(root);
        bar(fm, 1);
        View panel = fm.findViewById(R.id.panelSlide);
        ((EditText) panel.findViewById(R.id.edit_text)).setText("needle*");
        Host.tap(panel.findViewById(R.id.button_positive));
        Host.pump();
        // Results open in a second window.
        Host.waitFor(() -> Host.window(2) != null && hasRow(Host.window(2), "needle.txt"));
        row(Host.window(2), "needle.txt").performClick();
        // Clicking the result moves window 1, not the search window, to sub, the folder that holds
        // the file.
        Host.waitFor(() -> sub.getPath().equals(fm.getCurrentPath()));
    }

    @Test
    public void opensTheAppManager() {
        FloatingFileManager fm = open(root);
        bar(fm, 2);
        Host.pump();
        assertTrue(Host.window(2).attachedView instanceof FloatingAppManager);
    }

    // ---- settings

    @Test
    public void appliesAThemeAndATextSizeInEveryOpenWindow() {
        new File(root, "d").mkdir();
        FloatingFileManager fm = open(root);
        // Two windows on the same folder, so each check also covers a window other than the one
        // whose settings changed.
        open(root);
        settings(fm, "Theme", "Solid dark");
        // Solid dark is stored as 1 under FFM_theme; the default of -1 makes a missing key fail.
        assertEquals(1, app.getSharedPreferences("FFM_prefs_file", 0).getInt("FFM_theme", -1));
        for (int id = 1; id <= 2; id++) assertEquals(R.drawable.standout_body_solid_dark, Host.window(id).frameResId);
        settings(fm, "Text size", "16");
        assertEquals(16, Global.Theme.textSize);
        TextView name = row(Host.window(2), "d").findViewById(R.id.tv_item);
        // With 16 chosen, a row name in window 2 measures 18 px, two more than the chosen size.
        assertEquals(18f, name.getTextSize(), 0.1f);
        // at density 1.0 the title left by 12 (14 px) has the number of the next choice, 14
        settings(fm, "Text size", "12");
        settings(fm, "Text size", "14");
        View row = row(Host.window(2), "d");
        assertEquals(16f, ((TextView) row.findViewById(R.id.tv_item)).getTextSize(), 0.1f);
        // After choosing 14, the name shows 16 px, two more than the choice, while the secondary
        // line shows the chosen 14.
        assertEquals(14f, ((TextView) row.findViewById(R.id.tv_item_secondary)).getTextSize(), 0.1f);
    }

    @Test
    public void rootListsTheRootFolderThroughSu() {
        FloatingFileManager fm = open(root);
        settings(fm, "Root access", "On");
        assertTrue(LibFile.ROOT);
        bar(fm, 0);
        // The root entry of the storage list, found by its string resource, moves the window to /.
        Host.tap(Host.withText(fm.findViewById(R.id.panelSlide), app.getString(R.string.selector_root)));
        Host.waitFor(() -> "/".equals(fm.getCurrentPath()));
        // A proc entry shows that / was actually listed.
        assertTrue(hasRow(Host.window(1), "proc"));
    }

    @Test
    public void notificationSettingSendsItsBroadcastAndAsksItsPermission() {
        FloatingFileManager fm = open(root);
        settings(fm, "Persistent notification", "Off");
        Intent asked = shadowOf(app).getNextStartedActivity();
        // Turning the notification off asks for the notification listener permission and hides
        // window 1 while the request is pending.
        assertEquals("PERM_NOTIF_LST_SRV", asked.getAction());
        assertEquals(View.GONE, Host.window(1).getVisibility());
        // the user grants the listener; ActivityPerm answers with the request code
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        // The reply carries back the request code taken from the intent that asked, together with
        // the granted result.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("PERM_NOTIF_LST_SRV")
                .putExtra("activity_perm_request_code", asked.getIntExtra("activity_perm_request_code", -1))
                .putExtra("activity_perm_extra_data", "PERMISSION_GRANTED"));
        settle();
        assertEquals(View.VISIBLE, Host.window(1).getVisibility());
        Intent filter = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // The last broadcast names the persistent notification's id as the one to hide.
        assertEquals(StandOutWindow.PERSISTENT_NOTIFICATION_ID, filter.getIntExtra(NotificationListener.NOTIFICATION_TO_HIDE_ID, -1));

        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        settings(fm, "Persistent notification", "On");
        filter = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // With posting denied, turning the notification on broadcasts cancel-snooze for the same
        // id, then asks to post and hides the window again.
        assertEquals(StandOutWindow.PERSISTENT_NOTIFICATION_ID, filter.getIntExtra(NotificationListener.NOTIFICATION_TO_CANCEL_SNOOZE_ID, -1));
        Intent post = shadowOf(app).getNextStartedActivity();
        assertEquals("PERM_NOTIF_POST_V2", post.getAction());
        assertEquals(View.GONE, Host.window(1).getVisibility());
        // denied for good earlier, with "Don't show this again" ticked: the refusal shows the window again
        String notif = android.Manifest.permission.POST_NOTIFICATIONS;
        // Each preference holds a comma-terminated list of permissions, here only
        // POST_NOTIFICATIONS.
        app.getSharedPreferences("FFM_prefs_file", 0).edit().putString(ActivityPerm.PERM_DENIED_BEFORE, notif + ",")
                .putString(ActivityPerm.PERM_CHECKBOX_FLAG, notif + ",").commit();
        // Built from the very intent the manager started, so the activity carries the same extras.
        ActivityPerm perm = Robolectric.buildActivity(ActivityPerm.class, post).setup().get();
        perm.onRequestPermissionsResult(ActivityPerm.PERMISSION_NOTIF_POST_V2_REQUEST_CODE, new String[] {notif},
                new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(perm).getResultCode());
        // The refusal cancels the activity's result and makes window 1 visible again.
        assertEquals(View.VISIBLE, Host.window(1).getVisibility());
    }

    @Test
    public void aFolderThatCannotBeReadGivesItsMessage() {
        File gone = new File(root, "gone");
        gone.mkdir();
        FloatingFileManager fm = open(root);
        // The row is taken while the folder still exists; the folder is deleted before the click,
        // so the manager opens a path that is gone.
        View goneRow = row(Host.window(1), "gone");
        gone.delete();
        goneRow.performClick();
        Host.waitFor(() -> fm.findViewById(R.id.panelDialog).getVisibility() == View.VISIBLE);
        assertNotNull(Host.withText(fm.findViewById(R.id.panelDialog), app.getString(R.string.fm_err_read)));
        // The read error shows in the dialog panel and the window stays on root.
        assertEquals(root.getPath(), fm.getCurrentPath());
    }
}
