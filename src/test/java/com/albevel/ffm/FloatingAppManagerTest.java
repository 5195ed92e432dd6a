/*
 * Tests the floating app manager window, always opened as window 4, against packages installed in
 * Robolectric's package manager, each with an apk file and a data folder made under external
 * storage. setUp installs a user app, a system app and a disabled app. open stores the root
 * preference, opens the window and waits for a title ending in a bracketed count, which marks a
 * loaded list. Helpers read the listed names, open a row's popup menu, tap panel rows and buttons,
 * and touch views without idling the looper so a running job can be stopped part way. The tests
 * cover the four lists, app info, the system screens used without root, the pm commands and
 * backups used with root.
 */
package com.albevel.ffm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatingAppManagerTest {
    /**
     * Every open and Host.window lookup in this class uses this one id.
     */
    private static final int WID = 4;
    private Application app;
    private PackageManager pm;
    private File pkgs;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.grantAll();
        // A static flag that would otherwise carry over from an earlier test.
        LibFile.BUSY = false;
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        pkgs = new File(Environment.getExternalStorageDirectory(), "am_pkgs");
        install("com.ex.alpha", "Alpha", 0);
        install("com.ex.sys", "Sysapp", ApplicationInfo.FLAG_SYSTEM);
        install("com.ex.off", "Offapp", 0);
        // com.ex.off is disabled after install, so it belongs only in the disabled list.
        pm.setApplicationEnabledSetting("com.ex.off", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    @After
    public void tearDown() {
        // Runs after every test, including those opened with root on.
        LibFile.shOpen(false);
    }

    // an installed package whose apk and data folder are files made here
    private void install(String pkg, String label, int flags) throws Exception {
        // The apk holds the text apk of plus the package name, and the data folder has one file
        // under files and one under cache, so copies and clears can be checked by content.
        File dir = new File(pkgs, pkg);
        new File(dir, "data/files").mkdirs();
        new File(dir, "data/cache").mkdirs();
        Files.write(new File(dir, "base.apk").toPath(), ("apk of " + pkg).getBytes());
        Files.write(new File(dir, "data/files/prefs.txt").toPath(), "saved".getBytes());
        Files.write(new File(dir, "data/cache/tmp.bin").toPath(), "cached".getBytes());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = flags;
        ai.enabled = true;
        // sourceDir and dataDir point at the files just made, so the manager works on real paths.
        ai.sourceDir = new File(dir, "base.apk").getPath();
        ai.dataDir = new File(dir, "data").getPath();
        ai.targetSdkVersion = 34;
        ai.minSdkVersion = 26;
        ActivityInfo act = new ActivityInfo();
        act.name = pkg + ".MainActivity";
        act.packageName = pkg;
        act.applicationInfo = ai;
        ServiceInfo srv = new ServiceInfo();
        srv.name = pkg + ".SyncService";
        srv.packageName = pkg;
        srv.applicationInfo = ai;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.4";
        pi.versionCode = 14;
        // Two permissions, one activity and one service, version 1.4 code 14: exactly what the
        // info test expects to read back.
        pi.requestedPermissions = new String[] {"android.permission.INTERNET", "android.permission.CAMERA"};
        pi.activities = new ActivityInfo[] {act};
        pi.services = new ServiceInfo[] {srv};
        pi.applicationInfo = ai;
        shadowOf(pm).installPackage(pi);
        shadowOf(pm).setApplicationIcon(pkg, new ColorDrawable(0xFF40A040));
    }

    private void open(boolean root) {
        // FFM_root is written before the window opens.
        app.getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE).edit().putBoolean("FFM_root", root).commit();
        FloatingWindow.open(app, WID, 40, null, 1);
        Host.pump();
        Host.waitFor(this::loaded);
    }

    // waits for the list of that mode to be loaded
    private void listed(String mode) {
        // The mode is used inside a regex, so a title such as System apps [1] matches, and the
        // mode must hold no regex characters.
        Host.waitFor(() -> title().matches(mode + " \\[\\d+]"));
    }

    private boolean loaded() {
        // Any mode with a count counts as loaded.
        return title().matches(".* \\[\\d+]");
    }

    private String title() {
        return ((TextView) Host.window(WID).findViewById(R.id.title)).getText().toString();
    }

    private View view(int id) {
        return Host.window(WID).findViewById(id);
    }

    // the names listed, in order
    private String rows() {
        RecyclerView rv = (RecyclerView) view(R.id.recyclerView);
        StringBuilder sb = new StringBuilder();
        // Only attached children, the rows laid out on screen, are read.
        for (int i = 0; i < rv.getChildCount(); i++) {
            sb.append(((TextView) rv.getChildAt(i).findViewById(R.id.tv_item)).getText()).append(';');
        }
        return sb.toString();
    }


    private static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the item menu of the row named name, then its entry
    private void menu(String name, String entry) {
        RecyclerView rv = (RecyclerView) view(R.id.recyclerView);
        // withText may return a view deep inside a row; climbing parents until the RecyclerView's
        // direct child reaches the row, whose click opens its popup.
        View row = Host.withText(rv, name);
        assertNotNull(name + " listed", row);
        while (row.getParent() != rv) row = (View) row.getParent();
        row.performClick();
        idle();
        View item = Host.withText(shadowOf(app).getLatestPopupWindow().getContentView(), entry);
        Host.tap(item);
    }

    // a row of the panel dialog's list, or one of its buttons
    private void panel(String text) {
        Host.tap(panelView(text));
    }

    private View panelView(String text) {
        View v = Host.withText(view(R.id.panelDialog), text);
        // A text without an id is a label inside a clickable row, so its parent is returned; a
        // view with an id, such as a button, is returned as it is.
        return v.getId() == View.NO_ID ? (View) v.getParent() : v;
    }

    // down and up on v, the main looper left still: a job's thread reports to the panel only through it
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up both hit the view's centre, the up 10 ms after the down.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    private String message() {
        return ((TextView) view(R.id.panelDialog).findViewById(R.id.message)).getText().toString();
    }

    // the visible texts of a view tree, '|' between
    private static String texts(View v) {
        // Hidden views add nothing, subtree included; a TextView adds its text and a bar, and
        // other groups are walked in child order, giving text such as Offapp|This app is
        // disabled.|.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            // Any read failure gives an empty string, so a wait on a file not yet written keeps
            // polling instead of throwing.
            return "";
        }
    }

    @Test
    public void listsUserSystemDisabledAppsAndBackups() {
        open(false);
        String users = rows();
        assertTrue(users, users.contains("Alpha;"));
        // The user list holds Alpha but neither the system app nor the disabled one.
        assertFalse(users.contains("Sysapp") || users.contains("Offapp"));
        // a second reload while the first runs: the list holds each app once
        for (int i = 0; i < 2; i++)
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SYNC_APP_LIST").putExtra("activity_appl_request_code", 10200));
        Host.waitFor(this::loaded);
        SystemClock.sleep(300);
        // The 300 ms sleep and pump give a late second load time to finish before the names are
        // compared.
        Host.pump();
        assertEquals(users, rows());
        Host.tap(view(R.id.bar_btn1));
        listed("System apps");
        assertEquals("Sysapp;", rows());
        Host.tap(view(R.id.bar_btn2));
        Host.waitFor(() -> title().equals("Disabled apps [1]"));
        assertEquals("Offapp;", rows());
        Host.tap(view(R.id.bar_btn3));
        Host.waitFor(() -> title().equals("App backups [0]"));
        // With no backups the list is empty and the panel shows its message.
        assertEquals("There are no app backups.", message());
    }

    @Test
    public void infoShowsVersionsPermissionsActivitiesAndServicesAlsoOfADisabledApp() {
        open(false);
        Host.tap(view(R.id.bar_btn2));
        listed("Disabled apps");
        menu("Offapp", "App info");
        String info = texts(view(R.id.panelDialog));
        assertTrue(info, info.contains("Offapp|This app is disabled.|Version|Version name: 1.4\nVersion code: 14\nTarget SDK: 34\n"
                + "Minimum SDK: 26|Package|com.ex.off|APK path|" + pkgs + "/com.ex.off/base.apk|Permissions|INTERNET\nCAMERA|"
                + "Activities|com.ex.off.MainActivity|Services|com.ex.off.SyncService|"));
    }

    @Test
    public void settingsUninstallAndOpenStartTheirScreensAndTheListReloads() throws Exception {
        open(false);
        menu("Alpha", "App settings");
        // The menu starts ActivityAppl, built here from that intent; it starts the details screen
        // for a result.
        ActivityController<ActivityAppl> appl = Robolectric.buildActivity(ActivityAppl.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent screen = shadowOf(appl.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.ex.alpha", screen.getAction() + " " + screen.getData());
        install("com.ex.beta", "Beta", 0);
        shadowOf(appl.get()).receiveResult(screen, Activity.RESULT_OK, null);
        // Beta, installed before the result arrives, must appear, so an OK result reloads the
        // list, and ActivityAppl then finishes.
        Host.waitFor(() -> rows().contains("Beta;") && loaded());
        assertTrue(appl.get().isFinishing());

        menu("Beta", "Uninstall");
        appl = Robolectric.buildActivity(ActivityAppl.class, shadowOf(app).getNextStartedActivity()).setup();
        screen = shadowOf(appl.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE + " package:com.ex.beta", screen.getAction() + " " + screen.getData());
        shadowOf(pm).deletePackage("com.ex.beta");
        shadowOf(appl.get()).receiveResult(screen, Activity.RESULT_OK, null);
        // Lets posted work run for a second of fake time before the list without Beta is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.waitFor(() -> !rows().contains("Beta;") && loaded());

        ResolveInfo main = new ResolveInfo();
        main.activityInfo = pm.getPackageInfo("com.ex.alpha", PackageManager.GET_ACTIVITIES).activities[0];
        // Gives Alpha a launcher activity, so Open has something to start.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.ex.alpha"), main);
        menu("Alpha", "Open");
        assertEquals("com.ex.alpha.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutRootEachJobGivesItsMessageOrScreen() throws Exception {
        open(false);
        menu("Alpha", "Disable");
        // Without root, Disable only shows this message.
        assertEquals("This has no effect without root access.", message());
        File extCache = app.createPackageContext("com.ex.alpha", 0).getExternalCacheDirs()[0];
        // A subfolder in Alpha's external cache gives the clear something to remove.
        new File(extCache, "thumbs").mkdirs();
        menu("Alpha", "Clear cache or data");
        // Stop pressed while the job runs, before its end reaches the panel
        touch(panelView("Clear external cache"));
        touch(panelView("Stop"));
        // The job still ends with its message and the folder is gone, so a Stop after the job
        // began does not cut it short.
        Host.waitFor(() -> message().equals("The cache was cleared."));
        assertFalse(new File(extCache, "thumbs").exists());
        menu("Alpha", "Clear cache or data");
        panel("Clear cache");
        // Without root, clearing the internal cache or the data only tells the user to use the
        // system Storage screen.
        assertTrue(message().contains("go to Storage and tap Clear cache."));
        menu("Alpha", "Clear cache or data");
        panel("Clear data");
        assertTrue(message().contains("go to Storage and tap Clear data."));
        panel("OK");
        // OK then starts a screen carrying 10200 under SYNC_APP_LIST, the same code the reload
        // broadcast above uses.
        assertEquals(10200, shadowOf(app).getNextStartedActivity().getIntExtra("SYNC_APP_LIST", 0));
        Host.tap(view(R.id.bar_btn1));
        listed("System apps");
        menu("Sysapp", "Disable");
        assertTrue(message().startsWith("Without root, apps are disabled"));
        Host.tap(view(R.id.bar_btn2));
        Host.waitFor(() -> title().equals("Disabled apps [1]"));
        menu("Offapp", "Enable");
        assertTrue(message().startsWith("Without root, apps are enabled"));
        panel("OK");
        // Enable without root ends in a screen for the package's own URI.
        assertEquals("package:com.ex.off", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withRootPmDisablesEnablesClearsAndUninstalls() throws Exception {
        // the build's own log (pom.xml), not one shared with other builds
        File log = new File(System.getenv("FFM_PM_LOG"));
        // Removed first, so the log holds only this test's commands.
        log.delete();
        open(true);
        assertTrue(LibFile.ROOT);
        menu("Alpha", "Disable");
        panel("Confirm");
        // The dialog closing and the list reloading mark the disable as done.
        Host.waitFor(() -> view(R.id.panelDialog).getVisibility() == View.GONE && loaded());
        Host.tap(view(R.id.bar_btn2));
        Host.waitFor(() -> title().equals("Disabled apps [1]"));
        menu("Offapp", "Enable");
        Host.waitFor(() -> view(R.id.panelDialog).getVisibility() == View.GONE && loaded());
        Host.tap(view(R.id.bar_btn0));
        listed("User apps");
        menu("Alpha", "Clear cache or data");
        panel("Clear cache");
        Host.waitFor(() -> message().equals("The cache was cleared."));
        // Clearing the cache removes the cache folder but keeps files/prefs.txt.
        assertFalse(new File(pkgs, "com.ex.alpha/data/cache").exists());
        assertTrue(new File(pkgs, "com.ex.alpha/data/files/prefs.txt").exists());
        menu("Alpha", "Clear cache or data");
        panel("Clear data");
        panel("Confirm");
        Host.waitFor(() -> message().equals("The app data was cleared."));
        menu("Alpha", "Uninstall");
        panel("Confirm");
        Host.waitFor(() -> read(log).contains("uninstall"));
        // The log records each pm command once, in the order the jobs ran.
        assertEquals("pm disable com.ex.alpha\npm enable com.ex.off\npm clear com.ex.alpha\npm uninstall com.ex.alpha\n", read(log));
    }

    // Confirm and then Stop, while the job's thread waits on lock: it meets the stop first thing
    private void confirmAndStop(Object lock) {
        // Both touches happen while the test thread holds lock; the panel closing afterwards shows
        // the job ended after meeting the stop.
        synchronized (lock) {
            touch(panelView("Confirm"));
            touch(panelView("Stop"));
        }
        Host.waitFor(() -> view(R.id.panelDialog).getVisibility() == View.GONE);
    }

    @Test
    public void withRootBackupIsListedRestoredAndRemoved() throws Exception {
        open(true);
        File bk = new File(Environment.getExternalStorageDirectory(), "FFM/Backup/com.ex.alpha");
        // stopped at once: the panel closes and leaves no backup and no temporary folder
        menu("Alpha", "Back up");
        // The lock is the private mFilesDirLock of the service's base context, read by reflection;
        // the framework takes it when looking up the files folder.
        Context base = Host.service().getBaseContext();
        Field filesDirLock = base.getClass().getDeclaredField("mFilesDirLock");
        filesDirLock.setAccessible(true);
        confirmAndStop(filesDirLock.get(base));
        // Neither the backup nor the temporary folder under the files folder is left behind.
        assertFalse(bk.exists() || new File(app.getFilesDir(), "FFM/Backup").exists());

        menu("Alpha", "Back up");
        assertEquals("Back up app", ((TextView) view(R.id.panelDialog).findViewById(R.id.title)).getText().toString());
        panel("Confirm");
        Host.waitFor(() -> new File(bk, "com.ex.alpha/files/prefs.txt").exists());
        // restoredata starts with the label, package, apk path and data path, separated by
        // semicolons.
        assertTrue(read(new File(bk, "restoredata")).startsWith("Alpha;com.ex.alpha;" + pkgs + "/com.ex.alpha/base.apk;" + pkgs + "/com.ex.alpha/data;"));
        assertEquals("apk of com.ex.alpha", read(new File(bk, "base.apk")));

        Host.tap(view(R.id.bar_btn3));
        Host.waitFor(() -> title().equals("App backups [1]"));
        // The backup row shows the app's label followed by a Backup: line.
        assertTrue(texts(view(R.id.recyclerView)), texts(view(R.id.recyclerView)).startsWith("Alpha|Backup: "));
        File prefs = new File(pkgs, "com.ex.alpha/data/files/prefs.txt");
        Files.write(prefs.toPath(), "changed".getBytes());
        // stopped at once: the panel closes, nothing restored
        menu("Alpha", "Restore backup");
        // Message.sPoolSync guards the framework's Message pool, which Message.obtain takes, so
        // holding it stalls the job at its first message.
        confirmAndStop(Message.sPoolSync);
        assertEquals("changed", read(prefs));
        menu("Alpha", "Restore backup");
        panel("Confirm");
        Host.waitFor(() -> message().equals(app.getString(R.string.done)) && read(prefs).equals("saved"));
        // the restored data is the app's own: no other app reads or writes it
        assertFalse(Files.getPosixFilePermissions(prefs.toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertFalse(Files.getPosixFilePermissions(prefs.toPath()).contains(PosixFilePermission.OTHERS_WRITE));

        // a backup whose file names another folder restores into the app's own data folder
        File other = new File(Environment.getExternalStorageDirectory(), "other");
        Files.createDirectories(other.toPath());
        Files.write(new File(other, "keep.txt").toPath(), "kept".getBytes());
        File rd = new File(bk, "restoredata");
        // Points the data path stored in restoredata at the other folder.
        Files.write(rd.toPath(), read(rd).replace(pkgs + "/com.ex.alpha/data;", other + ";").getBytes());
        Host.tap(view(R.id.bar_btn3));
        Host.waitFor(() -> title().equals("App backups [1]"));
        Files.write(prefs.toPath(), "changed".getBytes());
        menu("Alpha", "Restore backup");
        panel("Confirm");
        Host.waitFor(() -> message().equals(app.getString(R.string.done)) && read(prefs).equals("saved"));
        // The other folder is left untouched, and the app's own prefs.txt is restored instead.
        assertEquals("kept", read(new File(other, "keep.txt")));

        menu("Alpha", "Delete backup");
        panel("Confirm");
        Host.waitFor(() -> title().equals("App backups [0]"));
        // Deleting removes the backup folder and empties the list.
        assertFalse(bk.exists());
    }
}
