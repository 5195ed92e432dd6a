package com.albevel.ffm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class CustomFileProvider extends FileProvider {
    public static Uri getUriForPath(Context context, String path) {
        return getUriForPath(context, path, null);
    }

    public static Uri getUriForPath(Context context, String path, Intent intent) {
        // Only read permission is granted, and only to whatever receives this intent.
        if(intent!=null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName()+".provider",
                    new File(path));
        }
        else {
            return Uri.parse("file://"+path);
        }
    }
}
