/*
 * Checks a chain of permissions before it opens a file-manager floating window: drawing overlays,
 * the stored background-overlay flag, storage, and on Android 13 and later posting notifications.
 * A failed check hands off a request code (400, 401, 450, 435) and returns, leaving the activity
 * open. The request's outcome comes back as a local broadcast. The receiver matches its request
 * code and resumes the chain at the following step. Each path that reaches the end increments
 * Global.wCount, opens the window and finishes.
 */
package com.albevel.ffm;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ActivityMain extends Activity {
	/**
	 * Holds the "FFM_overlay_from_background" flag read both in onCreate and by the receiver.
	 */
	private SharedPreferences mPrefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		LibFile.shUseBusyboxFile(this);
		
		// setup message receiver
	    IntentFilter intentFilter = new IntentFilter();
	    // The receiver branches only on the request-code extra, never on which of these five
	    // actions arrived.
	    intentFilter.addAction("PERM_DRAW_OVERLAYS");
	    intentFilter.addAction("PERM_BACK_OVERLAYS");
	    intentFilter.addAction("PERM_WRITE_STORAGE");
	    intentFilter.addAction("PERM_MANAG_STORAGE");
	    intentFilter.addAction("PERM_NOTIF_POST_V1");
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, intentFilter);
	    
		
		// setup preferences
		mPrefs = getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE);
		
		// check if firstTime preferences file does not exist
		if (!mPrefs.contains("FFM_overlay_from_background")) {
			// On first run only, the flag is seeded from the current background-overlay
			// permission, and later runs read the stored value instead of checking again; commit
			// writes it before the read below.
			boolean enable = ActivityPerm.checkBackOverlaysPermission(ActivityMain.this);
			mPrefs.edit().putBoolean("FFM_overlay_from_background", enable).commit();
		}

		// check if FFM have draw on Top (Overlays) permission granted
		if (!ActivityPerm.checkDrawOverlaysPermission(ActivityMain.this)) {
			ActivityPerm.requestDrawOverlaysPermission(ActivityMain.this, 400);
			return;
		}
		
		// check if FFM have Draw over other apps (app in background) permission granted
		if (!mPrefs.getBoolean("FFM_overlay_from_background", true)) {
			ActivityPerm.requestBackOverlaysPermission(ActivityMain.this, 401);
			return;
		}
		
		// check if FFM have storage permission granted
		if (!LibFile.checkStoragePermissions(ActivityMain.this, LibFile.getExternalPrimaryStorageDir(), 450))
			return;
		
		// check if FFM have "post notifications" permission granted
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (!ActivityPerm.checkPermission(ActivityMain.this, Manifest.permission.POST_NOTIFICATIONS)) {
				ActivityPerm.requestPostNotificationsPermission(ActivityMain.this, 435);
				return;
			}
		}

		// Incremented before opening so each new window gets a number one higher than the previous
		// one.
		Global.wCount++;
		FloatingWindow.open(ActivityMain.this, Global.wCount, Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE, null, 0);
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
	}
	
	
	private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields -1, which matches no branch, so such a broadcast is ignored.
			int requestCode = intent.getIntExtra("activity_perm_request_code", -1);
			
			if (requestCode == 400) {
				// Only a non-null "activity_perm_extra_data" continues the chain; a null value
				// goes straight to finish.
				if (intent.getStringExtra("activity_perm_extra_data") != null) {
					// check if FFM have Draw over other apps (app in background) permission granted
					if (!mPrefs.getBoolean("FFM_overlay_from_background", true)) {
						ActivityPerm.requestBackOverlaysPermission(context, 401);
						return;
					}
					
					// check storage permission
					if (!LibFile.checkStoragePermissions(context, LibFile.getExternalPrimaryStorageDir(), 450)) {
						return;
					}
					
					// check "post notifications" permission
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ActivityPerm.checkPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
						ActivityPerm.requestPostNotificationsPermission(context, 435);
						return;
					}
					Global.wCount++;
					FloatingWindow.open(ActivityMain.this, Global.wCount, Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE, null, 0);
				}
				// Reached after the window opens or when the extra was null; each early return
				// above keeps the activity alive for the next broadcast.
				finish();
			}
			
			if (requestCode == 401) {
				// Unlike the other codes, 401 is decided by the stored flag rather than by the
				// extra data.
				if (mPrefs.getBoolean("FFM_overlay_from_background", true)) {
					if (!LibFile.checkStoragePermissions(context, LibFile.getExternalPrimaryStorageDir(), 450))
						return;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ActivityPerm.checkPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
						ActivityPerm.requestPostNotificationsPermission(context, 435);
						return;
					}
					
					Global.wCount++;
					FloatingWindow.open(ActivityMain.this, Global.wCount, Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE, null, 0);
				}
				finish();
			}
			
			// Codes 450 and 460 both resume at the notification step, the last one before opening.
			if (requestCode == 450 || requestCode == 460) {
				if (intent.getStringExtra("activity_perm_extra_data") != null) {
					// check "post notifications" permission
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
						if (!ActivityPerm.checkPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
							ActivityPerm.requestPostNotificationsPermission(context, 435);
							return;
						}
					}

					Global.wCount++;
					FloatingWindow.open(ActivityMain.this, Global.wCount, Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE, null, 0);
				}
				finish();
			}
			
			// 435 is the final step, so a non-null extra opens the window with no further checks.
			if (requestCode == 435) {
				String extra = intent.getStringExtra("activity_perm_extra_data");
				Log.e("PERM_NOTIF", "RECEIVED: " + extra);
				if (extra != null) {
					Global.wCount++;
					FloatingWindow.open(ActivityMain.this, Global.wCount, Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE, null, 0);
				}
				finish();
			}
		}
	};
		
}
