/*
 * Shows a full-screen alarm for one reminder row. It wakes and unlocks the screen, draws the
 * reminder card with CanvasDrawView over the card's own background, and plays the row's sound (or
 * the default alarm tone) on the alarm stream at full volume. The GlowPadView reports gestures to
 * onTrigger, which always stops the sound first and then closes the screen, opens a delay dialog,
 * or opens TaskSettings for the same row. The wasStoped flag keeps onStart from restarting the
 * sound once the user has acted, and onDestroy undoes the sound and keyguard changes.
 * addDelayNotify reschedules the same id and type a number of minutes ahead and then closes the
 * screen.
 */
package countdown.reminder.widget;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fima.glowpadview.GlowPadView;

import dalmelix.reminder.dialogs.EditDelayDialog;
import dalmelix.reminder.services.AlarmJobServices;
import dalmelix.reminder.services.AlarmNotificationService;
import dalmelix.reminder.services.UpdateWidgetService;

import java.util.Calendar;
import java.util.HashMap;

public class AlarmActivity extends Activity implements GlowPadView.OnTriggerListener {

    /**
     * id is the widgets row _id and notificationType its notificationtype column; both are read
     * from cursorMap in onCreate and reused by addDelayNotify when rescheduling.
     */
    private int id, notificationType;
    private Ringtone ringTone;
    private GlowPadView mGlowPadView;
    private Drawable activityBackground;
    /**
     * Column-name-to-value map of the reminder row, taken from the intent's widgetMap extra or
     * loaded by id from the database.
     */
    private HashMap<String, Object> cursorMap;
    private PowerManager.WakeLock wl;
    private KeyguardManager.KeyguardLock mKL;
    private SharedPreferences sPref;
    /**
     * Starts empty, so initializeRingtone falls back to the default alarm tone when the row
     * supplies no link.
     */
    private String notificationSoundLink = "";

    /**
     * Set by ringToneStop; onStart checks it so that coming back to the activity after the user
     * acted does not start the alarm again.
     */
    public boolean wasStoped = false;

    @SuppressWarnings({"ResourceType", "deprecation"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Requesting to turn the title OFF
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // These flags turn the screen on, dismiss the keyguard, show the window over the lock
        // screen and keep the screen on while it is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.alarm_activity);

        sPref = PreferenceManager.getDefaultSharedPreferences(AlarmActivity.this);

        Intent intent = getIntent();
        if (intent != null) {
            wasStoped = false;
            // A map passed whole in widgetMap wins; otherwise the row is loaded from the database
            // by the id extra, where -1 means the extra is absent.
            if (intent.getSerializableExtra("widgetMap") != null)
                cursorMap = (HashMap) intent.getSerializableExtra("widgetMap");
            else {
                long id = intent.getLongExtra("id", -1);
                if (id != -1)
                    cursorMap = DBWork.getMapById(new DBHelper(this, MainActivity.DB_VERSION), (int) id);
            }

            // These casts unbox Integer values, so the map must hold boxed ints under _id and
            // notificationtype.
            id = (int) cursorMap.get("_id");
            notificationType = (int) cursorMap.get("notificationtype");

            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            // Converts the widget's dp size to pixels for this screen, e.g. 100 dp at density 2.0
            // gives 200 px.
            int iWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    Reminderwidget4x1.WIDGET_WIDTH, displaymetrics);
            int iHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    Reminderwidget4x1.WIDGET_HEIGHT, displaymetrics);

            RelativeLayout.LayoutParams reminderWidgetLayoutParam = new RelativeLayout.LayoutParams(iWidth,
                    iHeight);
            reminderWidgetLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            reminderWidgetLayoutParam.addRule(RelativeLayout.BELOW, R.id.alarmTitleBar);
            // One fifth of the card height is left as a gap below the title bar, e.g. 40 px for a
            // 200 px card.
            reminderWidgetLayoutParam.topMargin = iHeight/5;

            CanvasDrawView drawView = findViewById(R.id.canvasDrawView);
            drawView.setBorders(iWidth, iHeight);
            drawView.setCursor(cursorMap);
            drawView.setLayoutParams(reminderWidgetLayoutParam);

            // The card background moves from the drawing view to the whole layout. clearBackground
            // stops the view from painting it a second time, and a corner radius of 0 lets it fill
            // the screen with square corners.
            activityBackground = drawView.getBackground();
            drawView.clearBackground();
            if (activityBackground instanceof GradientDrawable)
                ((GradientDrawable) activityBackground).setCornerRadius(0);
            findViewById(R.id.alarmLayout).setBackgroundDrawable(activityBackground);

            notificationSoundLink = (String) cursorMap.get("notificationsoundlink");
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The 2000 ms timeout releases the wake lock by itself; ringToneStop may release it
        // earlier.
        wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                getString(R.string.app_name));
        //если в течение двух секунд будильник не сработает,освобождаем блокировку
        wl.acquire(2000);

