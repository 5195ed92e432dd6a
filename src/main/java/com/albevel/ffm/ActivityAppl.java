/*
 * Opens the system app-details screen or the uninstall screen for the package URI carried in the
 * starting intent, choosing by its int extra "SYNC_APP_LIST". When that screen returns, it sends a
 * local "SYNC_APP_LIST" broadcast with the same request code and closes itself.
 */
package com.albevel.ffm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ActivityAppl extends Activity {
	// --- LocalBroadcast identifiers ---
	public final static String REQUEST_CODE = "activity_appl_request_code";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any exception from reading the intent or starting either screen is caught and ignored
		// here.
		try {
			Intent intent = getIntent();
			// Any other value, including the default 0, starts no screen.
			int requestCode = intent.getIntExtra("SYNC_APP_LIST", 0);
			Uri data = intent.getData();
			
			if (requestCode == Global.FFM_APPMANAGER_SETTING_REQUEST_CODE) {
				// start application info activity
				intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, data);
				// The same request code is handed back to onActivityResult, which uses it to tell
				// which screen returned.
				startActivityForResult(intent, requestCode);
			}
			
			if (requestCode == Global.FFM_APPMANAGER_UNINSTL_REQUEST_CODE) {
				// start application uninstall activity
				intent = new Intent(Intent.ACTION_DELETE, data);
				startActivityForResult(intent, requestCode);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The broadcast goes out whatever resultCode the screen reports, so listeners resync after
		// a cancel too.
		if (requestCode == Global.FFM_APPMANAGER_SETTING_REQUEST_CODE) {
			sendLocalBroadcast("SYNC_APP_LIST", requestCode);
		}
		
		if (requestCode == Global.FFM_APPMANAGER_UNINSTL_REQUEST_CODE) {
			sendLocalBroadcast("SYNC_APP_LIST", requestCode);
		}
		
		// Every result ends the activity, even one with an unknown code.
		finish();
	}
	
	/**
	 * The action string becomes the intent action, and delivery through LocalBroadcastManager
	 * stays inside this app's process.
	 */
	public void sendLocalBroadcast(String action, int requestCode) {
		// send LocalBroadcast
		Intent intent = new Intent(action);
		intent.putExtra(REQUEST_CODE, requestCode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
