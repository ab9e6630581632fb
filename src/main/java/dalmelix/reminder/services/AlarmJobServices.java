package dalmelix.reminder.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.doomonafireball.betterpickers.recurrencepicker.EventRecurrence;

import countdown.reminder.widget.DBHelper;
import countdown.reminder.widget.DBWork;
import countdown.reminder.widget.MainActivity;
import countdown.reminder.widget.MyStrings;

import java.util.Calendar;

/**
 * Runs when an alarm fires. It shows the notification if it is due, then computes the next
 * occurrence of a repeating event, stores it and re-arms the alarm.
 */
public class AlarmJobServices extends JobIntentService {

    /**
     * 86 400 000 ms. The product fits in an int before it is widened to long.
     */
    public static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;// 1 день

    /**
     * enqueueWork must always use the same job id for this service class.
     */
    static final int JOB_ID = 9999;

    static void enqueueWork(Context context, Intent work) { enqueueWork(context, AlarmJobServices.class, JOB_ID, work);
    }


    public static final String ACTIVITY_UPDATE_REQUEST = "dalmelix.reminder.widget.REQUEST_UPDATE_ACTIVITY";
    public static final String ACTIVITY_UPDATE_MESSAGE = "dalmelix.reminder.widget.NEED_UPDATE";

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyLogs", "job destroyed ");
    }

    @Override
    protected void onHandleWork(Intent intent_receiver) {
        Log.d("MyLogs", "onHandleIntent ");

        if(intent_receiver != null) {

            // частота повторения: 4 - ежедневно, 5 - еженедельно, 6 - ежемесячно, 7 - ежегодно
            long extra_id = intent_receiver.getLongExtra("id", -1);
            long extra_startdate = intent_receiver.getLongExtra("startdate", 0);
            long notificationType = intent_receiver.getLongExtra("notificationType", DBWork.NOTIFICATION_PUSH);
            int currentfreq = intent_receiver.getIntExtra("currentFreq", EventRecurrence.DAILY);
            String repetitionRule = intent_receiver.getStringExtra("repetitionRule");
            int eventInterval = intent_receiver.getIntExtra("eventInterval", 1);

            Calendar currentdate = Calendar.getInstance();

            boolean fire = false;
            // True when the scheduled time is within one day of now, either before or after.
            if (Math.abs(extra_startdate - currentdate.getTimeInMillis()) < ONE_DAY_MILLIS) {
                fire = true; // дата события отличается от текущей меньше чем на сутки
            }

            boolean notify = false;
            if (extra_id != -1) {
                // Daily and monthly alarms always notify. Other frequencies notify only within a
                // day of their date, and weekly ones also when today's weekday is listed in BYDAY.
                if ((currentfreq == EventRecurrence.DAILY) || (currentfreq == EventRecurrence.MONTHLY) || fire) {
                    notify = true;
                } else if (currentfreq == EventRecurrence.WEEKLY) {
                    int currentday2 = EventRecurrence.calendarDay2Day(currentdate.get(Calendar.DAY_OF_WEEK));

                    EventRecurrence er_weekly = new EventRecurrence();
                    er_weekly.parse(repetitionRule);

                    for (int day : er_weekly.byday) {
                        if (day == currentday2) {
                            notify = true;
                            break;
                        }
                    }
                }
            }
            if (notify) {
               // The id is narrowed to int, so the notification id matches the alarm request code
               // for the same widget.
               NotificationManagerUtils.getInstance(this).notifyById((int) extra_id);
            }

          // For monthly and yearly events the alarm is armed before the date is written. For daily
          // and weekly events the date is written first.
          if (currentfreq == EventRecurrence.MONTHLY) {
        	  long newdate = getNextMonthAlarmByDay(extra_startdate,eventInterval);
        	  addNewAlarm(getApplicationContext(), extra_id, newdate, notificationType,repetitionRule);
        	  writeNextDate(getApplicationContext(), extra_id, newdate);
          	}

          if (currentfreq == EventRecurrence.YEARLY) //если событие ежигодное то учитывая интервал событий берем следующий год и прилепляем следующую дату
          {
        	  long newdate = getNextYearAlarmByDay(extra_startdate,eventInterval );
        	  addNewAlarm(getApplicationContext(), extra_id, newdate, notificationType,repetitionRule);
        	  writeNextDate(getApplicationContext(), extra_id, newdate);
            }

          // An event with no rule also arrives as frequency 4 with an empty rule. This check keeps
          // such one-shot events from being rescheduled.
          if ((currentfreq == EventRecurrence.DAILY) && (repetitionRule != null && repetitionRule.length()>0)) //если событие ежедневное то учитывая интервал событий берем следующий день и прилепляем следующую дату
          {
        	  long nextdate = 0;
        	  // On time, the next date steps from the scheduled date and keeps its time of day.
        	  // More than a day late, it steps from now. Example: 08:00 with interval 2 gives
        	  // 08:00 two days later (start + 172 800 000 ms).
        	  if(fire) {
        		  nextdate = extra_startdate + ONE_DAY_MILLIS * eventInterval;//при этом добавляем eventInterval дней к дате события
        	  }
        	  else {
        	      nextdate = currentdate.getTimeInMillis() + ONE_DAY_MILLIS * eventInterval;
        	  }
        	  writeNextDate(getApplicationContext(), extra_id,nextdate);
        	  addNewAlarm(getApplicationContext(), extra_id, nextdate, notificationType,repetitionRule);
          }

            if (currentfreq == EventRecurrence.WEEKLY) {
                long nextdate = getNextDayByWeek(extra_startdate, repetitionRule, eventInterval);
            	writeNextDate(getApplicationContext(), extra_id, nextdate);
                addNewAlarm(getApplicationContext(), extra_id, nextdate, notificationType, repetitionRule);
            }
        }
    }

    /**
     * Recalculation of dates of events and their recall
     */
    public static void refreshAlarms(Context context)
    {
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

            if (idColIndex == -1 || dateColIndex == -1 || notificationTypeColIndex == -1 || repetitionRuleColIndex == -1){
               Log.e("MyLogs", "erroe get index from datebaze on refreshAlarms");
            }
            else {

                do {
                    long id = cursor.getLong(idColIndex);
                    long dateTime = cursor.getLong(dateColIndex);
                    long notificationType = cursor.getLong(notificationTypeColIndex);
                    String repetitionRule = cursor.getString(repetitionRuleColIndex);
                    addNewAlarm(context, id, dateTime, notificationType, repetitionRule);

                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        dbHelper.close();
    }

    /**
     * Next date of the alarm
     */
    public static long getNextDayByWeek(long extra_startdate, String repetitionRule, int eventInterval)
    {
        Calendar extraCal = Calendar.getInstance();
        extraCal.setTimeInMillis(extra_startdate);

        Calendar currentdate = Calendar.getInstance();
        currentdate.set(Calendar.HOUR_OF_DAY,extraCal.get(Calendar.HOUR_OF_DAY));
        currentdate.set(Calendar.MINUTE, extraCal.get(Calendar.MINUTE));
        currentdate.set(Calendar.SECOND,0);
        currentdate.set(Calendar.MILLISECOND,0);

        // Example: interval 2, today Monday, BYDAY=MO. This adds 7 days and the loop adds 7 more,
        // so the result is the Monday 14 days ahead.
        if(eventInterval > 1)// если в еженедельном интервале имеется несколько недель то, что бы не упустить следующий интервал, сдвигаем дату на n недель которая в интервале
        {
           currentdate.add(Calendar.DAY_OF_WEEK, (eventInterval - 1) *7 );// eventInterval - 1 через день 7 через три 14 и так далее
        }

        // здесь нужно сдвинуть дату начала на один день, и проверить или сегодняшний день исключение, для этого, в цикле добавляем день и каждый раз проверяем день
        EventRecurrence er_weekly = new EventRecurrence();
        er_weekly.parse(repetitionRule);
        boolean matchday;
        // The loop always moves at least one day, so today is never returned even if its time is
        // still ahead. The rule must list at least one BYDAY value, because the loop exits only on
        // a match.
        do {
            currentdate.add(Calendar.DAY_OF_WEEK, 1);
            int currentDay = EventRecurrence.calendarDay2Day(currentdate.get(Calendar.DAY_OF_WEEK));
            matchday = false;
            for (int day : er_weekly.byday) {
                if (day == currentDay) {
                    matchday = true;
                    break;
                }
            }
        } while (!matchday);
        return currentdate.getTimeInMillis();
    }


    /**
     * Schedules without the lock-screen request code, then logs the date that was passed in. That
     * date can differ from the adjusted one actually scheduled.
     */
    public static void addNewAlarm(Context context, long extra_id,  long extra_startdate, long notificationType,String repetitionRule) {
        addNewAlarm(context,extra_id, extra_startdate, notificationType, repetitionRule,false);
        Log.d("MyLogs", "new job alarm " + MyStrings.getDateTimeStr(extra_startdate, context) + " notificationType=" + notificationType + " repetitionRule=" + repetitionRule);
    }

    /**
     * Writing the next event date to the database, and update widgets on desktop
     */
    public static void writeNextDate(Context context, long id, long dateTime)
    {
        DBHelper dbHelper = new DBHelper(context, MainActivity.DB_VERSION);
        long updatedWidgetId = DBWork.writeDateById(dbHelper, id, dateTime);
        dbHelper.close();

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        if (broadcaster != null) {
            Intent intent = new Intent(ACTIVITY_UPDATE_REQUEST);
            intent.putExtra(ACTIVITY_UPDATE_MESSAGE, "0");
            broadcaster.sendBroadcast(intent);
        }

        // A returned id of 0 skips the widget refresh.
        if (updatedWidgetId != 0) {
            UpdateWidgetService.updateCurrentWidget(context, (int) updatedWidgetId);
        }
    }

    /**
     *
     * @param extra_id - widget id
     * @param extra_startdate - alarm date
     * @param notificationType -  notification type
     * @param isLockScreenView -  use the shared request code 99999 instead of the widget id
     */
    public static void addNewAlarm(Context context,long extra_id, long extra_startdate, long notificationType, String repetitionRule, boolean isLockScreenView) {

        if(-1 == extra_id)
        {
            return;
        }

        int currentfreq = EventRecurrence.DAILY;
        int eventInterval = 1;
        long repeatdatecorrector=0;

        long current_datetime = Calendar.getInstance().getTimeInMillis();

        if(repetitionRule != null && repetitionRule.length()>0) {
            EventRecurrence er = new EventRecurrence();
            er.parse(repetitionRule);
            currentfreq = er.freq;


            // An interval of zero or less keeps the default of 1.
            if (er.interval > 0)// интервал повторения события
            {
                eventInterval = er.interval;
            }

            if (er.freq == EventRecurrence.DAILY) {
                repeatdatecorrector = ONE_DAY_MILLIS * eventInterval; // добавляем один день умноженный на интервал
                // A past daily date moves forward by whole intervals to the first occurrence after
                // now. Example: interval 3 days, start 7.5 days ago: 7.5 / 3 = 2 by integer
                // division, plus 1 gives 3 steps, 9 days, which lands 1.5 days ahead.
                if (extra_startdate < current_datetime) {
                    extra_startdate = extra_startdate +
                            ((current_datetime - extra_startdate) / repeatdatecorrector + 1) * repeatdatecorrector;
                }
            }

            if (er.freq == EventRecurrence.WEEKLY) {
                // A past weekly date is recomputed from now, and only the time of day is kept.
                if (extra_startdate < current_datetime) {
                    extra_startdate = getNextDayByWeek(extra_startdate, repetitionRule, eventInterval);
                }
            }

            if (er.freq == EventRecurrence.MONTHLY && extra_startdate < current_datetime) {
            	// Past monthly and yearly dates move to their next date after now; future ones stay.
            	extra_startdate = getNextMonthAlarmByDay(extra_startdate,eventInterval);
            }

            if (er.freq == EventRecurrence.YEARLY && extra_startdate < current_datetime) {
            	extra_startdate = getNextYearAlarmByDay(extra_startdate,eventInterval);
            }
        }

        // This is reached whenever the daily catch-up did not run. A date still in the past here,
        // typically a one-shot event, turns the call into a cancellation.
        if( repeatdatecorrector==0)
        if((extra_startdate < current_datetime))
        {
           notificationType= DBWork.NOTIFICATION_NO;
        }

        Intent intent_receiver = new Intent(context, JobReceiver.class);
        intent_receiver.putExtra("id", extra_id);
        intent_receiver.putExtra("startdate", extra_startdate);
        intent_receiver.putExtra("eventInterval", eventInterval);
        intent_receiver.putExtra("repetitionRule", repetitionRule);
        intent_receiver.putExtra("currentFreq", currentfreq);
        intent_receiver.putExtra("notificationType", notificationType);

        // Each widget id gets its own PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras
        // on a later call. All lock-screen calls share code 99999 and so replace one another.
        int requestCode = (int) (isLockScreenView ? 99999 : extra_id);

        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode, intent_receiver, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (notificationType != DBWork.NOTIFICATION_NO ) {
            // RTC_WAKEUP: the alarm fires at wall-clock time, even in idle mode.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, extra_startdate, pIntent);

        } else {

            // This matches by request code and by the intent's component. Extras are not compared,
            // so an alarm is cancelled regardless of its stored date.
            alarmManager.cancel(pIntent);
            pIntent.cancel();

        }
    }

    /**
     * На выходе получаем время следующего месяца для переданного дня месяца
     * @param extra_startdate - исходное время
     * @param eventInterval - каждый n-й месяц
     * @return возвращает следующее время для ежемесяного события
     */
    public static long getNextMonthAlarmByDay(long extra_startdate, int eventInterval)
    {
    	// Keeps the day of month and time of day of the start date, moves it into the current
    	// month, and adds eventInterval months if that moment is not after now. Example: start 15
    	// Feb 09:00, now 20 Mar, interval 1: 15 Mar has passed, so the result is 15 Apr 09:00.
    	Calendar alarmcalendar = Calendar.getInstance();
		alarmcalendar.setTimeInMillis(extra_startdate);
		Calendar currentdate = Calendar.getInstance();
		// Calendar is lenient, so day 31 moved into a 30-day month rolls over to the 1st of the
		// following month.
		alarmcalendar.set(Calendar.YEAR,currentdate.get(Calendar.YEAR) );
		alarmcalendar.set(Calendar.MONTH,currentdate.get(Calendar.MONTH) ); //коректируем дату, поскольку от события требуется только день месяца
		if(alarmcalendar.getTimeInMillis() <= currentdate.getTimeInMillis() ) // если время события не позже текущего, то событие уже прошло и переносится на eventInterval месяцев вперёд
		{
			alarmcalendar.add(Calendar.MONTH,eventInterval);
		}
		return  alarmcalendar.getTimeInMillis();
    }


	/**
     * На выходе получаем время следующего года для переданного дня года
     * @param extra_startdate - исходное время
     * @param eventInterval - каждый n-й год
     * @return возвращает следующее время для ежегодного события
     */
    public static long getNextYearAlarmByDay(long extra_startdate, int eventInterval)
    {
		// The same as the monthly case with years. 29 Feb rolls over to 1 Mar in a year that is
		// not a leap year.
		Calendar alarmcalendar = Calendar.getInstance();
		alarmcalendar.setTimeInMillis(extra_startdate);
		Calendar currentdate = Calendar.getInstance();
		alarmcalendar.set(Calendar.YEAR,currentdate.get(Calendar.YEAR) ); //коректируем дату, поскольку от события требуется только день в году
		if(alarmcalendar.getTimeInMillis() <= currentdate.getTimeInMillis() ) // если время события не позже текущего, то событие уже прошло и переносится на eventInterval лет вперёд
		{
			alarmcalendar.add(Calendar.YEAR,eventInterval);
		}
		return  alarmcalendar.getTimeInMillis();
    }


}
