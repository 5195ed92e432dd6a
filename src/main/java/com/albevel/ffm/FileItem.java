package com.albevel.ffm;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * A plain mutable record of public fields with no methods, so every field holds its Java default
 * (null, 0 or false) until the code that builds it assigns a value.
 */
public class FileItem {
    public String name;
    public String path;
    public long time;
    public long size;
    public Drawable image;
    public String type;
    public Uri uri;
    public Uri treeUri;

    public String link;
    public boolean isArc;
    public boolean virtual;
    public boolean read;
    public boolean write;

    public boolean checked;
    public int position;
    public String documentId;

    public String gid;
    public String uid;
    public int mode;
    public String perm;
    public Object tag;
    public boolean placeholder;

    public String sizeStr;
    public String timeStr;
    public boolean thumbnail;
}
