/*
 * Robolectric tests for ActivityPerm, one request kind at a time. A static request method starts
 * the screen, open builds it from that intent, and dialog checks what it shows. The test then
 * answers as user and system, and assertReply checks the single local broadcast that comes back:
 * its action, the request code, the extra data and the activity result. That extra is the GRANTED
 * string, the directory the caller passed, or null on refusal. Settings-page flows share
 * settingsRequest, which runs the request once refused and once allowed. Native graphics mode lets
 * snap render a real dialog to a PNG.
 */
package com.albevel.ffm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityPermTest {
    /**
     * Extra carried by replies for plain permissions once granted; requests made with a directory
     * carry that directory instead.
     */
    private static final String GRANTED = "PERMISSION_GRANTED";
    private static final int POS = DialogInterface.BUTTON_POSITIVE;
    private static final int NEG = DialogInterface.BUTTON_NEGATIVE;

    private Application app;
    private SharedPreferences prefs;
    /**
     * Every reply broadcast in arrival order; assertReply removes them one at a time and demands
     * exactly one is pending.
     */
    private final List<Intent> replies = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preference file the screen keeps its background-overlay answer in, so a test
        // can preset it and read it back.
        prefs = app.getSharedPreferences("FFM_prefs_file", 0);
        IntentFilter filter = new IntentFilter();
        // All eight reply actions are registered, so a reply sent under the wrong action still
        // lands in replies and fails on its action rather than on the count.
        for (String action : new String[] {ActivityPerm.ACTION_DRAW_OVERLAYS_PERMISSION, ActivityPerm.ACTION_BACK_OVERLAYS_PERMISSION,
                ActivityPerm.ACTION_WRITE_STORAGE_PERMISSION, ActivityPerm.ACTION_MANAG_STORAGE_PERMISSION,
                ActivityPerm.ACTION_SAF_SELECTION_PERMISSION, ActivityPerm.ACTION_NOTIF_LST_SRV_PERMISSION,
                ActivityPerm.ACTION_NOTIF_POST_V1_PERMISSION, ActivityPerm.ACTION_NOTIF_POST_V2_PERMISSION})
            filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Removes the receiver so it collects no more replies once the test is over.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void overlayScreenShowsItsDialogAndReports() throws Exception {
        // 400 is any caller code; the reply must carry it back unchanged.
        ActivityPerm.requestDrawOverlaysPermission(app, 400);
        ActivityPerm perm = open();
        AlertDialog dialog = dialog(R.string.app_name, str(R.string.perm_overlays), R.string.perm_takemethere, R.string.cancel);
        // Writes the rendered dialog to target/perm_overlay_dialog.png, so a target directory must
        // exist when tests run.
        snap(dialog, "perm_overlay_dialog.png");
        // back on the dialog cancels it
        dialog.cancel();
        // A cancelled dialog replies with null data and RESULT_CANCELED.
        assertReply(perm, ActivityPerm.ACTION_DRAW_OVERLAYS_PERMISSION, 400, null);

        // The same request then goes through settings, where allowing is done by switching the
        // overlay shadow on.
        settingsRequest(() -> ActivityPerm.requestDrawOverlaysPermission(app, 400), ActivityPerm.ACTION_DRAW_OVERLAYS_PERMISSION, 400,
                R.string.perm_overlays, R.string.cancel, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, () -> ShadowSettings.setCanDrawOverlays(true), GRANTED);
    }

    @Test
    public void allFilesAccessIsAskedInSettings() {
        // A directory under the shadow external storage, registered as the device's one external
        // volume below.
        String dir = tempDir();
        // the device: one external volume, all-files access not yet allowed
        ShadowEnvironment.addExternalDir(dir);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        int uid = app.getApplicationInfo().uid;
        // MODE_DEFAULT leaves the op undecided, so the screen has to ask.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Once allowed, this reply carries the directory passed in, not GRANTED.
        settingsRequest(() -> ActivityPerm.requestManageStoragePermission(app, 460, dir), ActivityPerm.ACTION_MANAG_STORAGE_PERMISSION, 460,
                R.string.perm_manage, R.string.cancel, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                () -> appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED), dir);
    }

    @Test
    public void notificationListenerIsAskedInSettings() {
        // The flattened component is the form the secure setting lists, so writing it below marks
        // this listener enabled.
        String listener = new ComponentName(app, NotificationListener.class).flattenToString();
        settingsRequest(() -> ActivityPerm.requestNotificationListenerPermission(app, 550), ActivityPerm.ACTION_NOTIF_LST_SRV_PERMISSION, 550,
                R.string.perm_notiflistener, R.string.cancel, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                () -> Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener), GRANTED);
    }

    @Test
    public void backgroundOverlayAnswerIsStored() {
        // commit writes at once, so the false value is there before the screen reads it.
        prefs.edit().putBoolean("FFM_overlay_from_background", false).commit();
        // back from settings the stored answer counts
        ActivityPerm.requestBackOverlaysPermission(app, 401);
        ActivityPerm perm = open();
        // The positive button opens the app details page; that page gives no result code to check.
        dialog(R.string.app_name, str(R.string.perm_overlaybg), R.string.perm_takemethere, R.string.perm_alreadygranted).getButton(POS).performClick();
        // -1 skips the request-code check. With the page cancelled and the stored answer still
        // false, the reply is null.
        shadowOf(perm).receiveResult(settings(perm, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, -1), Activity.RESULT_CANCELED, null);
        assertReply(perm, ActivityPerm.ACTION_BACK_OVERLAYS_PERMISSION, 401, null);
        // "already allowed" stores the answer and reports it granted
        ActivityPerm.requestBackOverlaysPermission(app, 401);
        perm = open();
        // The negative button here is the already-granted one.
        dialog(R.string.app_name, str(R.string.perm_overlaybg), R.string.perm_takemethere, R.string.perm_alreadygranted).getButton(NEG).performClick();
        assertReply(perm, ActivityPerm.ACTION_BACK_OVERLAYS_PERMISSION, 401, GRANTED);
        assertTrue(prefs.getBoolean("FFM_overlay_from_background", false));
    }

    @Test
    public void treeSelectionKeepsTheChosenTree() {
        String dir = tempDir();
        // 10101 is the caller's code; the picker itself is started with the screen's own SAF code.
        ActivityPerm.requestSAFPermission(app, 10101, dir);
        ActivityPerm perm = open();
        // This dialog has no title, and its message is not read through getMessageTextView, so
        // title 0 and message null skip those checks.
        AlertDialog dialog = dialog(0, null, R.string.ok, R.string.cancel);
        // The explanatory text is looked for among the shown TextViews of the window instead.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(str(R.string.perm_saf_v30)));
        dialog.getButton(NEG).performClick();
        assertReply(perm, ActivityPerm.ACTION_SAF_SELECTION_PERMISSION, 10101, null);

        ActivityPerm.requestSAFPermission(app, 10101, dir);
        perm = open();
        dialog(0, null, R.string.ok, R.string.cancel).getButton(POS).performClick();
        Intent picker = settings(perm, Intent.ACTION_OPEN_DOCUMENT_TREE, ActivityPerm.PERMISSION_SAF_SELECTION_REQUEST_CODE);
        // The picker must ask for a persistable grant, because the screen keeps a persisted
        // permission on the chosen tree.
        assertTrue((picker.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0);
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
        // The picker returns a tree for the primary volume of the external storage provider.
        shadowOf(perm).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertReply(perm, ActivityPerm.ACTION_SAF_SELECTION_PERMISSION, 10101, dir);
        assertEquals(Activity.RESULT_OK, shadowOf(perm).getResultCode());
        // The tree comes back in the activity result under TREE_URI and as a persisted URI
        // permission. The broadcast carries only the directory.
        assertEquals(tree, shadowOf(perm).getResultIntent().getParcelableExtra(ActivityPerm.TREE_URI));
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void postNotificationsDeniedThenAllowed() {
        String[] notif = {Manifest.permission.POST_NOTIFICATIONS};
        // The denial message is built from two strings; the denied-for-good case below adds a
        // third.
        String message = str(R.string.perm_denied_notification) + str(R.string.perm_denied_msg_retry);
        // denied at the prompt: the retry dialog, cancelled
        ActivityPerm.requestPostNotificationsPermission(app, 435);
        ActivityPerm perm = open();
        // The system prompt uses the screen's V1 code, not the caller's 435.
        prompt(perm, ActivityPerm.PERMISSION_NOTIF_POST_V1_REQUEST_CODE, notif);
        // With the rationale shown, a denial counts as an ordinary one, so the dialog offers a
        // retry.
        setRationale(notif[0], true);
        perm.onRequestPermissionsResult(ActivityPerm.PERMISSION_NOTIF_POST_V1_REQUEST_CODE, notif, new int[] {PackageManager.PERMISSION_DENIED});
        dialog(R.string.perm_denied, message, R.string.retry, R.string.cancel).getButton(NEG).performClick();
        assertReply(perm, ActivityPerm.ACTION_NOTIF_POST_V1_PERMISSION, 435, null);

        // denied for good: only settings are offered, with no checkbox; allowed there
        ActivityPerm.requestPostNotificationsPermission(app, 435);
        perm = open();
        // With no rationale after a denial, the denial counts as for good: the message gains the
        // settings line and the positive button opens settings.
        setRationale(notif[0], false);
        perm.onRequestPermissionsResult(ActivityPerm.PERMISSION_NOTIF_POST_V1_REQUEST_CODE, notif, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = dialog(R.string.perm_denied, message + str(R.string.perm_denied_msg_settings), R.string.perm_takemethere, R.string.cancel);
        // Unlike the storage flow, this dialog has no never-show-again box.
        assertNull(find(dialog.getWindow().getDecorView(), CheckBox.class));
        dialog.getButton(POS).performClick();
        Intent settings = settings(perm, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ActivityPerm.PERMISSION_NOTIF_POST_V1_REQUEST_CODE);
        // The details page is opened for this app's own package.
        assertEquals("package:com.albevel.ffm", settings.getDataString());
        // Granted while the page is open; the screen checks the permission on return, so
        // RESULT_CANCELED still yields GRANTED.
        shadowOf(app).grantPermissions(notif);
        shadowOf(perm).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertReply(perm, ActivityPerm.ACTION_NOTIF_POST_V1_PERMISSION, 435, GRANTED);

        // the checkbox variant, allowed at the prompt
        ActivityPerm.requestPostNotificationsPermissionWithCheckbox(app, 436);
        perm = open();
        prompt(perm, ActivityPerm.PERMISSION_NOTIF_POST_V2_REQUEST_CODE, notif);
        perm.onRequestPermissionsResult(ActivityPerm.PERMISSION_NOTIF_POST_V2_REQUEST_CODE, notif, new int[] {PackageManager.PERMISSION_GRANTED});
        assertReply(perm, ActivityPerm.ACTION_NOTIF_POST_V2_PERMISSION, 436, GRANTED);
    }

    @Test
    public void storageDeniedOnceThenForGood() {
        String dir = tempDir();
        // Both storage permissions are asked in one prompt and checked in this order.
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        int code = ActivityPerm.PERMISSION_WRITE_STORAGE_REQUEST_CODE;
        String message = str(R.string.perm_denied_storage) + str(R.string.perm_denied_msg_retry);
        ActivityPerm.requestStoragePermissions(app, 450, dir);
        ActivityPerm perm = open();
        // The first prompt is kept so that the retry can be shown to ask afresh.
        ShadowActivity.PermissionsRequest first = prompt(perm, code, storage);
        // denied once: retry asks again
        setRationale(storage[0], true);
        // This denial goes through answer rather than the callback, because the retry below starts
        // a new prompt, which needs the open one ended.
        answer(perm, code, storage, denied);
        dialog(R.string.perm_denied, message, R.string.retry, R.string.cancel).getButton(POS).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A different request object shows that a new prompt was made.
        assertNotSame(first, prompt(perm, code, storage));
        // denied for good: settings and the checkbox, ticked
        setRationale(storage[0], false);
        perm.onRequestPermissionsResult(code, storage, denied);
        AlertDialog dialog = dialog(R.string.perm_denied, message + str(R.string.perm_denied_msg_settings), R.string.perm_takemethere, R.string.cancel);
        // The denied-for-good dialog for storage has a checkbox with the never-show-again text.
        CheckBox never = find(dialog.getWindow().getDecorView(), CheckBox.class);
        assertEquals(str(R.string.perm_nevershowagain), never.getText().toString());
        // Ticking it stores the choice that the next request below follows.
        never.performClick();
        dialog.getButton(POS).performClick();
        Intent settings = settings(perm, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, code);
        shadowOf(app).grantPermissions(storage);
        shadowOf(perm).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Granted while in settings, the reply carries the directory.
        assertReply(perm, ActivityPerm.ACTION_WRITE_STORAGE_PERMISSION, 450, dir);

        // the ticked box: a later denial for good shows no dialog and answers as a refusal
        ActivityPerm.requestStoragePermissions(app, 450, dir);
        perm = open();
        // Clears the dialog record, so the null check sees only what this request would show.
        ShadowDialog.reset();
        perm.onRequestPermissionsResult(code, storage, denied);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertReply(perm, ActivityPerm.ACTION_WRITE_STORAGE_PERMISSION, 450, null);

        // allowed at the prompt
        ActivityPerm.requestStoragePermissions(app, 450, dir);
        perm = open();
        // Both granted at the prompt: no dialog, and the reply carries the directory at once.
        perm.onRequestPermissionsResult(code, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertReply(perm, ActivityPerm.ACTION_WRITE_STORAGE_PERMISSION, 450, dir);
    }

    // a request answered in a settings page: cancelled it reports null, allowed there it reports granted
    private void settingsRequest(Runnable request, String action, int code, int message, int negative,
                                 String settingsAction, Runnable allow, String granted) {
        request.run();
        ActivityPerm perm = open();
        // The first round refuses on the dialog and expects a null reply with no settings page.
        dialog(R.string.app_name, str(message), R.string.perm_takemethere, negative).getButton(NEG).performClick();
        assertReply(perm, action, code, null);

        request.run();
        perm = open();
        dialog(R.string.app_name, str(message), R.string.perm_takemethere, negative).getButton(POS).performClick();
        // -1 checks the settings page by action alone.
        Intent settings = settings(perm, settingsAction, -1);
        // allow runs between the page starting and its result, so the screen's check on return
        // sees the grant.
        allow.run();
        shadowOf(perm).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertReply(perm, action, code, granted);
        // A granted reply pairs with RESULT_OK even though the page returned RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(perm).getResultCode());
    }

    // the permission screen as its request method started it
    private ActivityPerm open() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The request method must start ActivityPerm explicitly, with a component naming the
        // class.
        assertEquals(ActivityPerm.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityPerm.class, intent).setup().get();
    }

    /**
     * Idles the looper so the dialog is up, then checks its title, message and both button labels;
     * 0 or null skip the title or message check. The message is read through CustomDialog, so the
     * shown dialog has to be one.
     */
    private AlertDialog dialog(int title, String message, int positive, int negative) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        if (title != 0)
            assertEquals(str(title), titleView.getText().toString());
        if (message != null)
            assertEquals(message, ((CustomDialog) dialog).getMessageTextView().getText().toString());
        assertEquals(str(positive), dialog.getButton(POS).getText().toString());
        assertEquals(str(negative), dialog.getButton(NEG).getText().toString());
        return dialog;
    }

    /**
     * Demands exactly one pending reply and checks its action, code and extra. Null data must pair
     * with RESULT_CANCELED and any data with RESULT_OK, and the screen must be finishing. The
     * default -2 makes a missing code fail.
     */
    private void assertReply(ActivityPerm perm, String action, int code, String extra) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        Intent reply = replies.remove(0);
        assertEquals(action, reply.getAction());
        assertEquals(code, reply.getIntExtra(ActivityPerm.REQUEST_CODE, -2));
        assertEquals(extra, reply.getStringExtra(ActivityPerm.EXTRA_DATA));
        assertEquals(extra == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, shadowOf(perm).getResultCode());
        assertTrue(perm.isFinishing());
    }

    /**
     * Reads the screen's last runtime-permission request and checks its code and the exact
     * permissions in order.
     */
    private ShadowActivity.PermissionsRequest prompt(ActivityPerm perm, int code, String[] permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(perm).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertEquals(List.of(permissions), List.of(request.requestedPermissions));
        return request;
    }

    // the page the screen opened last, for a result
    private Intent settings(ActivityPerm perm, String action, int code) {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next activity the screen started for a result, that is the settings page or
        // the picker.
        ShadowActivity.IntentForResult started = shadowOf(perm).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        if (code != -1)
            assertEquals(code, started.requestCode);
        return started.intent;
    }

    // the system's answer to the open prompt, handed to the screen as the framework does, which
    // ends that prompt so that another can be asked
    private void answer(ActivityPerm perm, int code, String[] permissions, int[] results) {
        shadowOf(perm).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private void setRationale(String permission, boolean show) {
        // Sets what the rationale check returns; after a denial the screen reads it to choose
        // between a retry and a denial for good.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    private String tempDir() {
        // A perm directory under the shadow external storage, created so the path exists when
        // passed as request data.
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "perm");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private String str(int id) {
        return app.getString(id);
    }

    /**
     * Collects the text of every shown TextView under view, depth first, so hidden views do not
     * count.
     */
    private static List<String> texts(View view) {
        List<String> list = new ArrayList<>();
        if (view instanceof TextView && view.isShown())
            list.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                list.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return list;
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void snap(AlertDialog dialog, String name) throws Exception {
        View decor = dialog.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the dialog must already be laid out
        // when snap runs.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