        //********** выключет блокировку экрана при блокировке
        Context context = this.getApplicationContext();
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard stays disabled until reenableKeyguard in onDestroy.
        mKL = myKM.newKeyguardLock(getString(R.string.app_name));
        mKL.disableKeyguard();
        //*********

        mGlowPadView =
                findViewById(R.id.glow_pad_view);
        mGlowPadView.setOnTriggerListener(this);

        // The tone is already playing when onStart runs, so onStart does not start it a second
        // time.
        initializeRingtone();
        ringTone.play();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restarts the tone only if it is not playing and the user has not stopped it; any failure
        // is logged, not thrown.
        if (!(ringTone != null && ringTone.isPlaying()) && !wasStoped) {
            try {
                initializeRingtone();
                ringTone.play();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void initializeRingtone() {
        // A non-empty link is tried first. getRingtone returns null when no ringtone can be made
        // from the URI, and then the default alarm tone is used.
        if (notificationSoundLink.length() > 0)
            ringTone = RingtoneManager.getRingtone(this, Uri.parse(notificationSoundLink));
        if (ringTone == null)
            ringTone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        // Задаем тип потока
        ringTone.setStreamType(AudioManager.STREAM_ALARM);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the device's alarm stream to its maximum volume; this setting stays after the
        // activity closes.
        am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

    }

    @Override
    public void onGrabbed(View v, int handle) {
    }

    @Override
    public void onReleased(View v, int handle) {
        mGlowPadView.ping();
    }

    @Override
    public void onTrigger(View v, int target) {
        // Every target stops the sound first, so wasStoped is true whatever the user picks.
        ringToneStop();
        // Targets are told apart by their drawable resource id; an id not listed here stops the
        // sound and does nothing else.
        final int resId = mGlowPadView.getResourceIdForTarget(target);
        switch (resId) {
            case R.drawable.ic_item_alarm_off:
                onBackPressed();
                break;
            case R.drawable.ic_item_delay:
                int[] loc = new int[2];
                // The y position of the pad in the window and the card background are passed to
                // the delay dialog.
                v.getLocationInWindow(loc); //ПОЗИЦИЯ в окне!
                EditDelayDialog freqDialog = new EditDelayDialog();
                freqDialog.setParams(loc[1], activityBackground);
                freqDialog.show(getFragmentManager(), "dlg1");
                break;
            case R.drawable.ic_item_settings:
                DBHelper dbHelper = new DBHelper(this, MainActivity.DB_VERSION);
                // The row is read again from the database by _id; if it no longer exists the
                // screen just closes.
                Cursor c = DBWork.getCursorById(dbHelper, (int) cursorMap.get("_id"));
                if (c.moveToFirst()) {
                    Intent intent = new Intent(this, TaskSettings.class);
                    DBWork.putCursorToIntent(c, intent);
                    startActivityForResult(intent, 111);
                } else
                    onBackPressed();
                c.close();
                dbHelper.close();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, including a cancel, refreshes the widgets and closes the alarm; the request
        // code is not checked.
        UpdateWidgetService.startUpdateAlarm(this);
        finish();
    }

    @Override
    public void onGrabbedStateChange(View v, int handle) {
    }

    @Override
    public void onFinishFinalAnimation() {
    }

    @Override
    public void onBackPressed() {
        ringToneStop();
        super.onBackPressed();
    }

    /**
     * The flag is set even when nothing is playing; the wake lock is released only when a playing
     * tone was stopped.
     */
    public void ringToneStop() {
        wasStoped = true;
        if (ringTone != null && ringTone.isPlaying()) {
            ringTone.stop();
            if (wl != null && wl.isHeld())
                wl.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Keeps the sound and the disabled lock from outliving the screen.
        ringToneStop();
        mKL.reenableKeyguard();
        super.onDestroy();
    }

    public void addDelayNotify(int minutes) {
        // Calendar carries the overflow, e.g. 23:55 plus 10 minutes becomes 00:05 on the next day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes);
        // API 26 and later schedule through AlarmJobServices, older versions through
        // AlarmNotificationService, with the same arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlarmJobServices.addNewAlarm(this, id, cal.getTimeInMillis(), notificationType, null, true);
        } else
            AlarmNotificationService.addNewAlarm(this, id, cal.getTimeInMillis(), notificationType, null, true);
        onBackPressed();
    }
}
