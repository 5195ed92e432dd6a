/*
 * Checks small helpers and the app list code: age text, power-of-two rounding, link spans and the
 * Encdx round trip. It also checks that both list adapters show again the views an earlier bind
 * hid. A last test checks the installed-app and boot-receiver lists built from packages added to
 * Robolectric's package manager. Each test builds its own inputs, and no state is shared.
 */
package com.albevel.ffm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LibPiecesTest {

    // ages under a minute, ties between powers of two, a link at the start of the text, one key both ways
    @Test
    public void utilRules() {
        // 30000 ms is half a minute and gives "0 min ago".
        assertEquals("0 min ago", LibUtil.millisecsToHumanReadable(30000));
        // 5400000 ms is 1.5 hours and gives "1 hour ago", so the part below an hour is dropped.
        assertEquals("1 hour ago", LibUtil.millisecsToHumanReadable(5400000));
        // 50 hours is 2 days and 2 hours, shown as "2 days ago".
        assertEquals("2 days ago", LibUtil.millisecsToHumanReadable(50 * 3600000L));
        // 6 is as far from 4 as from 8, and the lower power wins; 7 is nearer 8.
        assertEquals(4, LibUtil.getNearestPowerOfTwo(6));
        assertEquals(8, LibUtil.getNearestPowerOfTwo(7));
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View v) {}
        };
        // "here" occurs twice, and the span must cover the first one, characters 0 to 4.
        Spannable s = LibUtil.setLink("here, not here", "here", span);
        assertEquals(0, s.getSpanStart(span));
        assertEquals(4, s.getSpanEnd(span));
        // Only the round trip is checked, with non-ASCII letters and punctuation, not the form of
        // enc.
        String enc = Encdx.encrypt("Grüße, 42", "k3y");
        assertEquals("Grüße, 42", Encdx.decrypt(enc, "k3y"));
    }

    // a row bound again shows the icon and line that the row bound before hid
    @Test
    public void reboundRowsShowWhatAnEarlierRowHid() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        // bare has no path and no image, so binding it hides the icon and the secondary line.
        FileItem bare = new FileItem();
        bare.name = "bare";
        FileItem full = new FileItem();
        full.name = "full";
        full.path = "/sdcard/full";
        full.image = new ColorDrawable(0xFF40A040);
        RecyclerAdapter files = new RecyclerAdapter(context, Arrays.asList(bare, full));
        files.setAdapterMode(RecyclerAdapter.MODE_NAME_AND_PATH);
        // One holder is bound to bare and then to full, as a recycled row would be.
        RecyclerView.ViewHolder row = files.onCreateViewHolder(parent, 0);
        files.onBindViewHolder(row, 0);
        files.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.iv_item).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tv_item_secondary).getVisibility());

        AppItem noIcon = new AppItem();
        noIcon.appName = "none";
        AppItem icon = new AppItem();
        icon.appName = "icon";
        icon.image = full.image;
        AppsRecyclerAdapter apps = new AppsRecyclerAdapter(context, Arrays.asList(noIcon, icon), 0);
        row = apps.onCreateViewHolder(parent, 0);
        apps.onBindViewHolder(row, 0);
        apps.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.iv_item).getVisibility());
    }

    // installed packages: ignored ones left out, sorted by label, system flag; boot receivers with their state
    @Test
    public void installedApps() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        String[][] apps = {{"com.b.zeta", "zeta"}, {"com.a.alpha", "Alpha"}, {"com.c.mid", "Mid"}};
        for (String[] a : apps) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = a[0];
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = a[0];
            pi.applicationInfo.nonLocalizedLabel = a[1];
            pi.applicationInfo.sourceDir = "/data/app/" + a[0] + ".apk";
            // Only Alpha is marked as a system app.
            if (a[1].equals("Alpha")) pi.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
            shadowOf(pm).installPackage(pi);
            ActivityInfo r = new ActivityInfo();
            r.packageName = a[0];
            r.name = a[0] + ".BootReceiver";
            r.applicationInfo = pi.applicationInfo;
            shadowOf(pm).addOrUpdateReceiver(r);
            // Every package gets one receiver for BOOT_COMPLETED.
            shadowOf(pm).addIntentFilterForReceiver(new ComponentName(a[0], r.name), new IntentFilter("android.intent.action.BOOT_COMPLETED"));
        }
        // Mid's receiver is disabled at runtime, so its current state differs from its declared
        // one.
        pm.setComponentEnabledSetting(new ComponentName("com.c.mid", "com.c.mid.BootReceiver"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        // zeta and the app's own package are passed as ignored, leaving Alpha then Mid.
        AppItem[] installed = LibUtil.getInstalledApkInfo(context, new String[] {"com.b.zeta", context.getPackageName()});
        assertEquals(2, installed.length);
        assertEquals("Alpha true /data/app/com.a.alpha.apk", installed[0].appName + " " + installed[0].isSystemApp + " " + installed[0].apkPath);
        assertEquals("Mid false", installed[1].appName + " " + installed[1].isSystemApp);

        // With null nothing is ignored, so zeta's receiver is listed as well.
        AppItem[] boot = LibUtil.getAutostartAppsInfo(context, null);
        assertEquals(3, boot.length);
        // componentId is the receiver's class name without its package prefix.
        assertEquals("BootReceiver true", boot[0].componentId + " " + boot[0].nowEnabled);
        assertEquals("Mid true false", boot[1].appName + " " + boot[1].defEnabled + " " + boot[1].nowEnabled);
        assertEquals("zeta", boot[2].appName);
    }
}
