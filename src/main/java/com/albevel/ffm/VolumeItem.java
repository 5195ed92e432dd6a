package com.albevel.ffm;

import android.net.Uri;
import android.os.storage.StorageVolume;

/**
 * Plain holder for one storage volume. Fields are public and filled by LibUtil.getVolumeInfo.
 */
public class VolumeItem {
    public String path;
    public String id;
    public String name;
    public String state;
    public long totalSize;
    public long freeSpace;
    public Uri rootTreeUri;
    public StorageVolume storageVolume;
    public boolean isPrimary;
    public boolean isRemovable;
    public boolean isUsb;
    public boolean isEmulated;
}
