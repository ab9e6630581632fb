/*
 * Turns one stored reminder, looked up by id, into an alert: either an AlarmActivity started with
 * the reminder's data, or a status-bar notification whose custom view shows the reminder drawn as
 * a 4x1 widget bitmap. A single shared instance from getInstance holds the NotificationManager and
 * a running id counter, so callers get it there before calling notifyById. The notification type,
 * the sound link and the device maker decide which alert appears.
 */
package dalmelix.reminder.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import countdown.reminder.widget.AlarmActivity;
import countdown.reminder.widget.CanvasDrawView;
import countdown.reminder.widget.DBHelper;
import countdown.reminder.widget.DBWork;
import countdown.reminder.widget.MainActivity;
import countdown.reminder.widget.R;
import countdown.reminder.widget.Reminderwidget4x1;

import java.util.HashMap;

public class NotificationManagerUtils
{
    private final static String TAG = NotificationManagerUtils.class.getSimpleName();
    private static final String CHANNEL_ID = "Reminder Notifications";
    /**
     * Next notification id; it advances once for each reminder found, even when only the activity
     * starts, so ids stay distinct while this instance lives.
     */
    private int lastId = 0;

    private Context context;
    private NotificationManager manager;

    private static NotificationManagerUtils instance;

    /**
     * The first call builds the instance; later calls only swap in the new context, and the
     * NotificationManager taken from the first context is kept.
     */
    public static NotificationManagerUtils getInstance(Context context)
    {
        if (NotificationManagerUtils.instance == null)
        {
            NotificationManagerUtils.instance = new NotificationManagerUtils(context);
        }
        else
        {
            NotificationManagerUtils.instance.context = context;
        }

        return NotificationManagerUtils.instance;
    }

    private NotificationManagerUtils(Context context)
    {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the id used for this reminder, or 0 when no row matches, which looks the same as the
     * first id issued.
     */
    public int notifyById(int id)
    {
        int notificationId = 0;

        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();

        // Widget size in dp becomes pixels for this screen, e.g. 100 dp at density 2.0 gives 200
        // px, so the bitmap fits the real widget.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Reminderwidget4x1.WIDGET_WIDTH, metrics);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Reminderwidget4x1.WIDGET_HEIGHT, metrics);

        DBHelper dbHelper = new DBHelper(context, MainActivity.DB_VERSION);

        CanvasDrawView view = new CanvasDrawView(context);
        view.setBorders(width, height);

        HashMap<String, Object> map = DBWork.getMapById(dbHelper, id);
        // The helper is closed right after the row is read; nothing below touches the database.
        dbHelper.close();

        if(map != null)
        {
            boolean forcedPush = false;

            view.setCursor(map);

            int notificationType = (int) map.get("notificationtype");

            String soundLink = (String) map.get("notificationsoundlink");

            // On devices whose manufacturer string contains the checked name, the activity path is
            // skipped and every reminder becomes a notification.
            String manufacturer = Build.MANUFACTURER;
            boolean miui = false;
            if (manufacturer != null)
            {
                if (manufacturer.toLowerCase().indexOf("xiaomi") >= 0)
                {
                    miui = true;
                }
            }

            // NO_HISTORY keeps AlarmActivity out of the back stack; NEW_TASK is needed because the
            // context here may not be an activity.
            if(!miui && (notificationType == DBWork.NOTIFICATION_SOUND || notificationType == DBWork.NOTIFICATION_MIC))
            {
                Intent intent = new Intent(context, AlarmActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("widgetMap", map);
                context.startActivity(intent);

                forcedPush = false;
            }
            else
            {
                forcedPush = true;
            }

            if(notificationType == DBWork.NOTIFICATION_PUSH || forcedPush)
            {
                String tickerText = view.toString();
                String contentTitle = context.getString(R.string.app_name);

                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.widget4x1);
                contentView.setBitmap(R.id.widget_textview,"setImageBitmap", view.getBitmap());

                Intent notificationIntent = new Intent(context,
                        MainActivity.class);

                // Channels exist only from API 26 on; the id must match the builder's CHANNEL_ID,
                // and later calls reuse the channel already created under that id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    CharSequence name = "My Notifications";// The user-visible name of the channel.
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                    // Configure the notification channel.
                    mChannel.setDescription("Channel description");
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.RED);
                    mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    mChannel.enableVibration(true);
                    manager.createNotificationChannel(mChannel);
                }

                // The tap intent always opens MainActivity; request code 0 with
                // FLAG_UPDATE_CURRENT keeps the pending intent of earlier notifications working.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setContentText(tickerText)
                        .setContentTitle(contentTitle)
                        .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                        .setTicker(tickerText)
                        .setWhen(System.currentTimeMillis())
                        .setSound(Uri.parse(soundLink))
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

                // A non-empty link sets that sound; an empty one switches defaults to DEFAULT_ALL,
                // so system sound, vibration and lights are used.
                if(soundLink.length() > 0)
                {
                    builder.setSound(Uri.parse(soundLink));
                }
                else
                {
                    builder.setDefaults(Notification.DEFAULT_ALL);
                }

                Notification notification = builder.build();
                // Assigning contentView replaces the standard layout with the widget layout
                // holding the rendered bitmap.
                notification.contentView = contentView;

                manager.notify(lastId, notification);

            }

            notificationId = lastId;
            lastId++;
        }

        return notificationId;
    }
}
