package com.albevel.ffm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        context = RuntimeEnvironment.getApplication();
        LibFile.bb = "";
        LibFile.shOpen(false);
        dir = new File(Environment.getExternalStorageDirectory(), "t");
        LibFile.fDeleteRecursive(dir);
        new File(dir, "b_dir/inner").mkdirs();
        write(new File(dir, "a.txt"), "abc");
        write(new File(dir, "C.log"), "0123456789 needle");
        write(new File(dir, "b_dir/inner/deep.txt"), "a NEEDLE here");
        Files.createSymbolicLink(new File(dir, "lnk").toPath(), new File("a.txt").toPath());
    }

    static void write(File f, String s) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(s.getBytes("UTF-8")); }
    }

    private String names(FileItem[] items) {
        StringBuilder sb = new StringBuilder();
        for (FileItem i : items) sb.append(i.name).append(':').append(i.type).append(i.type.equals("d") ? "" : ":" + i.size).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void listsFolderWithAndWithoutRoot() {
        for (boolean root : new boolean[] {false, true}) {
            LibFile.shOpen(root);
            assertEquals(root, LibFile.ROOT);
            FileItem[] items = LibFile.shGetFileListDetailed(context, dir.getPath(), null, null, 0);
            assertEquals("b_dir:d a.txt:-:3 C.log:-:17 lnk:l:5", names(items));
            assertEquals("a.txt", items[3].link);
            assertEquals(dir.getPath() + "/a.txt", items[1].path);
            assertTrue(items[1].timeStr, items[1].timeStr.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
            assertEquals("rw-r--r--", items[1].perm);
        }
        // size order puts the largest file first, folders still on top
        FileItem[] bySize = LibFile.shGetFileListDetailed(context, dir.getPath(), null, null, 2);
        assertEquals("b_dir:d C.log:-:17 lnk:l:5 a.txt:-:3", names(bySize));
        assertNull(LibFile.shGetFileListDetailed(context, dir.getPath() + "/none", null, null, 0));
    }
}
