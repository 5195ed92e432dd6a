/*
 * Robolectric tests walk ActivityMain's startup through the permission screens it starts, playing
 * the user on each dialog and the system on each settings page or prompt. Each test takes the next
 * started intent with nextPerm, builds the ActivityPerm it names and answers it. It then checks
 * whether the main screen finishes and whether a FloatingFileManager window appears. setUp calls
 * Host.reset and Host.grantAll and turns overlay drawing off, so each test changes only the
 * permissions it wants missing.
 */
package com.albevel.ffm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    private Application app;

    @Before
    public void setUp() {
        Host.reset();
        Host.grantAll();
        app = RuntimeEnvironment.getApplication();
        // Overlay drawing starts refused; refusalOpensNoWindow switches it back on so that its
        // walk starts at all-files access instead.
        ShadowSettings.setCanDrawOverlays(false);
    }

    // overlay and notifications missing: each is asked through ActivityPerm, then a file manager opens
    @Test
    public void walkEndsInFileManager() {
        // With overlays also refused, two screens are expected in order, overlays first and
        // notifications second, as the nextPerm action checks below demand.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        ActivityPerm perm = nextPerm(ActivityPerm.ACTION_DRAW_OVERLAYS_PERMISSION);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult settings = shadowOf(perm).getNextStartedActivityForResult();
        // the queue starts with the request that opened ActivityPerm
        while (settings.intent.getComponent() != null) settings = shadowOf(perm).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // The grant must be in place before the result arrives, because ActivityPerm judges by the
        // setting itself; ActivityPermTest reports granted even after RESULT_CANCELED.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(perm).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();

        perm = nextPerm(ActivityPerm.ACTION_NOTIF_POST_V1_PERMISSION);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The prompt's answer is handed straight to the callback after the permission itself has
        // been granted in the shadow.
        perm.onRequestPermissionsResult(435, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.pump();
        assertTrue(main.isFinishing());
        // The file manager view is expected attached in Host's window 1.
        assertTrue(Host.window(1).attachedView instanceof FloatingFileManager);
    }

    // declining all-files access ends the walk with no window
    @Test
    public void refusalOpensNoWindow() {
        ShadowSettings.setCanDrawOverlays(true);
        // MODE_ERRORED on the manage-storage op, with overlays allowed, makes all-files access the
        // first and only screen asked.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent asked = nextPerm(ActivityPerm.ACTION_MANAG_STORAGE_PERMISSION).getIntent();
        // ActivityMain asks with code 450 and the primary storage path, the data ActivityPerm
        // sends back on success.
        assertEquals(450, asked.getIntExtra("activity_perm_request_code", -1));
        assertEquals(LibFile.getExternalPrimaryStorageDir(), asked.getStringExtra("activity_perm_extra_data"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.pump();
        // A refusal must still finish the main screen, but leave the window count at zero and no
        // window 1.
        assertTrue(main.isFinishing());
        assertEquals(0, Global.wCount);
        assertNull(Host.window(1));
    }

    /**
     * Pops the next activity the application started and checks its action. It then builds and
     * starts ActivityPerm from that same intent, so the screen sees the extras ActivityMain put
     * in.
     */
    private ActivityPerm nextPerm(String action) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return Robolectric.buildActivity(ActivityPerm.class, intent).setup().get();
    }

    /**
     * Runs everything queued on the main looper, so that clicks and posted work take effect before
     * the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
