/*
 * Tests file operations in floating file manager windows: copy and cut through the shared
 * clipboard into a second window, delete, rename and new folder with their refusals, new file
 * through the editor, zip and unzip, and a paste held back until all-files access is granted.
 * setUp runs FileManagerTest's setUp for the shared app and root, then makes src holding a.txt and
 * b.txt and an empty dst. clip checks both files and picks a menu action, name fills in and
 * confirms the name panel, and refused looks for a message in that panel.
 */
package com.albevel.ffm;

import static com.albevel.ffm.FileManagerTest.app;
import static com.albevel.ffm.FileManagerTest.bar;
import static com.albevel.ffm.FileManagerTest.menu;
import static com.albevel.ffm.FileManagerTest.menuItem;
import static com.albevel.ffm.FileManagerTest.open;
import static com.albevel.ffm.FileManagerTest.read;
import static com.albevel.ffm.FileManagerTest.root;
import static com.albevel.ffm.FileManagerTest.row;
import static com.albevel.ffm.FileManagerTest.settle;
import static com.albevel.ffm.FileManagerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
// a phone-sized screen: the window is 14 x 19 twentieths of its shorter side
@Config(qualifiers = "w411dp-h891dp")
public class FileOperationsTest {
    File src, dst;

    @Before
    public void setUp() throws Exception {
        // Runs the other class's setUp directly, which resets preferences and Host and assigns the
        // static root; it must come before root is read on the next lines.
        new FileManagerTest().setUp();
        src = new File(root, "src");
        dst = new File(root, "dst");
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "b.txt"), "beta");
        dst.mkdirs();
    }

    // checks a.txt and b.txt in a window on src and takes the menu action on them
    FloatingFileManager clip(String action) {
        FloatingFileManager fm = open(src);
        // A click on a row's icon checks that row; the action is then picked from a.txt's menu and
        // applies to both checked files.
        row(Host.window(1), "a.txt").findViewById(R.id.iv_item).performClick();
        row(Host.window(1), "b.txt").findViewById(R.id.iv_item).performClick();
        menuItem(row(Host.window(1), "a.txt"), action);
        return fm;
    }

    static String barLabel(FloatingFileManager fm) {
        // The first bar button's text, which reads Paste while the clipboard holds items and
        // Storage otherwise.
        return ((TextView) ((android.view.ViewGroup) fm.findViewById(R.id.bottom_bar)).getChildAt(0)).getText().toString();
    }

    // the name panel of rename, new folder, zip and new file
    static void name(FloatingFileManager fm, String name) {
        View panel = fm.findViewById(R.id.panelDialog);
        ((EditText) panel.findViewById(R.id.edit_text)).setText(name);
        Host.tap(panel.findViewById(R.id.button_positive));
    }

    static void refused(FloatingFileManager fm, int message) {
        // Passes when some view in the dialog panel shows the message's text.
        assertNotNull(Host.withText(fm.findViewById(R.id.panelDialog), app.getString(message)));
    }

    @Test
    public void copiesTwoCheckedFilesIntoAnotherWindowsFolder() throws Exception {
        FloatingFileManager one = clip("Copy");
        FloatingFileManager two = open(dst);
        assertEquals("Paste", barLabel(one));
        // Both windows show Paste, so the clipboard is shared by every window, not kept per
        // window.
        assertEquals("Paste", barLabel(two));
        bar(two, 0);
        // An empty Global.cBoard marks the paste as finished; b.txt on disk and listed in window 2
        // show the last file was copied and the list reloaded.
        Host.waitFor(() -> Global.cBoard.isEmpty() && new File(dst, "b.txt").exists() && FileManagerTest.hasRow(Host.window(2), "b.txt"));
        assertEquals("alpha", read(new File(dst, "a.txt")));
        assertEquals("beta", read(new File(dst, "b.txt")));
        // A copy leaves the source in place.
        assertTrue(new File(src, "a.txt").exists());
        assertEquals("Storage", barLabel(one));
        // Emptying the clipboard turns Paste back into Storage in both windows.
        assertEquals("Storage", barLabel(two));
    }

    @Test
    public void cutMovesThem() throws Exception {
        FloatingFileManager one = clip("Cut");
        FloatingFileManager two = open(dst);
        bar(two, 0);
        // A cut removes the sources, and window 1, which still shows src, drops their rows.
        Host.waitFor(() -> Global.cBoard.isEmpty() && !new File(src, "b.txt").exists() && !FileManagerTest.hasRow(Host.window(1), "b.txt"));
        assertFalse(new File(src, "a.txt").exists());
        assertEquals("beta", read(new File(dst, "b.txt")));
    }

    @Test
    public void deleteRemovesAFolderTreeAfterConfirming() throws Exception {
        write(new File(root, "tree/x/y.txt"), "y");
        FloatingFileManager fm = open(root);
        menuItem(row(Host.window(1), "tree"), "Delete");
        // Nothing is removed until the dialog's positive button; the tree then goes as a whole,
        // nested file included.
        assertTrue(new File(root, "tree").exists());
        Host.tap(fm.findViewById(R.id.panelDialog).findViewById(R.id.button_positive));
        Host.waitFor(() -> !new File(root, "tree").exists() && !FileManagerTest.hasRow(Host.window(1), "tree"));
    }

    @Test
    public void renameAndNewFolderActAndRefuseEmptyAndTakenNames() throws Exception {
        FloatingFileManager fm = open(src);
        menuItem(row(Host.window(1), "a.txt"), "Rename");
        name(fm, " ");
        // A name of a single space counts as empty.
        refused(fm, R.string.fm_err_empty);
        menuItem(row(Host.window(1), "a.txt"), "Rename");
        name(fm, "b.txt");
        // b.txt already exists in src, so renaming a.txt to it is refused as taken.
        refused(fm, R.string.fm_err_taken);
        menuItem(row(Host.window(1), "a.txt"), "Rename");
        name(fm, "c.txt");
        Host.waitFor(() -> FileManagerTest.hasRow(Host.window(1), "c.txt"));
        assertEquals("alpha", read(new File(src, "c.txt")));
        assertFalse(new File(src, "a.txt").exists());

        // Button 3 opens the new-entry menu.
        bar(fm, 3);
        Host.tap(Host.withText(menu(), "New folder"));
        name(fm, "nd");
        Host.waitFor(() -> FileManagerTest.hasRow(Host.window(1), "nd"));
        assertTrue(new File(src, "nd").isDirectory());
        bar(fm, 3);
        Host.tap(Host.withText(menu(), "New folder"));
        // c.txt, now held by the renamed file, is refused as taken for a folder too.
        name(fm, "c.txt");
        refused(fm, R.string.fm_err_taken);
    }

    @Test
    public void newFileOpensTheEditorWhichCreatesItOnSave() throws Exception {
        FloatingFileManager fm = open(src);
        bar(fm, 3);
        Host.tap(Host.withText(menu(), "New file"));
        name(fm, "n.txt");
        // The editor window opens before n.txt exists; typing waits until its progress bar is
        // gone.
        Host.pump();
        Host.waitFor(() -> Host.window(2) != null);
        Host.waitFor(() -> Host.window(2).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ((EditText) Host.window(2).findViewById(R.id.box)).setText("hello");
        Host.tap(Host.window(2).findViewById(R.id.bar_btn4));
        // The file exists only after the editor's save.
        assertEquals("hello", read(new File(src, "n.txt")));
    }

    @Test
    public void zipAndUnzipGiveTheSameTreeBack() throws Exception {
        write(new File(root, "tree/x/y.txt"), "why");
        write(new File(root, "tree/z.txt"), "zed");
        FloatingFileManager fm = open(root);
        menuItem(row(Host.window(1), "tree"), "Zip");
        name(fm, "pack");
        // Zipping tree under the name pack gives pack.zip.
        Host.waitFor(() -> FileManagerTest.hasRow(Host.window(1), "pack.zip"));
        menuItem(row(Host.window(1), "pack.zip"), "Unzip");
        Host.waitFor(() -> FileManagerTest.hasRow(Host.window(1), "pack"));
        // Unzipping makes a folder pack holding tree, so the archive keeps tree as its top entry.
        assertEquals("why", read(new File(root, "pack/tree/x/y.txt")));
        assertEquals("zed", read(new File(root, "pack/tree/z.txt")));
        // tree holds exactly x and z.txt, so unzipping added nothing else.
        assertEquals(2, new File(root, "pack/tree").list().length);
    }

    @Test
    public void aPasteThatWaitedForStoragePermissionCompletesOnTheGrant() throws Exception {
        clip("Copy");
        // windows 2 to 10 came and went: window 11's paste code is window 1's delete code
        Global.wCount = 10;
        FloatingFileManager two = open(dst);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Refusing all-files access makes the paste ask for permission before copying.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        bar(two, 0);
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(View.GONE, Host.window(11).getVisibility());
        // Instead of pasting, the window starts a permission screen, hides itself and copies
        // nothing yet.
        assertFalse(new File(dst, "a.txt").exists());
        // the user grants all-files access; ActivityPerm answers with the code and the path
        Host.grantAll();
        // The reply reuses the action, request code and extra data of the intent that asked.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(asked.getAction())
                .putExtra("activity_perm_request_code", asked.getIntExtra("activity_perm_request_code", -1))
                .putExtra("activity_perm_extra_data", asked.getStringExtra("activity_perm_extra_data")));
        Host.waitFor(() -> Global.cBoard.isEmpty() && new File(dst, "b.txt").exists());
        // The code is the paste base plus the window id, 11, the same number as window 1's delete
        // code.
        assertEquals(Global.FFM_FILEMANAGER_PASTE_REQUEST_CODE + 11, asked.getIntExtra("activity_perm_request_code", -1));
        assertEquals(View.VISIBLE, Host.window(11).getVisibility());
        // Both sources remain, so the grant ran window 11's paste and not window 1's delete.
        assertTrue(new File(src, "a.txt").exists() && new File(src, "b.txt").exists());
    }
}
