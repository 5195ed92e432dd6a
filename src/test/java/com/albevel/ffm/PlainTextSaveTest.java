/*
 * Checks that the text editor window loads a file exactly and that a save without all-files access
 * waits for the grant. The window hides, ActivityPerm is asked with a request code and the file's
 * path, and the file stays unchanged. A local broadcast with the same action, code and path then
 * shows the window again and finishes the save.
 */
package com.albevel.ffm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlainTextSaveTest {
    private Application app;

    @Before
    public void setUp() {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        LibFile.shOpen(false);
    }

    // the user turns all-files access off in settings
    private static void denyAllFiles(Application app) {
        // Everything is granted first, then the one app op is set to errored, so only all-files
        // access is refused.
        Host.grantAll();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }


    @Test
    public void loadsAndSavesTextUnchangedAndResumesAfterAllFilesGrant() throws Exception {
        denyAllFiles(app);
        File file = new File(Environment.getExternalStorageDirectory(), "note.txt");
        // Non-ASCII text, quotes, a dollar sign, backticks, a tab, trailing spaces and blank
        // lines, all expected back byte for byte on load and save.
        String text = "h\u00e9llo \"$x\" `y`\n\ttab  \n\n";
        LibFileTest.write(file, text);
        Bundle data = new Bundle();
        data.putString("PATH", file.getPath());
        FloatingWindow.open(app, 3, 20, data, 0);
        Host.pump();
        StandOutUIWindow window = Host.window(3);
        EditText box = window.findViewById(R.id.box);
        // The text arrives later than the window, so the test waits for it.
        Host.waitFor(() -> text.equals(box.getText().toString()));

        // saving without all-files access hides the window and asks ActivityPerm for it, with this
        // window's code and the file
        box.append("more");
        Host.tap(window.findViewById(R.id.bar_btn4));
        Host.pump();
        assertEquals(View.GONE, window.getVisibility());
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals("PERM_MANAG_STORAGE", asked.getAction());
        assertEquals(10103, asked.getIntExtra("activity_perm_request_code", -1));
        assertEquals(file.getPath(), asked.getStringExtra("activity_perm_extra_data"));
        // Nothing was written while the grant was missing.
        assertEquals(text, LibFileTest.read(file));

        // the user grants it; ActivityPerm's answer shows the window again and resumes the save
        Host.grantAll();
        // The broadcast carries the action, code and path that the window sent out.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(asked.getAction())
                .putExtra("activity_perm_request_code", 10103).putExtra("activity_perm_extra_data", file.getPath()));
        Host.pump();
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(text + "more", LibFileTest.read(file));
    }
}
