/*
 * Forwards every broadcast it receives to AlarmNotificationService through startWakefulService,
 * which takes a wake lock so the device stays awake while the service starts.
 */
package dalmelix.reminder.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class WakefulReceiver extends WakefulBroadcastReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
       Log.d("MyLogs", "onReceive !");
       intent.setClass(context, AlarmNotificationService.class);
       intent.setAction(intent.getAction());
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       startWakefulService(context, intent);
   }
}
