package com.albevel.ffm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ActivityApplTest {

    // the uninstall screen opens for the package, and its return is broadcast with the code
    @Test
    public void uninstallRoundTrip() {
        Context app = RuntimeEnvironment.getApplication();
        final int[] got = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent.getIntExtra(ActivityAppl.REQUEST_CODE, -1);
            }
        }, new IntentFilter("SYNC_APP_LIST"));
        // the intent the app manager starts
        Intent intent = new Intent(app, ActivityAppl.class).putExtra("SYNC_APP_LIST", 10210).setData(Uri.parse("package:com.x.y"));
        ActivityAppl activity = Robolectric.buildActivity(ActivityAppl.class, intent).setup().get();

        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, screen.intent.getAction());
        assertEquals("package:com.x.y", screen.intent.getData().toString());
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10210, got[0]);
        assertTrue(activity.isFinishing());
    }
}
