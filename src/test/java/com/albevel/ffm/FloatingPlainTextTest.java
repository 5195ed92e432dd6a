/*
 * Exercises the text editor window against real files in external storage, driven by Host. setUp
 * opens a file manager as window 1, and every editor is opened with that window as its caller, the
 * way the file manager would open it. The tests cover the toolbar (zoom, wrap, find, save) and the
 * save prompt on close, including its effect on the caller's list. They also cover the cases where
 * saving is refused: a load still under way, a binary file and an oversized one. Window ids follow
 * Global.wCount, so the first editor in each test is 2 and later ones count up from there.
 */
package com.albevel.ffm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FloatingPlainTextTest {
    private Application app;
    private File dir;
    private File notes;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.grantAll();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("FFM_prefs_file", 0).edit().clear().commit();
        dir = new File(Environment.getExternalStorageDirectory(), "text");
        dir.mkdirs();
        notes = write("notes.txt", "alpha beta alpha".getBytes());
        // the file manager that opens the editor
        Bundle data = new Bundle();
        data.putString("PATH", dir.getPath());
        // This becomes window 1, which every editor below names as its caller.
        Global.wCount++;
        FloatingWindow.open(app, Global.wCount, 10, data, 0);
        Host.pump();
    }

    // open a file, zoom, wrap, find next, save
    @Test
    public void editAndSave() throws Exception {
        View editor = open(notes, false);
        EditText box = editor.findViewById(R.id.box);
        assertEquals("alpha beta alpha", box.getText().toString());
        assertEquals("notes.txt", ((TextView) Host.window(2).findViewById(R.id.title)).getText().toString());

        float size = box.getTextSize();
        Host.tap(editor.findViewById(R.id.bar_btn0));
        // bar_btn0 and bar_btn1 step the text size up and down by one unit each.
        assertEquals(size + 1, box.getTextSize(), 0.01);
        Host.tap(editor.findViewById(R.id.bar_btn1));
        assertEquals(size, box.getTextSize(), 0.01);
        // Wrap starts on, so the box does not scroll sideways; bar_btn2 turns wrapping off.
        assertFalse(box.isHorizontallyScrollable());
        Host.tap(editor.findViewById(R.id.bar_btn2));
        assertTrue(box.isHorizontallyScrollable());

        Host.tap(editor.findViewById(R.id.bar_btn3));
        PanelSlide find = editor.findViewById(R.id.panelSlide);
        // Find ignores case: ALPHA first selects offset 0, then the next press moves on to the
        // second alpha at 11 ("alpha " is 6 characters and "beta " 5 more).
        find.getEditTextView().setText("ALPHA");
        Host.tap(find.findViewById(R.id.button_positive));
        assertEquals(0, box.getSelectionStart());
        Host.tap(find.findViewById(R.id.button_positive));
        assertEquals(11, box.getSelectionStart());

        box.getText().append(" gamma");
        // bar_btn4 writes the box over the file; with nothing unsaved, the close that follows asks
        // nothing and the window goes at once.
        Host.tap(editor.findViewById(R.id.bar_btn4));
        assertEquals("alpha beta alpha gamma", read(notes));
        FloatingWindow.close(app, 2);
        Host.pump();
        assertFalse(FloatingWindow.exists(2));
    }

    // closing unsaved text asks first: yes saves, closes and has the caller reload; no discards
    @Test
    public void closeConfirmation() throws Exception {
        RecyclerView files = Host.window(1).attachedView.findViewById(R.id.recyclerView);
        // Waits for the file manager's first listing, so the later count is compared against a
        // loaded list.
        Host.waitFor(() -> files.getAdapter().getItemCount() > 0);
        int before = files.getAdapter().getItemCount();

        File fresh = new File(dir, "new.txt");
        // NEWFILE opens a path that is not yet on disk; typing into it leaves unsaved text.
        EditText box = open(fresh, true).findViewById(R.id.box);
        box.setText("hello");
        Host.tap(confirm(2).findViewById(R.id.button_positive));
        Host.pump();
        assertFalse(FloatingWindow.exists(2));
        assertEquals("hello", read(fresh));
        // Saving on close has the caller reload, so new.txt appears as one more row.
        Host.waitFor(() -> files.getAdapter().getItemCount() == before + 1);

        box = open(notes, false).findViewById(R.id.box);
        box.getText().append(" lost");
        // This is window 3, the second editor in this test; the negative button closes it without
        // writing.
        Host.tap(confirm(3).findViewById(R.id.button_negative));
        Host.pump();
        assertFalse(FloatingWindow.exists(3));
        assertEquals("alpha beta alpha", read(notes));
    }

    // a file still loading, a binary file, and one too large to load, are never written back
    @Test
    public void refusesBinaryAndLargeFiles() throws Exception {
        // saved while the load waits for the shell
        Field shLock = LibFile.class.getDeclaredField("shLock");
        shLock.setAccessible(true);
        // Holding LibFile's shLock monitor on the test thread keeps the editor's load from
        // finishing, so the save is tapped before any text has arrived.
        synchronized (shLock.get(null)) {
            Bundle data = new Bundle();
            data.putString("PATH", notes.getPath());
            FloatingWindow.open(app, ++Global.wCount, 20, data, 1);
            Host.pump();
            // Global.wCount is 2 here, the editor just opened.
            Host.tap(Host.window(Global.wCount).attachedView.findViewById(R.id.bar_btn4));
        }
        assertEquals(app.getString(R.string.pt_err_save), ShadowToast.getTextOfLatestToast());
        assertEquals("alpha beta alpha", read(notes));

        // Control bytes make the file binary; its length must still be 7 after the refused save.
        File bin = write("data.bin", new byte[] {0, 1, 2, 3, 4, 5, 'a'});
        View editor = open(bin, false);
        Host.tap(editor.findViewById(R.id.bar_btn4));
        assertEquals(app.getString(R.string.pt_err_save), ShadowToast.getTextOfLatestToast());
        assertEquals(7, bin.length());

        // 1024001 zero bytes is more than the editor will load, so opening it warns with
        // pt_err_size.
        File big = write("big.txt", new byte[1024001]);
        editor = open(big, false);
        assertEquals(app.getString(R.string.pt_err_size), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.box)).setText("small");
        // Even after the box gets new text, a file that was never loaded in full is not
        // overwritten.
        Host.tap(editor.findViewById(R.id.bar_btn4));
        assertEquals(app.getString(R.string.pt_err_save), ShadowToast.getTextOfLatestToast());
        assertEquals(1024001, big.length());
    }

    // opened as the file manager opens it; waits for the load
    private View open(File file, boolean newFile) {
        Bundle data = new Bundle();
        data.putString("PATH", file.getPath());
        data.putBoolean("NEWFILE", newFile);
        final int id = ++Global.wCount;
        FloatingWindow.open(app, id, 20, data, 1);
        Host.pump();
        final View editor = Host.window(id).attachedView;
        // The progress bar hides once the load ends, whether it loaded the text or refused the
        // file.
        Host.waitFor(() -> editor.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return editor;
    }

    // closes the window with unsaved text: it stays, asking
    private View confirm(int id) {
        FloatingWindow.close(app, id);
        Host.pump();
        // Unsaved text keeps the window open; the close only brings up the panel asking
        // pt_msg_save.
        assertTrue(FloatingWindow.exists(id));
        View panel = Host.window(id).attachedView.findViewById(R.id.panelDialog);
        assertEquals(app.getString(R.string.pt_msg_save), ((TextView) panel.findViewById(R.id.message)).getText().toString());
        return panel;
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static String read(File file) throws Exception {
        // Reads with the platform default charset, which is enough for these ASCII contents.
        return new String(Files.readAllBytes(file.toPath()));
    }


    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
