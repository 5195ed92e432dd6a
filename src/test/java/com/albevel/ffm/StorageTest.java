package com.albevel.ffm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.reset();
        ShadowStorageManager.reset();
    }

    @Test
    public void volumeInfoListsAddedAndUsbVolumes() {
        File ext = Environment.getExternalStorageDirectory();
        File sd = new File(ext.getParentFile(), "1234-5678");
        File usb = new File(ext.getParentFile(), "ABCD-EF01");
        sd.mkdirs();
        usb.mkdirs();
        UserHandle user = Process.myUserHandle();
        ShadowStorageManager sm = shadowOf(app.getSystemService(StorageManager.class));
        sm.addStorageVolume(new StorageVolumeBuilder("emulated", ext, "Internal shared storage", user, "mounted")
                .setIsPrimary(true).setIsEmulated(true).setFsUuid(null).build());
        sm.addStorageVolume(new StorageVolumeBuilder("public:179,1", sd, "SD card", user, "mounted")
                .setIsRemovable(true).setFsUuid("1234-5678").build());
        sm.addStorageVolume(new StorageVolumeBuilder("public:8,1", usb, "SanDisk USB drive", user, "mounted")
                .setIsRemovable(true).setFsUuid("ABCD-EF01").build());

        ArrayList<VolumeItem> vols = LibUtil.getVolumeInfo(app, true);
        assertEquals(4, vols.size());
        assertEquals("/", vols.get(0).path);
        VolumeItem primary = vols.get(1), card = vols.get(2), stick = vols.get(3);
        assertEquals(LibFile.getExternalPrimaryStorageDir(), primary.path);
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3A", primary.rootTreeUri.toString());
        assertTrue(primary.isPrimary);
        assertEquals(sd.getPath(), card.path);
        assertEquals("content://com.android.externalstorage.documents/tree/1234-5678%3A", card.rootTreeUri.toString());
        assertTrue(card.isRemovable && !card.isUsb);
        assertEquals(usb.getPath(), stick.path);
        assertTrue(stick.isUsb);
        // the volume that holds a path, and the same uri for a usb id given with its ':'
        assertEquals(sd.getPath(), LibFile.getStorageRootDir(app, sd + "/a/b.txt"));
        assertNull(LibFile.getStorageRootDir(app, "/system/etc"));
        assertEquals(stick.rootTreeUri, LibFile.getRootTreeUriFromVolumeId("ABCD-EF01:"));
    }
}
