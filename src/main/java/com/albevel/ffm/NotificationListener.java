package com.albevel.ffm;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Snoozes the persistent StandOutWindow notification while SHOW_PERSISTENT_NOTIFICATION is off. It
 * also takes broadcasts that hide or unsnooze a notification by id. Snoozing needs API 26, so
 * older versions only pass events to the superclass.
 */
public class NotificationListener extends NotificationListenerService {
	// Notification snoozing constants
	public static final String ACTION_NOTIFICATION_FILTER = "com.albevel.ffm.ACTION_NOTIFICATION_FILTER";
	public static final String NOTIFICATION_TO_HIDE_ID = "notification_to_hide_id";
	public static final String NOTIFICATION_TO_CANCEL_SNOOZE_ID = "notification_to_cancel_snooze_id";
	/**
	 * 6 seconds up to API 29, and 24 hours (86400000 ms) above that.
	 */
	private static final long SNOOZE_DURATION = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)?(6*1000):(24*60*60*1000);

    private NotificationListenerBroadcastReceiver notificationListenerBroadcastReceiver;
    private SharedPreferences mPrefs;
	/**
	 * Set whenever the persistent notification is snoozed, so that its next post with the
	 * preference on is seen as a return from snooze. It is held per instance and starts false when
	 * the service is recreated.
	 */
	private boolean isPersistentNotificationSnooze = false;

	@Override
    public void onCreate() {
        super.onCreate();

        // Get preferences file
        mPrefs = getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE);

        // Setup a broadcast receiver for listening the hide/cancel snooze actions
        notificationListenerBroadcastReceiver = new NotificationListenerBroadcastReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NOTIFICATION_FILTER);
        // The receiver lives as long as this service. onDestroy unregisters it.
        // from Android 14 on, an app's own action needs the receiver marked as not exported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(notificationListenerBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(notificationListenerBroadcastReceiver, intentFilter);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
        if (notificationListenerBroadcastReceiver != null) {
            unregisterReceiver(notificationListenerBroadcastReceiver);
        }
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// Do the job only for Oreo & above
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			super.onNotificationPosted(sbn);
			return;
		}
		
        if (sbn != null && sbn.getId() == StandOutWindow.PERSISTENT_NOTIFICATION_ID) {
            if (mPrefs.getBoolean("SHOW_PERSISTENT_NOTIFICATION", true) == false) {
            	isPersistentNotificationSnooze = true;
                snoozeNotification(sbn.getKey(), SNOOZE_DURATION);
            }
			// If the FloatingWindow service isn't running then hide the notification now  
			else if(isPersistentNotificationSnooze){
				isPersistentNotificationSnooze = false;
				if(isServiceRunning(FloatingWindow.class) == false) {
					Intent startHideNotifServiceIntent = new Intent(this, HideNotifService.class);
					startHideNotifServiceIntent.putExtra(NOTIFICATION_TO_HIDE_ID, StandOutWindow.PERSISTENT_NOTIFICATION_ID);
					startHideNotifServiceIntent.putExtra("channel_to_hide_id", "notification_channel_StandOutWindow");
		            startService(startHideNotifServiceIntent);

		            // Stop the service after a delay
		            final Runnable hideNotifRunnable = new Runnable() {
		                @Override
		                public void run() {
		    				Intent stopHideNotifServiceIntent = new Intent(NotificationListener.this, HideNotifService.class);
		    				stopService(stopHideNotifServiceIntent);
		                }
		            };
		            // The hide service is stopped 250 ms after being started. The Handler posts to
		            // the Looper of the thread running this callback.
		            new Handler().postDelayed(hideNotifRunnable, 250L);
				}
            }
        }
	}
	
	@Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			super.onNotificationRemoved(sbn);
		}
    }
	
	/**
	 * Checks whether a service is running or not
	 * 
	 * @param serviceClass The service Class
	 * @return true if the service is running else false
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

    private class NotificationListenerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	int notifIdToHide = intent.getIntExtra(NOTIFICATION_TO_HIDE_ID, -1);
        	// A missing extra reads as -1, so only positive ids act. A match on any other id just
        	// ends the search, and only the persistent notification gets snoozed.
        	if (notifIdToHide > 0) {
        	   	 for (StatusBarNotification tempSbn:getActiveNotifications()) {
        	   		 if (tempSbn.getId() == notifIdToHide) {
        	   			 if (notifIdToHide == StandOutWindow.PERSISTENT_NOTIFICATION_ID) {
        	   	        	isPersistentNotificationSnooze = true;
        	   	        	snoozeNotification(tempSbn.getKey(), SNOOZE_DURATION);
        	   			 }
        	   			 break;
        	   		 }
			   	 }
        	}
        	
            int notifIdToCancel = intent.getIntExtra(NOTIFICATION_TO_CANCEL_SNOOZE_ID, -1);
            // The same rule applies here: the default -1 and other non-positive ids are ignored.
            // A snoozed notification is not among the active ones, so it is looked up among the
            // snoozed.
            if (notifIdToCancel > 0) {
            	for (StatusBarNotification tempSbn:getSnoozedNotifications()) {
            		if (tempSbn.getId() == notifIdToCancel) {
		            	// Snooze briefly so the notification comes back shortly
		            	snoozeNotification(tempSbn.getKey(), 1000L);
		            	break;
            		}
            	}
            }
        }
    }

}
