/*
 * Opens the app's SQLite database "DB" at the version the caller passes. On first creation it
 * makes the widgets table of reminder rows and the unlock table of icon entries, and fills unlock
 * with one row per icon position on each page listed by CursorIconDialog. onUpgrade brings older
 * databases forward through version thresholds, adding missing columns and rows and backfilling
 * defaults so that old rows match the freshly created schema.
 */
package countdown.reminder.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dalmelix.reminder.dialogs.CursorIconDialog;

public class DBHelper extends SQLiteOpenHelper {
	
	public Context context;
	
	public DBHelper(Context context, int DB_VERSION) {
		super(context, "DB", null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // No IF NOT EXISTS is needed here: SQLiteOpenHelper calls onCreate only for a database
        // that does not exist yet.
        db.execSQL("create table widgets ("
                + "_id integer primary key autoincrement,"
                + "title TEXT,"
                + "widgetid INTEGER,"
                + "datetimestr TEXT,"
                + "datetime INTEGER,"
                + "linktoicon TEXT,"
                + "linktobackground TEXT,"
                + "textcolor INTEGER,"
                + "alpha INTEGER,"
                + "status INTEGER,"
                + "repetitionrule TEXT,"
                + "fontpath TEXT,"
                + "fontsize INTEGER,"
                + "notificationtype INTEGER,"
                + "notificationsoundlink TEXT," + "description TEXT" + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS unlock ("
        		+ "_id integer primary key autoincrement,"
                + "resourcetype INTEGER,"
                + "page INTEGER,"
                + "position INTEGER,"
        		+ "link TEXT,"
                + "status INTEGER"
                + ");");
        fillIconUnlock(db);
	}

    public void fillIconUnlock(SQLiteDatabase db) {
        // One call per page index, from 0 up to ICON_COUNT.length − 1.
        for (int page=0; page<CursorIconDialog.ICON_COUNT.length; page++)
            fillIconUnlock(db, page);
    }

    private void fillIconUnlock(SQLiteDatabase db, int page) {
        ContentValues cv = new ContentValues();
        Integer resource_type = 1;
        // Positions count from 1 up to ICON_COUNT[page]. One ContentValues is reused, and every
        // key is overwritten on each pass.
        for (int position=1; position<=CursorIconDialog.ICON_COUNT[page]; position++) {
            cv.put("resourcetype", resource_type);
            cv.put("position", position);
            cv.put("page", page);
            cv.put("link", CursorIconDialog.getIconByPosition(position,page));
            // Rows on pages 0 and 1 get status 1, other pages 0. For example, ICON_COUNT {10, 8,
            // 12} gives 30 rows, 18 of them with status 1.
            if (page<2)
                cv.put("status", resource_type);
            else
                cv.put("status", 0);
            db.insert("unlock", null, cv);
        }
    }

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Cursor cursor;
        // A LIMIT 1 query still reports the table's columns when it returns no rows, so this probe
        // works on an empty table.
        if (oldVersion<4) {
            cursor = db.rawQuery("SELECT * FROM widgets LIMIT 1", null);
            if (cursor.getColumnIndex("notificationsoundlink") < 0)
                db.execSQL("ALTER TABLE widgets ADD COLUMN notificationsoundlink TEXT;");
            cursor.close();
            // Таблица открываемых иконок и фонов
            db.execSQL("CREATE TABLE IF NOT EXISTS unlock ("
                    + "_id integer primary key autoincrement,"
                    + "resourcetype INTEGER,"
                    + "page INTEGER,"
                    + "position INTEGER,"
                    + "link TEXT,"
                    + "status INTEGER"
                    + ");");
            cursor = db.rawQuery("SELECT * FROM unlock LIMIT 1", null);
            // unlock is filled only when it is empty, so an existing table gets no duplicate rows.
            if (cursor.getCount()==0)
                fillIconUnlock(db);
            cursor.close();
        }
        // Only exactly version 4 gets page 3, and only if its first link (position 1) is not
        // already stored.
        if (oldVersion==4) {
            String searchKey = CursorIconDialog.getIconByPosition(1, 3);
            cursor = db.rawQuery("SELECT * FROM unlock WHERE link='"+searchKey+"' LIMIT 1", null);
            if (cursor.getCount()==0)
                fillIconUnlock(db, 3);
            cursor.close();
        }
        // A version-3 database passes both this block and the one above in a single upgrade.
        if (oldVersion<5) {
            cursor = db.rawQuery("SELECT * FROM widgets LIMIT 1", null);
            // fontpath and fontsize were added together, so checking one column is enough.
            // Existing rows get "" and 0, and 0 selects auto-fit text in CanvasDrawView.
            if (cursor.getColumnIndex("fontpath") < 0) {
                db.execSQL("ALTER TABLE widgets ADD COLUMN fontpath TEXT;");
                db.execSQL("ALTER TABLE widgets ADD COLUMN fontsize INTEGER;");
                ContentValues cv = new ContentValues();
                cv.put("fontpath", "");
                cv.put("fontsize", 0);
                db.update("widgets", cv, null, null);
            }
            cursor.close();
            // Rows from before the sound column (a version-3 row, upgraded at once or through
            // version 4) get "": the notification and the alarm screen read the link as a string.
            ContentValues cv = new ContentValues();
            cv.put("notificationsoundlink", "");
            db.update("widgets", cv, "notificationsoundlink IS NULL", null);
        }
	}

}
