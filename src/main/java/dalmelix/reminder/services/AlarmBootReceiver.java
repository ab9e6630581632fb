/*
 * Rebuilds reminder alarms after the device starts: onReceive passes boot and reboot broadcasts to
 * refreshAlarms. refreshAlarms reads rows through DBWork.getAllWidgets and hands each row's id,
 * date, notification type and repetition rule to a scheduler chosen by Android version.
 */
package dalmelix.reminder.services;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import countdown.reminder.widget.DBHelper;
import countdown.reminder.widget.DBWork;
import countdown.reminder.widget.MainActivity;

import java.util.Calendar;

public class AlarmBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are ignored, so the equals calls below never see null.
        if ( action == null)
            return;
        // The standard boot and reboot actions and two quick-boot actions all trigger the same
        // refresh; any other action does nothing.
        if ((action.equals(Intent.ACTION_BOOT_COMPLETED)) ||
                action.equals("android.intent.action.QUICKBOOT_POWERON") ||
                (action.equals("com.htc.intent.action.QUICKBOOT_POWERON")) ||
                action.equals(Intent.ACTION_REBOOT)
        ) {
            refreshAlarms(context);
        }
    }

    public static void refreshAlarms(Context context)
    {
        // These values are passed to DBWork.getAllWidgets, which decides which rows they select.
        ContentValues cv = new ContentValues();
        cv.put("notificationtype", DBWork.NOTIFICATION_NO);
        cv.put("datetime", Calendar.getInstance().getTimeInMillis());

        DBHelper dbHelper = new DBHelper(context, MainActivity.DB_VERSION);
        Cursor cursor = DBWork.getAllWidgets(dbHelper,cv);

        if (cursor.moveToFirst()) {
            int idColIndex = cursor.getColumnIndex("_id");
            int dateColIndex = cursor.getColumnIndex("datetime");
            int notificationTypeColIndex = cursor.getColumnIndex("notificationtype");
            int repetitionRuleColIndex = cursor.getColumnIndex("repetitionrule");

            // If any of the four columns is missing, the error is logged and no row gets an alarm.
            if (idColIndex == -1 || dateColIndex == -1 || notificationTypeColIndex == -1 || repetitionRuleColIndex == -1){
                Log.e("MyLogs", "error get index from datebase on refreshAlarms");
            }
            else {

                do {
                    long id = cursor.getLong(idColIndex);
                    long dateTime = cursor.getLong(dateColIndex);
                    long notificationType = cursor.getLong(notificationTypeColIndex);
                    String repetitionRule = cursor.getString(repetitionRuleColIndex);

                    // Android O and later schedule through AlarmJobServices, earlier versions
                    // through AlarmNotificationService, with the same arguments.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                        AlarmJobServices.addNewAlarm(dbHelper.context, id, dateTime, notificationType, repetitionRule);
                    } else {
                        AlarmNotificationService.addNewAlarm(dbHelper.context, id, dateTime, notificationType, repetitionRule);
                    }

                } while (cursor.moveToNext());
            }
        }
        // This runs after both branches, so the cursor and helper are closed even when no rows or
        // columns were found.
        cursor.close();
        dbHelper.close();
    }
}
