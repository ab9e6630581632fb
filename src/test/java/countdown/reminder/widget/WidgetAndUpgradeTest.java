/*
 * Checks the 4x4 list widget: its header takes the theme's action bar colour, and its rows list
 * only active reminders not bound to a widget. Tapping a row opens the editor. The two-hour update
 * alarm redraws this widget and a 4x1 widget. Also builds the database as versions 3 and 4 left it
 * and opens it with the current DBHelper. This runs the upgrade, which keeps rows, adds columns
 * and unlock icon rows, and fills NULL sound links with an empty string.
 */
package countdown.reminder.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import dalmelix.reminder.dialogs.CursorIconDialog;
import dalmelix.reminder.services.NotificationManagerUtils;
import dalmelix.reminder.services.UpdateWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 21 (list widget) and 22 (older databases). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetAndUpgradeTest {
    /**
     * The Robolectric application, shared with every DBHelper and preference read in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of AppWidgetManager, used to create widgets and to read the views their RemoteViews
     * were applied to.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void listWidgetShowsThemeAndFreeRemindersOpensARowAndIsRedrawn() {
        // commit writes synchronously, so theme 3 is in place before the list widget first draws
        // its header.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("themeId", "3").commit();
        int oneRow = widgets.createWidget(Reminderwidget4x1.class, R.layout.widget4x1);
        write("Bound", oneRow, DBWork.STATUS_ACTIVE);
        write("Done", 0, DBWork.STATUS_COMPLITED);
        // Of the three reminders, Bound has a widget and Done is completed, so only Free should
        // appear in the list.
        int free = write("Free", 0, DBWork.STATUS_ACTIVE);

        int list = widgets.createWidget(ReminderWidget4x4.class, R.layout.widget4x4);
        assertEquals(actionbarColour("3"), headerColour(list));
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(ReminderWidgetService4x4.class).create().get()
                .onGetViewFactory(new Intent(app, ReminderWidgetService4x4.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, list));
        rows.onCreate();
        // Calls onCreate and onDataSetChanged in the host's order, so the rows are loaded before
        // getCount.
        rows.onDataSetChanged();
        assertEquals(1, rows.getCount());
        tapRow(list, rows.getViewAt(0));
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskSettings.class.getName(), editor.getComponent().getClassName());
        assertEquals(free, editor.getIntExtra("_id", -1));
        assertEquals("Free", editor.getStringExtra("title"));
        // The fill-in intent opens TaskSettings on the tapped reminder, with its id, title and the
        // 4x4 provider as owner.
        assertEquals(ReminderWidget4x4.WD_PROVIDER, editor.getIntExtra("owner", -1));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("themeId", "4").commit();
        UpdateWidgetService.startUpdateAlarm(app);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        ScheduledAlarm every = shadowOf(am).peekNextScheduledAlarm();
        // Repeats every two hours: 2 × 60 × 60 × 1000 = 7,200,000 ms.
        assertEquals(2 * 60 * 60 * 1000, every.getIntervalMs());
        shadowOf(am).fireAlarm(every);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), update.getComponent().getClassName());
        // Firing the alarm only records a started service. The service is built here with that
        // intent and sent one start command, as the system would.
        Robolectric.buildService(UpdateWidgetService.class, update).create().startCommand(0, 1);
        assertEquals(actionbarColour("4"), headerColour(list));
        Bitmap shown = ((BitmapDrawable) ((ImageView) widgets.getViewFor(oneRow).findViewById(R.id.widget_textview)).getDrawable()).getBitmap();
        // The 4x1 widget's image must match a fresh drawing of its bound reminder, so it was
        // redrawn too.
        assertTrue(shown.sameAs(draw(oneRow)));
    }

    /**
     * A version-3 table has no sound, font path or font size columns. After the upgrade, the old
     * row keeps its title and date, the new columns read empty or 0, and all 4 × 42 = 168 icons
     * exist.
     */
    @Test
    public void version3DatabaseKeepsItsRowAndGainsNewColumnsAndIcons() {
        SQLiteDatabase old = oldDatabase(3, "");
        old.execSQL("INSERT INTO widgets (title, datetime) VALUES ('Old one', 1234)");
        old.close();

        SQLiteDatabase db = new DBHelper(app, MainActivity.DB_VERSION).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT title, datetime, fontpath, fontsize, notificationsoundlink FROM widgets", null);
        assertTrue(c.moveToFirst());
        assertEquals("Old one", c.getString(0));
        assertEquals(1234L, c.getLong(1));
        assertEquals("", c.getString(2));
        assertEquals(0, c.getInt(3));
        assertEquals("", c.getString(4));
        assertEquals(4 * 42, count(db, ""));
    }

    @Test
    public void version4DatabaseGainsIconPage3OnlyOnceAndEmptySoundLinks() throws Exception {
        for (int pages : new int[] {3, 4}) {
            // Deleting the file gives each pass a fresh version-4 database.
            app.deleteDatabase("DB");
            SQLiteDatabase old = oldDatabase(4, "notificationsoundlink TEXT,");
            old.execSQL("CREATE TABLE unlock (_id integer primary key autoincrement, resourcetype INTEGER,"
                    + " page INTEGER, position INTEGER, link TEXT, status INTEGER)");
            for (int page = 0; page < pages; page++)
                for (int position = 1; position <= 42; position++)
                    old.execSQL("INSERT INTO unlock (resourcetype, page, position, link, status) VALUES (1, " + page
                            + ", " + position + ", '" + CursorIconDialog.getIconByPosition(position, page) + "', 0)");
            // a push reminder ahead whose sound link the version-4 upgrade left NULL
            old.execSQL("INSERT INTO widgets (title, datetime, linktoicon, linktobackground, textcolor, alpha, status,"
                    + " repetitionrule, notificationtype) VALUES ('No sound', " + (System.currentTimeMillis() + 86_400_000L)
                    + ", '" + CursorIconDialog.getIconByPosition(1, 0) + "', 'b4.xml', -1, 255, 0, '', " + DBWork.NOTIFICATION_PUSH + ")");
            // Closed before DBHelper opens the same file and upgrades it.
            old.close();

            SQLiteDatabase db = new DBHelper(app, MainActivity.DB_VERSION).getReadableDatabase();
            assertEquals(42, count(db, " WHERE page=3"));
            assertEquals(4 * 42, count(db, ""));
            // getColumnIndex returns -1 for a missing column, so this shows the upgrade added
            // fontsize.
            assertTrue(db.rawQuery("SELECT * FROM widgets", null).getColumnIndex("fontsize") >= 0);
            // Reminder 1 is the row inserted above, whose NULL sound link now reads as an empty
            // string.
            assertEquals("", DBWork.getMapById(new DBHelper(app, MainActivity.DB_VERSION), 1).get("notificationsoundlink"));
            db.close();
        }
        // its alarm, delivered, posts the notification (NotificationManagerUtils keeps the first test's manager)
        java.lang.reflect.Field instance = NotificationManagerUtils.class.getDeclaredField("instance");
        // Clearing the static instance makes getInstance fetch this test's NotificationManager.
        instance.setAccessible(true);
        instance.set(null, null);
        NotificationManagerUtils.getInstance(app).notifyById(1);
        // Exactly one notification is posted, for the upgraded push reminder with id 1.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    private int write(String title, int widgetId, int status) {
        // Writes a reminder due one day ahead (86,400,000 ms), with id -1 for a new row. It
        // returns max(_id), which is the new row's id as long as nothing else inserts in between.
        DBHelper db = new DBHelper(app, MainActivity.DB_VERSION);
        DBWork.writeTask(db, -1, title, widgetId, "", System.currentTimeMillis() + 86_400_000L, CursorIconDialog.getIconByPosition(1, 0),
                "b4.xml", Color.WHITE, "", 0, 255, status, "", DBWork.NOTIFICATION_NO, "", "desc");
        Cursor c = db.getReadableDatabase().rawQuery("SELECT max(_id) FROM widgets", null);
        c.moveToFirst();
        return c.getInt(0);
    }

    /** As the home screen's list host: the factory's row sits in the widget's ListView and is tapped. */
    private void tapRow(int widgetId, RemoteViews rowViews) {
        // Marking the views as a collection child makes apply leave the row's click to the list's
        // item click, which sends the fill-in intent.
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = rowViews.apply(app, null);
        ListView list = widgets.getViewFor(widgetId).findViewById(R.id.widget4x4List);
        // A one-item adapter that always returns the applied row, so the list holds just that row.
        list.setAdapter(new ArrayAdapter<String>(app, 0, new String[] {""}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return row;
            }
        });
        // Measuring and laying out the list at 1000 × 1000 px attaches the row as a child; after
        // that, the item click can reach it.
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 1000, 1000);
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int actionbarColour(String themeId) {
        // The theme's actionbar entry is a colour string, parsed to an int for comparison.
        return Color.parseColor(ThemesFromXml.themesById(app, themeId).get("actionbar"));
    }

    private int headerColour(int widgetId) {
        // The header's background is a solid ColorDrawable holding the theme colour.
        return ((ColorDrawable) widgets.getViewFor(widgetId).findViewById(R.id.widget4x4Title).getBackground()).getColor();
    }

    private Bitmap draw(int widgetId) {
        // Draws a reminder the way the 4x1 widget does: the canvas is sized from the widget's dp
        // size times the screen density, then filled from the reminder bound to that widget.
        float density = app.getResources().getDisplayMetrics().density;
        CanvasDrawView view = new CanvasDrawView(app);
        view.setBorders((int) (Reminderwidget4x1.WIDGET_WIDTH * density), (int) (Reminderwidget4x1.WIDGET_HEIGHT * density));
        view.setCursor(DBWork.getMapByWidgetId(new DBHelper(app, MainActivity.DB_VERSION), widgetId));
        return view.getBitmap();
    }

    /** The app's database "DB" as an older version left it: widgets without the font columns. */
    private SQLiteDatabase oldDatabase(int version, String soundColumn) {
        // The path is the one DBHelper opens for "DB". Its parent folder may not exist yet on a
        // fresh test device.
        java.io.File path = app.getDatabasePath("DB");
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // soundColumn is spliced in before description, so it must be empty or end with a comma.
        db.execSQL("CREATE TABLE widgets (_id integer primary key autoincrement, title TEXT, widgetid INTEGER,"
                + " datetimestr TEXT, datetime INTEGER, linktoicon TEXT, linktobackground TEXT, textcolor INTEGER,"
                + " alpha INTEGER, status INTEGER, repetitionrule TEXT, notificationtype INTEGER, " + soundColumn
                + " description TEXT)");
        // Setting the user version makes DBHelper upgrade from this version when it opens the
        // file.
        db.setVersion(version);
        return db;
    }

    private static int count(SQLiteDatabase db, String where) {
        // where must be empty or start with a space, because it is appended directly after the
        // table name.
        Cursor c = db.rawQuery("SELECT count(*) FROM unlock" + where, null);
        c.moveToFirst();
        return c.getInt(0);
    }
}
