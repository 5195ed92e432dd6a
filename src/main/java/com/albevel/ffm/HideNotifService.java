/*
 * Enters the foreground under a notification id and channel taken from the start intent, using an
 * empty notification, and stops itself within the same start command. onDestroy then calls
 * stopForeground(true), which removes that notification again.
 */
package com.albevel.ffm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class HideNotifService extends Service 
{
  public static final String NOTIFICATION_TO_HIDE_ID = "notification_to_hide_id";
  public static final String CHANNEL_TO_HIDE_ID = "channel_to_hide_id";

  @Override    
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A missing id extra reads as 0, and a missing channel extra reads as null, which
    // startForeground below replaces with CHANNEL_DEFAULT.
    startForeground(this, intent.getIntExtra(NOTIFICATION_TO_HIDE_ID, 0),
        intent.getStringExtra(CHANNEL_TO_HIDE_ID));

    // Stopping right after entering the foreground means the service runs only for this one start
    // and then reaches onDestroy.
    stopSelf();

    // START_NOT_STICKY keeps the system from recreating the service after it is killed.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  private static void startForeground(Service service, int notifId, String channelId)
  {
    Notification notification;

    // Up to API 25 no channel is needed. From API 26 a channel is created whose id, name and
    // description are all channelId, with sound, lights and vibration off, before the notification
    // is built on it.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) 
    {
      notification = new NotificationCompat.Builder(service).build();
    }
    else
    {
      if (channelId == null)
        channelId = "CHANNEL_DEFAULT";

      NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId,
          NotificationManager.IMPORTANCE_DEFAULT);
      notificationChannel.setDescription(channelId);
      notificationChannel.setSound(null, null);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(notificationChannel);

      notification = new Notification.Builder(service, channelId).build();
    }
    service.startForeground(notifId, notification);
  }

  @Override
  public void onDestroy() 
  {
    stopForeground(true);

    super.onDestroy();
  }
}
