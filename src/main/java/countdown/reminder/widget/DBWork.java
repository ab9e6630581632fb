/*
 * Static helpers that read and write the SQLite "widgets" table of countdown tasks and the
 * "unlock" table of icon resources, opening a database through a DBHelper on each call. Writes
 * that set a task's time or end its active state also hand the task to an alarm service: the
 * job-based one on Android O and later, the notification one below that. Query helpers return
 * cursors the caller must close, and the putCursorTo helpers copy the current row into Intent
 * extras or a map. A task's widgetid ties it to one home-screen widget, with 0 meaning unbound.
 */
package countdown.reminder.widget;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import dalmelix.reminder.services.AlarmJobServices;
import dalmelix.reminder.services.AlarmNotificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBWork {

    /**
     * Values of the status column; deleteAllTask and deleteTask never remove rows whose status is
     * STATUS_ACTIVE.
     */
    public static final int STATUS_UNDEFINED = -1;
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_COMPLITED = 1;
    public static final int STATUS_ARCHIVED = 2;

    /**
     * Value of the unlock table's resourcetype for icons; getIconDialogCursor filters on the
     * literal 1, which matches it.
     */
    public static final int RESOUCE_ICON = 1;

    /**
     * Values of the unlock table's status column; writeUnlock only moves rows from LOCKED to
     * UNLOCKED.
     */
    public static final int LOCKED = 0;
    public static final int UNLOCKED = 1;

    public static final String KEY_DATETIME = "datetime";

    /**
     * Codes stored in notificationtype, where NOTIFICATION_NO turns a task's alarm off. These
     * fields are not final, so assigning them elsewhere would change the codes written and
     * compared here.
     */
    public static int NOTIFICATION_NO = 0;
    public static int NOTIFICATION_PUSH = 1;
    public static int NOTIFICATION_VIBRATION = 10;
    public static int NOTIFICATION_MIC = 20;
    public static int NOTIFICATION_SOUND = 100;
    public static final String KEY_NOTIFICATION_TYPE = "notificationtype";
    public static final String KEY_NOTIFICATION_SOUND_LINK = "notificationsoundlink";

    /**
     * Saves one task, updating row id if it exists and inserting otherwise, then schedules its
     * alarm with the resulting id. For example, id -1 and widgetId 7 skips the update, unbinds
     * whatever row held widget 7, inserts a new row and schedules the alarm for the new row id.
     */
    public static void writeTask(final DBHelper dbHelper, long id, String title, long widgetId, String dateString, long datetime, String linkToImage, String linkToBackground,
                                 long textColor, String fontPath, long fontSize, long alpha, long status, String repetitionRule, long notificationtype, String notificationsoundlink,
                                 String description) {

        //writer
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("widgetid", widgetId);
        cv.put("datetimestr", dateString);
        cv.put(KEY_DATETIME, datetime);
        cv.put("linktoicon", linkToImage);
        cv.put("linktobackground", linkToBackground);
        cv.put("textcolor", textColor);
        cv.put("alpha", alpha);
        cv.put("status", status);
        cv.put("repetitionrule", repetitionRule);
        cv.put(KEY_NOTIFICATION_TYPE, notificationtype);
        cv.put(KEY_NOTIFICATION_SOUND_LINK, notificationsoundlink);
        cv.put("description", description);
        cv.put("fontpath", fontPath);
        cv.put("fontsize", fontSize);
        // Stays 0 for a new task or when no row has this id, and both cases lead to the insert
        // below.
        int updCount = 0;
        // -1 marks a new task
        if (id != -1L)
            updCount = db.update("widgets", cv, "_id = " + id, null);
        // Before inserting, any other task bound to this widget is set to widgetid 0, so the
        // widget has a single task. widgetId 0 skips this, since 0 already means unbound.
        if (updCount == 0 && widgetId != 0) { // for new and if previous without this widgetid
            ContentValues _cv = new ContentValues();
            _cv.put("widgetid", 0);
            db.update("widgets", _cv, "widgetid = " + widgetId, null);
        }

        // The id returned by insert replaces -1, so the alarm below refers to the stored row.
        if (updCount == 0) {
            id = db.insert("widgets", null, cv);
        }
        db.close();

        // Scheduling runs after the database is closed, on every save, with the saved time,
        // notification type and repetition rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            AlarmJobServices.addNewAlarm(dbHelper.context, id, datetime, notificationtype, repetitionRule);
        else
            AlarmNotificationService.addNewAlarm(dbHelper.context, id, datetime, notificationtype, repetitionRule);
    }

    /**
     * Builds a WHERE clause only from the keys present in cvs. With status 0 and widgetid 5 the
     * selection is "status=0 AND (widgetid=0 OR widgetid=5)" and the order is
     * "widgetid<>5,datetime". The false value 0 sorts first, so the widget's own task comes before
     * the unbound tasks, each group by time. Empty cvs selects all rows by datetime. Returns null
     * if the database is not open; the caller closes the cursor.
     */
    public static Cursor getAllWidgets(DBHelper dbHelper, ContentValues cvs) {

        // reader
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selectionString = "";
        if (cvs.containsKey("status")) {
            selectionString += "status=" + cvs.getAsInteger("status");
        }

        String orderString = "datetime";
        if (cvs.containsKey("widgetid")) {
            selectionString += (selectionString.length() > 0 ? " AND " : "");
            int widgetId = cvs.getAsInteger("widgetid");
            selectionString += "(widgetid=0 OR widgetid=" + widgetId + ")";
            orderString = "widgetid<>" + widgetId + "," + orderString;
        }

        // Only the presence of this key matters; its value is ignored and rows with notifications
        // off are excluded.
        if (cvs.containsKey("notificationtype")) {
            selectionString += (selectionString.length() > 0 ? " AND " : "");
            selectionString += KEY_NOTIFICATION_TYPE + "<>" + NOTIFICATION_NO;
        }

        if (cvs.containsKey(KEY_DATETIME)) {
            selectionString += (selectionString.length() > 0 ? " AND " : "");
            selectionString += KEY_DATETIME + ">" + cvs.getAsLong(KEY_DATETIME);
        }

        if (db != null && db.isOpen()) {
            return db.query("widgets", null, selectionString, null, null, null, orderString);
        } else {
            return null;
        }
    }

    /**
     * Maps only the first matching row and returns null when the widget has no task. The try block
     * closes the cursor either way.
     */
    public static Map<String, Object> getMapByWidgetId(DBHelper dbHelper, int appWidgetId) {
        try (Cursor cursor = getCursorByWidgetId(dbHelper, appWidgetId)) {
            if (cursor.moveToFirst()) {
                return putCursorToHashMap(cursor);
            } else {
                return null;
            }
        }
    }

    public static Cursor getCursorByWidgetId(DBHelper dbHelper, int appWidgetId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query("widgets", null, "widgetid=" + appWidgetId, null, null, null, null);
    }

    public static HashMap<String, Object> getMapById(DBHelper dbHelper, int id) {
        try (Cursor cursor = getCursorById(dbHelper, id)) {
            if (cursor.moveToFirst()) {
                return putCursorToHashMap(cursor);
            } else {
                return null;
            }
        }
    }

    public static Cursor getCursorById(DBHelper dbHelper, int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query("widgets", null, "_id=" + id, null, null, null, null);
    }

    /**
     * Copies the cursor's current row into extras keyed by column name. NULL and blob columns are
     * skipped, so those keys are absent. datetime is read as long because millisecond times
     * overflow int, and every other integer column is put as int.
     */
    public static void putCursorToIntent(Cursor cursor, Intent intent) {

        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String key = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    if (key.equals(DBWork.KEY_DATETIME)) {
                        intent.putExtra(key, cursor.getLong(i));
                    } else
                        intent.putExtra(key, cursor.getInt(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    intent.putExtra(key, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    intent.putExtra(key, cursor.getString(i));
                    break;
            }
        }
    }

    /**
     * Uses the same type rules as putCursorToIntent but builds a map, again leaving out NULL and
     * blob columns.
     */
    public static HashMap<String, Object> putCursorToHashMap(Cursor cursor) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String key = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    if (key.equals(DBWork.KEY_DATETIME)) {
                        result.put(key, cursor.getLong(i));
                    } else
                        result.put(key, cursor.getInt(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    result.put(key, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    result.put(key, cursor.getString(i));
                    break;
            }
        }
        return result;
    }

    /**
     * Returns null, not an empty list, for a null or empty cursor. Otherwise it walks from the
     * first row and leaves the cursor past the last row without closing it.
     */
    public static ArrayList<HashMap<String, Object>> putCursorToHashMapList(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0)
            return null;

        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        cursor.moveToFirst();

        do {
            result.add(putCursorToHashMap(cursor));
        } while (cursor.moveToNext());
        return result;
    }

    /**
     * Leaving the active state also writes NOTIFICATION_NO and passes time 0 with that code to the
     * alarm service. Setting STATUS_ACTIVE changes only the status and leaves the notification
     * type and alarm as they were.
     */
    public static void updateStatus(DBHelper dbHelper, int id, int status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        if (status != STATUS_ACTIVE) {
            cv.put(KEY_NOTIFICATION_TYPE, NOTIFICATION_NO);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update("widgets", cv, "_id = " + id, null);
        db.close();

        if (status != STATUS_ACTIVE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                AlarmJobServices.addNewAlarm(dbHelper.context, id, 0L, NOTIFICATION_NO, "");
            else
                AlarmNotificationService.addNewAlarm(dbHelper.context, id, 0L, NOTIFICATION_NO, "");
        }
    }

    /**
     * The task id comes from the cursor's current row, so the cursor must be positioned on a row
     * and include the _id column.
     */
    public static void compliteTask(Cursor curCell, DBHelper dbHelper) {
        int _id = getIdByCursor(curCell);
        updateStatus(dbHelper, _id, STATUS_COMPLITED);
    }

    public static void archiveTask(Cursor curCell, DBHelper dbHelper) {
        int _id = getIdByCursor(curCell);
        updateStatus(dbHelper, _id, STATUS_ARCHIVED);
    }

    public static void eventTask(Cursor curCell, DBHelper dbHelper) {
        int _id = getIdByCursor(curCell);
        updateStatus(dbHelper, _id, STATUS_ACTIVE);
    }

    public static int getIdByCursor(Cursor curCell) {
        return curCell.getInt(curCell.getColumnIndex("_id"));
    }

    /**
     * Reads the task id from the current row and binds that task to widgetId through the id-based
     * overload.
     */
    public static void widgetTask(Cursor curCell, DBHelper dbHelper, int widgetId) {
        int _id = curCell.getInt(curCell.getColumnIndex("_id"));

        widgetTask(_id, dbHelper, widgetId);
    }

    public static int getCursorWidgetId(Cursor curCell) {
        return curCell.getInt(curCell.getColumnIndex("widgetid"));
    }

    /**
     * Binds the task to the widget and makes it active, then unbinds every other row holding that
     * widget id. The second update excludes _id so the row just bound keeps its widget.
     */
    public static void widgetTask(int _id, DBHelper dbHelper, int widgetId) {
        ContentValues cv = new ContentValues();
        cv.put("widgetid", widgetId);
        cv.put("status", STATUS_ACTIVE);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update("widgets", cv, "_id = " + _id, null);

        cv = new ContentValues();
        cv.put("widgetid", 0);
        db.update("widgets", cv, "widgetid = " + widgetId + " and _id<>" + _id, null);

        db.close();
    }

    /**
     * Re-runs the binding for the first task already on this widget. This reactivates it and
     * unbinds any duplicates; nothing happens if the widget has no task.
     */
    public static void widgetTask(DBHelper dbHelper, int appWidgetId) {
        Cursor cur = getCursorByWidgetId(dbHelper, appWidgetId);

        if (cur.moveToFirst()) {
            DBWork.widgetTask(cur, dbHelper, appWidgetId);
        }
        cur.close();
    }

    /**
     * Archives and unbinds every task on the widget in one update; no alarm service is called
     * here.
     */
    public static void archiveWidget(DBHelper dbHelper, int appWidgetId) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("status", STATUS_ARCHIVED);
        cv.put("widgetid", 0);
        db.update("widgets", cv, "widgetid = " + appWidgetId, null);

        db.close();
    }


    /**
     * Deletes every row with the given status, but does nothing when asked for STATUS_ACTIVE.
     */
    public static void deleteAllTask(DBHelper dbHelper, int status) {

        if (status != STATUS_ACTIVE) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            db.delete("widgets", "status = " + status, null);

            db.close();
        }
    }

    public static void deleteTask(DBHelper dbHelper, Cursor curCell) {
        int _id = getIdByCursor(curCell);

        deleteTask(dbHelper, _id);
    }

    /**
     * The status condition makes this a no-op for an active task; only completed or archived rows
     * are removed.
     */
    public static void deleteTask(DBHelper dbHelper, int _id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("widgets", "_id = " + _id + " AND status!=" + STATUS_ACTIVE, null);
        db.close();
    }

    /**
     * With status false the icon rows come back with their stored status. With status true the
     * same rows come back but the query reports every status as 1.
     */
    public static Cursor getIconDialogCursor(DBHelper dbHelper, int page, boolean status) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (!status) {
            return db.query("unlock", null, "resourcetype=1" + " AND page=" + page, null, null, null, null);

        } else {
            String strQuery = "select " + "UnlockTable._id as _id, UnlockTable.resourcetype as resourcetype," +
                    " UnlockTable.page as page, UnlockTable.position as position, UnlockTable.link as link, (1) as status from " +
                    "unlock UnlockTable where UnlockTable.resourcetype=1 AND " + "UnlockTable.page=" + page;
            return db.rawQuery(strQuery, null);
        }
    }

    /**
     * Returns true only if a still-locked row with this link was switched to UNLOCKED. It returns
     * false when the link is missing or already unlocked.
     */
    public static boolean writeUnlock(DBHelper dbHelper, String link) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("link", link);
        cv.put("status", UNLOCKED);
        int updCount = db.update("unlock", cv, "link = ? AND status = " + LOCKED, new String[]{String.valueOf(link)});
        db.close();
        return (updCount > 0);
    }

    /**
     * Stores the new time both as a number and as formatted text, then reads the row back for its
     * widget id. It returns 0 if the row is missing or unbound, and it does not reschedule the
     * alarm.
     */
    public static long writeDateById(DBHelper dbHelper, long _id, long dateIn) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String dateString = MyStrings.getDateTimeStr(dateIn, dbHelper.context);
        ContentValues cv = new ContentValues();
        cv.put(KEY_DATETIME, dateIn);
        cv.put("datetimestr", dateString);
        db.update("widgets", cv, "_id = " + _id, null);

        Cursor cur = db.query("widgets", null, "_id=" + _id, null, null, null, null);
        long widgedId = 0;
        if (cur.moveToFirst()) {
            widgedId = cur.getInt(cur.getColumnIndex("widgetid"));
        }
        cur.close();
        db.close();
        return widgedId;
    }
}
