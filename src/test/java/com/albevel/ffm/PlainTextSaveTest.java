package com.albevel.ffm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlainTextSaveTest {

    // all-files access as the user sets it in settings
    static void allFiles(Application app, boolean granted) throws Exception {
        Field f = ShadowEnvironment.class.getDeclaredField("externalDirs");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<File> dirs = (List<File>) f.get(null);
        if (dirs.isEmpty()) dirs.add(Environment.getExternalStorageDirectory());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void loadsAndSavesTextUnchangedAndResumesAfterAllFilesGrant() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LibFile.shOpen(false);
        allFiles(app, false);
        File file = new File(Environment.getExternalStorageDirectory(), "note.txt");
        String text = "h\u00e9llo \"$x\" `y`\n\ttab  \n\n";
        LibFileTest.write(file, text);

        FloatingPlainText pt = new FloatingPlainText(app, new FrameLayout(app), 3);
        pt.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        pt.layout(0, 0, 800, 1200);
        Bundle data = new Bundle();
        data.putString("PATH", file.getPath());
        pt.onReceiveData(1, 20, data);
        EditText box = pt.findViewById(R.id.box);
        for (int i = 0; i < 300 && !text.equals(box.getText().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, box.getText().toString());

        // saving without all-files access asks ActivityPerm for it, with this window's code and the file
        box.append("more");
        tap(pt.findViewById(R.id.bar_btn4));
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals("PERM_MANAG_STORAGE", asked.getAction());
        assertEquals(10103, asked.getIntExtra("activity_perm_request_code", -1));
        assertEquals(file.getPath(), asked.getStringExtra("activity_perm_extra_data"));
        assertEquals(text, LibFileTest.read(file));

        // the user grants it; ActivityPerm's answer resumes the save
        allFiles(app, true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("PERM_MANAG_STORAGE")
                .putExtra("activity_perm_request_code", 10103).putExtra("activity_perm_extra_data", file.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text + "more", LibFileTest.read(file));
    }
}
