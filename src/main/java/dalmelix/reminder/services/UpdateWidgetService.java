/*
 * Keeps the app's home-screen widgets current: a repeating alarm set by startUpdateAlarm starts
 * this service, which redraws every 4x1 and 4x4 widget and then stops itself. The static helpers
 * let other code redraw only the 4x4 widgets or a single 4x1 widget directly, without the service
 * or alarm.
 */
package dalmelix.reminder.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.DisplayMetrics;

import countdown.reminder.widget.R;
import countdown.reminder.widget.ReminderWidget4x4;
import countdown.reminder.widget.Reminderwidget4x1;

import java.util.Calendar;

public class UpdateWidgetService extends Service {


    public static int UPDATE_ALL = 0;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Resources r = getResources();

        DisplayMetrics metrics = r.getDisplayMetrics();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        int[] widgetIds4x1 = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), Reminderwidget4x1.class));

        for (int appWidgetId : widgetIds4x1)
        {
            Reminderwidget4x1.myUpdate(this, metrics,appWidgetId);
        }

        int[] widgetIds4x4 = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), ReminderWidget4x4.class));

        for (int appWidgetId : widgetIds4x4)
        {
            ReminderWidget4x4.myUpdate(this, appWidgetManager, appWidgetId);
        }

        // Makes each 4x4 widget's list reload its items, so the list content is refreshed along
        // with the widget.
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds4x4,R.id.widget4x4List);

        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    public static void startUpdateAlarm(Context context){

        Intent intent = new Intent(context, UpdateWidgetService.class);

        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // AlarmManager replaces the earlier alarm instead of adding one.
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // alarm settings / настройка
        Calendar calendar = Calendar.getInstance();
        // The first run comes two seconds from now; RTC does not wake a sleeping device, so a due
        // update waits for the next wake.
        calendar.add(Calendar.MILLISECOND,2000);

        AlarmManager amAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        amAlarm.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 7200000, pIntent); // 2*60*60*1000 = 2 hours
    }

    public static void update4x4widgets(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] widgetIds4x4 = appWidgetManager.getAppWidgetIds(new ComponentName(context, ReminderWidget4x4.class));

        for (int appWidgetId : widgetIds4x4)
        {
            ReminderWidget4x4.myUpdate(context, appWidgetManager, appWidgetId);
        }

        appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds4x4,R.id.widget4x4List);
    }

    public static void updateCurrentWidget(Context context, int appWidgetId)
    {
        // An invalid id leads to no update.
        if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            Reminderwidget4x1.myUpdate(context, metrics, appWidgetId);
        }
    }

}
