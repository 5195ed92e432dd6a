/*
 * Drives the search window through the Host harness: each test builds a small tree under external
 * storage, opens a search whose request is the folder, a name pattern and a trailing field, and
 * pumps the service until the title reports the match count. Results are read back through the
 * RecyclerView's adapter and its rows. A tap on a row hands that row's folder to a file manager.
 * The first test opens the calling file manager beforehand so the tap reuses it, and the second
 * taps a search whose caller id names no window, so a new one is counted in Global.wCount.
 */
package com.albevel.ffm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FloatingFileSearchTest {
    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.grantAll();
        app = RuntimeEnvironment.getApplication();
        dir = new File(Environment.getExternalStorageDirectory(), "search");
        new File(dir, "sub").mkdirs();
        for (String name : new String[] {"notes.txt", "pack.zip", "sub/todo.TXT"}) new File(dir, name).createNewFile();
    }

    // matches listed with their icons, the title counting them; a tap opens the folder in the calling file manager
    @Test
    public void searchAndOpenMatch() {
        Bundle data = new Bundle();
        data.putString("PATH", dir.getPath());
        // Window 1 is the file manager the search reports back to; the search helper then takes id
        // 2 from the same counter.
        FloatingWindow.open(app, ++Global.wCount, 10, data, 0);
        StandOutUIWindow search = search(dir.getPath() + ":*:NN", 1);
        Host.waitFor(() -> title(search).equals("4 " + app.getString(R.string.fm_src_mtch)));

        RecyclerView list = search.attachedView.findViewById(R.id.recyclerView);
        RecyclerAdapter rows = (RecyclerAdapter) list.getAdapter();
        String[] names = {"sub", "notes.txt", "pack.zip", "todo.TXT"};
        // Drawables are compared by constant state because each getDrawable call returns a new
        // object; both text files get the plain icon whatever the case of their extension.
        int[] icons = {R.drawable.ic_menu_archive, R.drawable.ic_menu_plain, R.drawable.icon_zip, R.drawable.ic_menu_plain};
        for (int i = 0; i < 4; i++) {
            FileItem item = (FileItem) rows.getItem(i);
            assertEquals(names[i], item.name);
            assertEquals(ContextCompat.getDrawable(app, icons[i]).getConstantState(), item.image.getConstantState());
        }

        // the list shows its end: the last row is todo.TXT
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("todo.TXT", ((TextView) last.findViewById(R.id.tv_item)).getText().toString());
        // Tapping a file opens its folder, so window 1 moves to dir/sub, and wCount still at 2
        // shows no window was added.
        Host.tap(last);
        Host.pump();
        FloatingFileManager fm = (FloatingFileManager) Host.window(1).attachedView;
        Host.waitFor(() -> new File(dir, "sub").getPath().equals(fm.getCurrentPath()));
        assertEquals(2, Global.wCount);
    }

    // Stop ends the search early; with the calling window gone a tap opens a new file manager
    @Test
    public void stopAndCallerGone() throws Exception {
        // 500 folders, each with one m.txt, make the walk long enough for Stop to land before it
        // ends.
        for (int i = 0; i < 500; i++) {
            new File(dir, "d" + i).mkdirs();
            new File(dir, "d" + i + "/m.txt").createNewFile();
        }
        StandOutUIWindow search = search(dir.getPath() + ":*.txt:NN", 1);
        ViewGroup bar = search.attachedView.findViewById(R.id.bottom_bar);
        // The first child of the bottom bar is the Stop button, and the bar hides once it is
        // tapped.
        Host.tap(bar.getChildAt(0));
        assertEquals(View.GONE, bar.getVisibility());
        Host.waitFor(() -> title(search).endsWith(app.getString(R.string.fm_src_mtch)));
        RecyclerView list = search.attachedView.findViewById(R.id.recyclerView);
        // The tree holds 502 .txt files, so fewer than 500 rows shows the walk stopped early.
        assertTrue(list.getAdapter().getItemCount() < 500);

        StandOutUIWindow other = search(dir.getPath() + ":todo*:NN", 99);
        Host.waitFor(() -> title(other).startsWith("1 "));
        Host.tap(((RecyclerView) other.attachedView.findViewById(R.id.recyclerView)).getChildAt(0));
        Host.pump();
        // The new file manager takes id 3, after search windows 1 and 2, and opens at sub.
        assertEquals(3, Global.wCount);
        FloatingFileManager fm = (FloatingFileManager) Host.window(3).attachedView;
        Host.waitFor(() -> new File(dir, "sub").getPath().equals(fm.getCurrentPath()));
    }

    private StandOutUIWindow search(String request, int callerId) {
        Bundle data = new Bundle();
        data.putString("REQUEST", request);
        final int id = ++Global.wCount;
        FloatingWindow.open(app, id, 30, data, callerId);
        // pump delivers the start intent, so the window is in the cache before it is read.
        Host.pump();
        return Host.window(id);
    }

    private static String title(StandOutUIWindow window) {
        return ((TextView) window.findViewById(R.id.title)).getText().toString();
    }
}
