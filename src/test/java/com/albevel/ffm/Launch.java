package com.albevel.ffm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the host's part only. Grants what a user grants, starts ActivityMain, hands the
 * service intents the app started to FloatingWindow, then prints each open window with its rows
 * and writes its picture to target/window-ID.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Host.reset();
        Host.grantAll();
        // the device's primary storage holds its standard folders
        for (String dir : new String[] {Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_PICTURES})
            new File(Environment.getExternalStorageDirectory(), dir).mkdirs();
        Robolectric.buildActivity(ActivityMain.class).setup();
        Host.waitFor(() -> FloatingWindow.getCache().getCacheSize(FloatingWindow.class) > 0
                && Host.window(1).findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        for (int id : FloatingWindow.getCache().getCacheIds(FloatingWindow.class)) {
            StandOutUIWindow window = Host.window(id);
            System.out.println("window " + id + ": " + ((TextView) window.findViewById(R.id.title)).getText());
            RecyclerView rv = window.findViewById(R.id.recyclerView);
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) System.out.println("  " + texts(rv.getChildAt(i)));
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/window-" + id + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    // the shown texts of a row, joined
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "  ";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
