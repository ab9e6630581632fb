package dalmelix.reminder.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.doomonafireball.betterpickers.recurrencepicker.EventRecurrence;

import countdown.reminder.widget.DBHelper;
import countdown.reminder.widget.DBWork;
import countdown.reminder.widget.MainActivity;
import countdown.reminder.widget.MyStrings;

import java.util.Calendar;

/**
 * The pre-Oreo scheduler. It has the same logic as AlarmJobServices, but fires through an action
 * broadcast and runs from a wakeful receiver.
 */
public class AlarmNotificationService extends IntentService {

	public final static long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;// 1 день
	public final static String RECEIVER_ACTION_FIRE = "countdown.reminder.widget.ACTION_FIRED";


	public static final String ACTIVITY_UPDATE_REQUEST = "dalmelix.reminder.widget.REQUEST_UPDATE_ACTIVITY";
	public static final String ACTIVITY_UPDATE_MESSAGE = "dalmelix.reminder.widget.NEED_UPDATE";

	public AlarmNotificationService() { super("AlarmNotificationService");  }
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent_receiver) {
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
			if (Math.abs(extra_startdate - currentdate.getTimeInMillis()) < ONE_DAY_MILLIS) {
				fire = true; // дата события отличается от текущей меньше чем на сутки
			}

			boolean notify = false;
			if (extra_id != -1) {
				// Daily and monthly alarms always notify. Weekly ones notify within a day of their
				// date or when today is in BYDAY.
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
				NotificationManagerUtils.getInstance(this).notifyById((int) extra_id);
			}

			// For monthly and yearly events the alarm is armed before the date is written, and for
			// daily and weekly events after it.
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

			// An empty rule marks a one-shot event, which also carries frequency 4. It is never
			// rescheduled.
			if ((currentfreq == EventRecurrence.DAILY) && (repetitionRule != null && repetitionRule.length()>0)) //если событие ежедневное то учитывая интервал событий берем следующий день и прилепляем следующую дату
			{
				long nextdate = 0;
				// On time, the next date keeps the scheduled time of day. More than a day late, it
				// steps from the moment of firing.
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

			// Called last, after the notification and all rescheduling, and only when an intent
			// arrived.
			WakefulReceiver.completeWakefulIntent(intent_receiver);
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

		if(eventInterval > 1)// если в еженедельном интервале имеется несколько недель то, что бы не упустить следующий интервал, сдвигаем дату на n недель которая в интервале
		{
			currentdate.add(Calendar.DAY_OF_WEEK, (eventInterval - 1) *7 );// eventInterval - 1 через день 7 через три 14 и так далее
		}

		// здесь нужно сдвинуть дату начала на один день, и проверить или сегодняшний день исключение, для этого, в цикле добавляем день и каждый раз проверяем день
		EventRecurrence er_weekly = new EventRecurrence();
		er_weekly.parse(repetitionRule);
		boolean matchday;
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
	 * Logs the date passed in, which addNewAlarm may have adjusted before scheduling.
	 */
	public static void addNewAlarm(Context context, long extra_id,  long extra_startdate, long notificationType,String repetitionRule) {
		addNewAlarm(context,extra_id, extra_startdate, notificationType, repetitionRule,false);
		Log.d("MyLogs", "new alarm " + MyStrings.getDateTimeStr(extra_startdate, context) + " notificationType=" + notificationType + " repetitionRule=" + repetitionRule);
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


			if (er.interval > 0)// интервал повторения события
			{
				eventInterval = er.interval;
			}

			if (er.freq == EventRecurrence.DAILY) {
				repeatdatecorrector = ONE_DAY_MILLIS * eventInterval; // добавляем один день умноженный на интервал
				// Example: interval 1 day, start 2.5 days ago. 2 + 1 = 3 steps, so the alarm lands
				// 0.5 days ahead.
				if (extra_startdate < current_datetime) {
					extra_startdate = extra_startdate +
							((current_datetime - extra_startdate) / repeatdatecorrector + 1) * repeatdatecorrector;
				}
			}

			if (er.freq == EventRecurrence.WEEKLY) {
				if (extra_startdate < current_datetime) {
					extra_startdate = getNextDayByWeek(extra_startdate, repetitionRule, eventInterval);
				}
			}

			if (er.freq == EventRecurrence.MONTHLY && extra_startdate < current_datetime) {
				extra_startdate = getNextMonthAlarmByDay(extra_startdate,eventInterval);
			}

			if (er.freq == EventRecurrence.YEARLY && extra_startdate < current_datetime) {
				extra_startdate = getNextYearAlarmByDay(extra_startdate,eventInterval);
			}
		}

		if( repeatdatecorrector==0)
			if((extra_startdate < current_datetime))
			{
				notificationType= DBWork.NOTIFICATION_NO;
			}

		// The broadcast is matched by action only. Cancelling needs this same action and request
		// code, so a PendingIntent built by AlarmJobServices, which targets JobReceiver, never
		// matches one built here.
		Intent intent_receiver = new Intent(RECEIVER_ACTION_FIRE);
		intent_receiver.putExtra("id", extra_id);
		intent_receiver.putExtra("startdate", extra_startdate);
		intent_receiver.putExtra("eventInterval", eventInterval);
		intent_receiver.putExtra("repetitionRule", repetitionRule);
		intent_receiver.putExtra("currentFreq", currentfreq);
		intent_receiver.putExtra("notificationType", notificationType);

		// One PendingIntent per widget id, and all lock-screen alarms share 99999.
		int requestCode = (int) (isLockScreenView ? 99999 : extra_id);

		PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode, intent_receiver, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (notificationType != DBWork.NOTIFICATION_NO ) {
			// Each branch uses the most exact call its API level offers: plain set below 19,
			// setExact from 19, and setExactAndAllowWhileIdle from 23 to fire in idle mode.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				alarmManager.set(AlarmManager.RTC_WAKEUP, extra_startdate, pIntent);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, extra_startdate, pIntent);
				else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, extra_startdate, pIntent);
					}
				}
			}
		} else {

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
	    	Calendar alarmcalendar = Calendar.getInstance();
			alarmcalendar.setTimeInMillis(extra_startdate);
			Calendar currentdate = Calendar.getInstance();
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
