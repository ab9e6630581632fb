/*
 * Every broadcast this receiver gets is pointed, with its action and extras kept, at
 * AlarmJobServices and handed to AlarmJobServices.enqueueWork for processing outside the receiver.
 */
package dalmelix.reminder.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class JobReceiver extends BroadcastReceiver
{
   @Override
   public void onReceive(Context context, Intent intent) {
       Log.d("MyLogs", "onReceive  job!");
       intent.setClass(context, AlarmJobServices.class);
       intent.setAction(intent.getAction());
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       AlarmJobServices.enqueueWork(context,intent);
   }
}
