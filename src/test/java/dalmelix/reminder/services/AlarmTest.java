/*
 * Tests how a reminder's alarm is armed, fired and re-armed. Writing a reminder through DBWork
 * arms an AlarmManager alarm; fire replays it through JobReceiver and runs AlarmJobServices' work
 * by hand. Push reminders post a notification, and sound reminders open AlarmActivity, whose glow
 * pad targets dismiss, delay or open the editor. A reboot broadcast re-arms future reminders that
 * have a notification type. Also checks AlarmJobServices' date rules for past one-shot, daily,
 * weekly, monthly and yearly reminders. @Before clears static caches, so each test uses its own
 * system services.
 */
package dalmelix.reminder.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import countdown.reminder.widget.*;
import dalmelix.reminder.dialogs.CursorIconDialog;
import dalmelix.reminder.dialogs.EditDelayDialog;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 17 (alarm fires), 18 (full-screen alarm), 19 (after a reboot) and the alarm date rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest {
    /**
     * HOUR is 3,600,000 ms; DAY is taken from AlarmJobServices, so the tests follow its day
     * length.
     */
    private static final long HOUR = 3_600_000L, DAY = AlarmJobServices.ONE_DAY_MILLIS;
    /**
     * Sound link for sound-type reminders; the full-screen test registers it with
     * ShadowMediaPlayer, so it can be played.
     */
    private static final String SOUND = "content://media/internal/audio/media/7";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    /**
     * Kept so the full-screen test can destroy the alarm screen, as the system does after finish.
     */
    private ActivityController<AlarmActivity> shownAlarm;

    @Before
    public void forgetEarlierTestsSystemServices() throws Exception {
        // Static caches: they would keep the first test's NotificationManager and JobScheduler.
        java.lang.reflect.Field f = NotificationManagerUtils.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        f = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /**
     * A daily push reminder, when fired, posts one notification whose ticker starts with its
     * title. Its date moves exactly one day ahead and is re-armed for that time. The main list and
     * the bound 4x1 widget are redrawn with the new date.
     */
    @Test
    public void alarmPostsNotificationAndMovesDailyReminderToNextDay() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for an empty list first means the loader has started before the reminder is
        // written.
        assertEquals(0, listOf(main, 0).getChildCount());
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Reminderwidget4x1.class, R.layout.widget4x1);
        long when = now() + 60_000;
        int id = write("Daily walk", when, "FREQ=DAILY", DBWork.NOTIFICATION_PUSH, "", widget);
        // Writing the reminder arms its alarm at exactly its due time.
        assertEquals(when, alarm(id).getTriggerAtMs());

        fire(alarm(id));

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).tickerText.toString().startsWith("Daily walk"));
        // FREQ=DAILY adds one day: when + 86,400,000 ms.
        long next = when + DAY;
        assertEquals(next, row(id).get("datetime"));
        assertEquals(next, alarm(id).getTriggerAtMs());
        ListView list = listOf(main, 1);
        assertEquals(next, ((CanvasDrawView) list.getChildAt(0).findViewById(R.id.canvasDrawView)).cursorMap.get("datetime"));
        ImageView shown = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_textview);
        assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(draw(row(id))));
    }

    /**
     * A sound reminder opens AlarmActivity with its row as widgetMap and posts no notification.
     * With no rule, its date stays as it was and no alarm is left for it.
     */
    @Test
    public void soundAlarmOpensFullScreenAndOneShotKeepsItsDate() {
        long when = now() + 60_000;
        int id = write("Wake up", when, "", DBWork.NOTIFICATION_SOUND, SOUND, 0);

        fire(alarm(id));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, ((Map<?, ?>) opened.getSerializableExtra("widgetMap")).get("_id"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(when, row(id).get("datetime"));
        assertNull(alarm(id));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void fullScreenAlarmShowsPlaysAndAnswersItsTargets() {
        int id = write("Wake up", now() + HOUR, "", DBWork.NOTIFICATION_SOUND, SOUND, 0);
        DataSource reminderSound = DataSource.toDataSource(app, Uri.parse(SOUND));
        // Registering media info for the data source lets the shadow player prepare and play it.
        ShadowMediaPlayer.addMediaInfo(reminderSound, new ShadowMediaPlayer.MediaInfo());
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        AlarmActivity alarm = openAlarm(id);
        assertEquals(id, ((CanvasDrawView) alarm.findViewById(R.id.canvasDrawView)).cursorMap.get("_id"));
        // The last player created is the one the alarm screen ends up playing.
        MediaPlayer sound = players.get(players.size() - 1); // the ringtone rebuilds its player for the alarm stream
        assertTrue(sound.isPlaying());
        assertEquals(reminderSound, shadowOf(sound).getDataSource());
        // While the alarm shows, the keyguard is off; it comes back only once the screen is
        // destroyed.
        assertFalse(keyguardEnabled());
        touchTarget(alarm, 0); // dismiss
        assertTrue(alarm.isFinishing());
        assertFalse(sound.isPlaying());
        shownAlarm.destroy(); // as the system does once the screen has finished
        assertTrue(keyguardEnabled());

        alarm = openAlarm(id);
        touchTarget(alarm, 1); // delay
        alarm.getFragmentManager().executePendingTransactions();
        idle();
        EditDelayDialog delay = (EditDelayDialog) alarm.getFragmentManager().findFragmentByTag("dlg1");
        GridView gv = delay.getView().findViewById(R.id.gvMain);
        long before = now();
        // Item 1 of the delay grid arms a separate alarm with request code 99999 that carries the
        // reminder's id. Its trigger must lie between before + 600,000 ms and now + 600,000 ms,
        // which is a 10-minute delay.
        gv.performItemClick(gv.getChildAt(1), 1, gv.getItemIdAtPosition(1));
        ScheduledAlarm delayed = alarm(99999);
        assertEquals(id, shadowOf(delayed.operation).getSavedIntent().getLongExtra("id", -1));
        assertTrue(delayed.getTriggerAtMs() >= before + 10 * 60_000 && delayed.getTriggerAtMs() <= now() + 10 * 60_000);
        assertTrue(alarm.isFinishing());

        alarm = openAlarm(id);
        touchTarget(alarm, 2); // settings
        ShadowActivity.IntentForResult settings = shadowOf(alarm).getNextStartedActivityForResult();
        assertEquals(TaskSettings.class.getName(), settings.intent.getComponent().getClassName());
        // The settings target opens the editor for result with request code 111, on this
        // reminder's id and title.
        assertEquals(111, settings.requestCode);
        assertEquals(id, settings.intent.getIntExtra("_id", -1));
        assertEquals("Wake up", settings.intent.getStringExtra("title"));
    }

    /**
     * After a reboot, only reminders that are still ahead and have a notification type get an
     * alarm again: of Future, Past and Silent, just Future.
     */
    @Test
    public void bootArmsEveryFutureReminderWithANotificationAgain() {
        long when = now() + HOUR;
        int future = write("Future", when, "", DBWork.NOTIFICATION_PUSH, "", 0);
        write("Past", now() - HOUR, "", DBWork.NOTIFICATION_PUSH, "", 0);
        write("Silent", when, "", DBWork.NOTIFICATION_NO, "", 0);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation); // the reboot

        // Only the boot-completed broadcast re-arms. Another action sent straight to the receiver
        // arms nothing.
        new AlarmBootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to the app's registered receiver.
        idle();

        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertEquals(when, alarm(future).getTriggerAtMs());
    }

    @Test
    public void addNewAlarmCancelsPastOneShotAndCatchesUpPastRepeats() {
        // A one-shot reminder whose time has passed loses the alarm armed when it was written.
        int id = write("Once", now() + HOUR, "", DBWork.NOTIFICATION_PUSH, "", 0);
        AlarmJobServices.addNewAlarm(app, id, now() - HOUR, DBWork.NOTIFICATION_PUSH, "");
        assertNull(alarm(id));

        long start = now() - 60 * HOUR; // two and a half days ago
        AlarmJobServices.addNewAlarm(app, id, start, DBWork.NOTIFICATION_PUSH, "FREQ=DAILY");
        // Daily from 60 hours ago: the start plus 1 or 2 days is still past (36 and 12 hours ago),
        // and the start plus 3 days is 12 hours ahead.
        assertEquals(start + 3 * DAY, alarm(id).getTriggerAtMs());

        Calendar monthly = Calendar.getInstance();
        monthly.set(Calendar.DAY_OF_MONTH, 10);
        monthly.add(Calendar.MONTH, 2);   // still ahead: armed at its own date
        AlarmJobServices.addNewAlarm(app, id, monthly.getTimeInMillis(), DBWork.NOTIFICATION_PUSH, "FREQ=MONTHLY");
        assertEquals(monthly.getTimeInMillis(), alarm(id).getTriggerAtMs());
        monthly.add(Calendar.MONTH, -4);  // past: armed at its next date after now
        AlarmJobServices.addNewAlarm(app, id, monthly.getTimeInMillis(), DBWork.NOTIFICATION_PUSH, "FREQ=MONTHLY");
        assertTrue(alarm(id).getTriggerAtMs() > now());
        // Four months back from two months ahead is two months ago. The re-armed date lies after
        // now and keeps day 10.
        assertEquals(10, at(alarm(id).getTriggerAtMs()).get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void nextWeekMonthAndYearDatesKeepTheRuleAndLieAhead() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.YEAR, -2);
        start.set(Calendar.DAY_OF_MONTH, 10);
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 30);
        long now = now();

        Calendar week = at(AlarmJobServices.getNextDayByWeek(start.getTimeInMillis(), "FREQ=WEEKLY;BYDAY=MO,TH", 1));
        assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.THURSDAY).contains(week.get(Calendar.DAY_OF_WEEK)));
        assertTrue(week.getTimeInMillis() > now && week.getTimeInMillis() < now + 8 * DAY);
        assertNotEquals(at(now).get(Calendar.DAY_OF_YEAR), week.get(Calendar.DAY_OF_YEAR));
        assertEquals(9 * 60 + 30, week.get(Calendar.HOUR_OF_DAY) * 60 + week.get(Calendar.MINUTE));

        Calendar month = at(AlarmJobServices.getNextMonthAlarmByDay(start.getTimeInMillis(), 1));
        assertEquals(10, month.get(Calendar.DAY_OF_MONTH));
        assertTrue(month.getTimeInMillis() > now && month.getTimeInMillis() < now + 32 * DAY);

        Calendar year = at(AlarmJobServices.getNextYearAlarmByDay(start.getTimeInMillis(), 1));
        assertEquals(start.get(Calendar.MONTH) * 100 + 10, year.get(Calendar.MONTH) * 100 + year.get(Calendar.DAY_OF_MONTH));
        assertTrue(year.getTimeInMillis() > now && year.getTimeInMillis() < now + 367 * DAY);
    }

    private static long now() {
        // Current wall-clock time in milliseconds, the same clock the due times are compared
        // against.
        return Calendar.getInstance().getTimeInMillis();
    }

    private static Calendar at(long millis) {
        // A Calendar set to the given instant in the default time zone, for reading day, month and
        // time fields.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    private static void idle() {
        // Runs main-looper tasks that are due now, so posted broadcasts and UI work finish before
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int write(String title, long when, String rule, int type, String sound, int widgetId) {
        // Writes a reminder with the given date, rule, notification type, sound and widget;
        // writeTask also arms its alarm. Returns max(_id), the new row's id.
        DBHelper db = new DBHelper(app, MainActivity.DB_VERSION);
        DBWork.writeTask(db, -1, title, widgetId, "", when, CursorIconDialog.getIconByPosition(1, 0), "b4.xml",
                Color.WHITE, "", 0, 255, 0, rule, type, sound, "desc");
        android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT max(_id) FROM widgets", null);
        c.moveToFirst();
        return c.getInt(0);
    }

    private HashMap<String, Object> row(int id) {
        // Reads the reminder's current row as a column-to-value map.
        return DBWork.getMapById(new DBHelper(app, MainActivity.DB_VERSION), id);
    }

    /** The alarm for JobReceiver with this request code (a reminder's id), or null. */
    private ScheduledAlarm alarm(int requestCode) {
        // Matches on both the request code and the saved intent's component being JobReceiver. The
        // delay alarm is found this way too, with request code 99999.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == requestCode
                    && JobReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                return a;
        return null;
    }

    /** As the system: the alarm's broadcast reaches JobReceiver, whose queued job then runs. */
    private void fire(ScheduledAlarm alarm) {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Cancelling all jobs first means the pending job checked below comes only from this
        // firing.
        jobs.cancelAll();
        shadowOf(am).fireAlarm(alarm);
        idle();
        // JobReceiver must have queued AlarmJobServices under its JOB_ID.
        assertEquals(AlarmJobServices.class.getName(), jobs.getPendingJob(AlarmJobServices.JOB_ID).getService().getClassName());
        // Runs the queued work by hand, on a fresh service, with the intent the alarm carried.
        Robolectric.buildService(AlarmJobServices.class).create().get().onHandleWork(shadowOf(alarm.operation).getSavedIntent());
        idle();
    }

    /** The list once its loader (on a real background thread) has delivered {@code rows} rows. */
    private ListView listOf(MainActivity main, int rows) throws InterruptedException {
        ListView list = main.findViewById(R.id.list);
        // Polls up to 500 times, sleeping 10 ms each time, so about 5 seconds. It stops early once
        // the adapter's cursor holds the expected row count, and returns the list either way.
        for (int i = 0; i < 500; i++) {
            // Idling first lets a result posted from the loader thread reach the adapter.
            idle();
            android.database.Cursor shown = ((android.widget.CursorAdapter) list.getAdapter()).getCursor();
            if (shown != null && shown.getCount() == rows) break;
            Thread.sleep(10);
        }
        idle();
        return list;
    }

    private Bitmap draw(Map<String, Object> map) {
        float density = app.getResources().getDisplayMetrics().density;
        CanvasDrawView view = new CanvasDrawView(app);
        // Sized like the 4x1 widget: its dp width and height times density, so the result compares
        // pixel for pixel with the widget's image.
        view.setBorders((int) (Reminderwidget4x1.WIDGET_WIDTH * density), (int) (Reminderwidget4x1.WIDGET_HEIGHT * density));
        view.setCursor(map);
        return view.getBitmap();
    }

    private AlarmActivity openAlarm(int id) {
        // AlarmActivity reads the reminder from the widgetMap extra, here the row as stored now.
        Intent intent = new Intent(app, AlarmActivity.class).putExtra("widgetMap", row(id));
        shownAlarm = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
        idle();
        return shownAlarm.get();
    }

    private boolean keyguardEnabled() {
        // Reads the enabled state of a keyguard lock through its shadow.
        return shadowOf(app.getSystemService(KeyguardManager.class).newKeyguardLock("test")).isEnabled();
    }

    /** Target i of 3 on the glow pad's ring: press and release there. */
    private void touchTarget(AlarmActivity activity, int i) {
        View pad = activity.findViewById(R.id.glow_pad_view);
        // The ring radius is 3/8 of the pad's smaller side. On an 800 px pad, r is 300, so target
        // 0 is at (700, 400), right of the centre.
        float r = 3 * Math.min(pad.getWidth(), pad.getHeight()) / 8f;
        float x = pad.getWidth() / 2f + r * (float) Math.cos(2 * Math.PI * i / 3);
        // Targets sit 120° apart counter-clockwise from the right. y is subtracted because screen
        // y grows downward, so target 1 is up-left and target 2 is down-left.
        float y = pad.getHeight() / 2f - r * (float) Math.sin(2 * Math.PI * i / 3);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, select that target; idling lets the
        // activity act on it.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
