/*
 * Checks the file layer against one small tree under primary storage: folder listings with and
 * without root, shell errors, search by name and by content, copying, and access through the
 * Storage Access Framework. setUp rebuilds the same tree before each test, and every expected
 * name, size and order below rests on it. a.txt holds 3 bytes, C.log holds 17, and
 * b_dir/inner/deep.txt holds the upper-case match. lnk is a relative symlink to a.txt. Recorder
 * collects the messages a background job sends as "what:obj" strings and polls the main looper
 * until the wanted final message arrives.
 */
package com.albevel.ffm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibFileTest {
    private Context context;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
        LibFile.bb = "";
        // The tests start from the non-root shell, and listsFolderWithAndWithoutRoot switches
        // between both modes itself.
        LibFile.shOpen(false);
        dir = new File(Environment.getExternalStorageDirectory(), "t");
        // Clearing first removes leftovers of earlier runs, so the listings see only the entries
        // made below.
        LibFile.fDeleteRecursive(dir);
        new File(dir, "b_dir/inner").mkdirs();
        write(new File(dir, "a.txt"), "abc");
        // "0123456789 needle" is 17 bytes, the size the listings expect for C.log.
        write(new File(dir, "C.log"), "0123456789 needle");
        // Upper-case NEEDLE is matched only by a search that ignores case, which is what tells the
        // CY and CN searches apart.
        write(new File(dir, "b_dir/inner/deep.txt"), "a NEEDLE here");
        // The target is the relative path "a.txt", so the listing reports that as the link and its
        // size 5 is the length of the target path; through the provider the link is followed and
        // shows a.txt's 3 bytes.
        Files.createSymbolicLink(new File(dir, "lnk").toPath(), new File("a.txt").toPath());
    }

    static void write(File f, String s) throws Exception {
        // UTF-8 both ways, so "né" written through a document reads back unchanged.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(s.getBytes("UTF-8")); }
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    // the messages a job sent, as "what:obj"
    static class Recorder extends Handler {
        final List<String> got = new ArrayList<>();
        Recorder() { super(Looper.getMainLooper()); }
        @Override public void handleMessage(Message msg) { got.add(msg.what + ":" + msg.obj); }
        /**
         * Runs up to 500 rounds of idling the looper and sleeping 10 ms, about five seconds, then
         * fails showing everything received; it returns the whole list, not only the last message.
         */
        List<String> waitLast(int what) throws Exception {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // Only the newest message counts, so an earlier message with the same what does
                // not end the wait.
                if (!got.isEmpty() && got.get(got.size() - 1).startsWith(what + ":")) return got;
                Thread.sleep(10);
            }
            throw new AssertionError(got.toString());
        }
    }

    private String names(FileItem[] items) {
        StringBuilder sb = new StringBuilder();
        // Folders print as "name:d"; every other type adds its size, e.g. "C.log:-:17" or
        // "lnk:l:5".
        for (FileItem i : items) sb.append(i.name).append(':').append(i.type).append(i.type.equals("d") ? "" : ":" + i.size).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void listsFolderWithAndWithoutRoot() {
        for (boolean root : new boolean[] {false, true}) {
            LibFile.shOpen(root);
            // shOpen is expected to set the ROOT flag to the mode it was asked for.
            assertEquals(root, LibFile.ROOT);
            FileItem[] items = LibFile.shGetFileListDetailed(context, dir.getPath(), null, null, 0);
            // Sort mode 0 puts folders first, then the rest by name with case ignored, so a.txt
            // comes before C.log.
            assertEquals("b_dir:d a.txt:-:3 C.log:-:17 lnk:l:5", names(items));
            assertEquals("a.txt", items[3].link);
            assertEquals(dir.getPath() + "/a.txt", items[1].path);
            // The actual string is the failure message, so a wrong time format shows up in the
            // test output.
            assertTrue(items[1].timeStr, items[1].timeStr.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
            // The permission string has nine characters, without the leading type letter.
            assertEquals("rw-r--r--", items[1].perm);
        }
        // size order puts the largest file first, folders still on top
        FileItem[] bySize = LibFile.shGetFileListDetailed(context, dir.getPath(), null, null, 2);
        // Mode 2 orders the files by size, largest first: 17, then 5, then 3.
        assertEquals("b_dir:d C.log:-:17 lnk:l:5 a.txt:-:3", names(bySize));
        // A folder that does not exist gives null, not an empty array.
        assertNull(LibFile.shGetFileListDetailed(context, dir.getPath() + "/none", null, null, 0));
    }

    @Test
    public void failingCommandGivesErrAndTheShellGoesOn() {
        assertEquals(LibFile.ERR, LibFile.shExec("ls " + dir + "/none"));
        assertEquals(LibFile.ERR, LibFile.shReadFromFile(dir + "/none"));
        // This echo after two failures shows that the same shell still answers after a failing
        // command.
        assertEquals("ok\n", LibFile.shExec("echo ok"));
        assertEquals(LibFile.ERR, LibFile.rtExec("false"));
    }

    // the search window's title and rows once its search has ended
    private String search(int id, String request) {
        Bundle data = new Bundle();
        data.putString("REQUEST", request);
        // The title is read only after it ends with "matches found", the text the window sets once
        // its search ends.
        FloatingWindow.open(context, id, 30, data, 0);
        Host.waitFor(() -> Host.window(id) != null
                && ((TextView) Host.window(id).findViewById(R.id.title)).getText().toString().endsWith("matches found"));
        RecyclerAdapter rows = (RecyclerAdapter) ((RecyclerView) Host.window(id).findViewById(R.id.recyclerView)).getAdapter();
        StringBuilder sb = new StringBuilder(((TextView) Host.window(id).findViewById(R.id.title)).getText());
        for (int i = 0; i < rows.getItemCount(); i++) {
            FileItem item = (FileItem) rows.getItem(i);
            // Each row prints its path relative to the tree plus its name, e.g. "/b_dir/inner" and
            // "/deep.txt".
            sb.append(" | ").append(item.path.substring(dir.getPath().length())).append('/').append(item.name);
        }
        return sb.toString();
    }

    @Test
    public void searchesByNameAndByContentAndStops() throws Exception {
        // Request is "folder:pattern:flags"; as the three results show, NN matches names with case
        // ignored, CY matches content only in the same case, and CN matches content in either
        // case.
        assertEquals("2 matches found | /a.txt | /b_dir/inner/deep.txt", search(4, dir + ":*.TXT:NN"));
        assertEquals("1 matches found | /C.log", search(5, dir + ":needle:CY"));
        assertEquals("2 matches found | /C.log | /b_dir/inner/deep.txt", search(6, dir + ":needle:CN"));

        // the search thread itself stops at the first match it reports; the count still comes last
        Recorder stopped = new Recorder() {
            // The override sees each message on the search thread as it is posted, so stopSearch
            // is already set when the thread looks for its next match; handleMessage would only
            // run later on the main looper.
            @Override public boolean sendMessageAtTime(Message msg, long when) {
                if (msg.what == 0) LibFile.stopSearch = true;
                return super.sendMessageAtTime(msg, when);
            }
        };
        LibFile.shSearchFile(context, dir.getPath(), "needle", 2, false, true, stopped);
        // The expected sequence is folder (1), the first match C.log (0), then the count (2) of 1;
        // deep.txt is never reported.
        assertEquals("[1:" + dir + ", 0:" + dir + "/C.log, 2:1]", stopped.waitLast(2).toString());
    }

    @Test
    public void copiesFolderTree() throws Exception {
        Recorder rec = new Recorder();
        File dest = new File(Environment.getExternalStorageDirectory(), "copy/here");
        LibFile.fDeleteRecursive(dest.getParentFile());
        // Both sources land directly in dest, the folder under its own name even though its path
        // ends with "/", one 0 message per source followed by "1:Done".
        LibFile.copy(context, new String[] {dir.getPath() + "/b_dir/", dir.getPath() + "/a.txt"}, dest.getPath(), 10, 10, rec);
        assertEquals("[0:b_dir, 0:a.txt, 1:Done]", rec.waitLast(1).toString());
        assertEquals("a NEEDLE here", read(new File(dest, "b_dir/inner/deep.txt")));
        assertEquals("abc", read(new File(dest, "a.txt")));
        // copied again, the folder does not nest in itself
        Recorder again = new Recorder();
        LibFile.copy(context, new String[] {dir.getPath() + "/b_dir/"}, dest.getPath(), 10, 10, again);
        again.waitLast(1);
        // b_dir still holds only inner, so the second copy went into the existing folder.
        assertEquals(1, new File(dest, "b_dir").list().length);

        Recorder fail = new Recorder();
        LibFile.copy(context, new String[] {dir.getPath() + "/none"}, dest.getPath(), 10, 10, fail);
        // The second message is what 2, the storage error text followed by the failing name; one
        // message comes before it.
        assertEquals("2:Cannot write to the storage.\nnone", fail.waitLast(2).get(1));
    }

    static void grantTree(Context context) {
        // Registers StubDocumentsProvider under the external-storage documents authority, guarded
        // by MANAGE_DOCUMENTS, then takes persistable read and write on the root tree.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StubDocumentsProvider.class).create(info);
        // A null volume id yields the primary volume's root tree, "primary%3A" below.
        context.getContentResolver().takePersistableUriPermission(LibFile.getRootTreeUriFromVolumeId(null),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Test
    public void storageAccessFrameworkThroughTheProvider() throws Exception {
        String t = dir.getPath();
        // Before any grant, no tree covers the path.
        assertNull(LibFile.findTreeUriFromFilePath(context, t));
        grantTree(context);
        Uri tree = LibFile.findTreeUriFromFilePath(context, t);
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3A", tree.toString());
        assertEquals("b_dir:d a.txt:-:3 C.log:-:17 lnk:-:3", names(LibFile.safGetFileList(context, t, 0)));
        DocumentFile doc = LibFile.getDocumentFile(context, t + "/C.log", false);
        assertEquals("0123456789 needle", LibFile.safReadTextFromFile(context, doc.getUri()));
        // Built from the tree, the primary storage dir with a trailing slash, and the full path,
        // the Uri reads a.txt's content.
        Uri built = LibFile.buildUriFromFilePath(tree, LibFile.getExternalPrimaryStorageDir() + "/", t + "/a.txt");
        assertEquals("abc", LibFile.safReadTextFromFile(context, built));

        // a new file in new folders, written through its document
        DocumentFile made = LibFile.getDocumentFile(context, tree, LibFile.getExternalPrimaryStorageDir(), t + "/new/sub/n.txt", false);
        try (java.io.OutputStream out = context.getContentResolver().openOutputStream(made.getUri())) { out.write("né".getBytes("UTF-8")); }
        assertEquals("né", read(new File(dir, "new/sub/n.txt")));
        assertTrue(LibFile.safExists(context, t + "/new/sub"));

        // copy into a folder through the provider, then delete a whole tree
        Recorder rec = new Recorder();
        LibFile.copy(context, new String[] {t + "/b_dir"}, t + "/new", 10, 20, rec);
        // Only the final message is checked here, the copy's "1:Done".
        assertEquals("1:Done", rec.waitLast(1).get(rec.got.size() - 1));
        assertEquals("a NEEDLE here", read(new File(dir, "new/b_dir/inner/deep.txt")));
        // The folder goes with its contents, as the File and provider checks after it show.
        assertTrue(LibFile.safDelete(context, t + "/new"));
        assertFalse(new File(dir, "new").exists());
        assertFalse(LibFile.safExists(context, t + "/new"));
    }
}
