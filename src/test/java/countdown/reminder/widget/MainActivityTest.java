/*
 * Runs MainActivity under Robolectric against the database it really uses. Helpers write rows
 * straight through DBWork, start the activity and wait for loader 0's background load. They then
 * tap list rows, dialog items and buttons, and check both the stored rows and the titles the list
 * shows. Rows must be written before start(), since the loader queries when the activity is
 * created. The widget tests use the shadow AppWidgetManager to create widgets, read their drawn
 * views and follow their taps into the activity.
 */
package countdown.reminder.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import androidx.loader.content.AsyncTaskLoader;

import dalmelix.reminder.dialogs.*;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Jobs 1, 14, 15, 16 and 20, each from MainActivity (or the 4x1 widget), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainActivityTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Same context and schema version as the activity's helper, so rows written here are the ones
     * its loader reads.
     */
    private final DBHelper db = new DBHelper(ctx, MainActivity.DB_VERSION);
    /** Each row written is due a minute after the one before, tomorrow. */
    private long when = System.currentTimeMillis() + 86_400_000L;

    private void write(int status, int widgetId, String... titles) {
        // when is raised before each write, so afterwards it holds the due time of the last row
        // written, which listShowsRemindersOfTheChosenStatus reads back.
        for (String t : titles)
            DBWork.writeTask(db, -1, t, widgetId, "", when += 60_000, CursorIconDialog.getIconByPosition(1, 0),
                    "b4.xml", Color.WHITE, "", 0, 255, status, "", DBWork.NOTIFICATION_PUSH, "", "desc");
    }

    /** The row of that title, or null. */
    private Map<String, Object> row(String title) {
        // Titles are unique within each test, so the first match is the row.
        try (Cursor c = db.getReadableDatabase().query("widgets", null, "title=?", new String[]{title}, null, null, null)) {
            return c.moveToFirst() ? DBWork.putCursorToHashMap(c) : null;
        }
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles until loader 0's background load has been delivered (waitForLoader() on this thread can deadlock). */
    private static MainActivity load(MainActivity a) {
        try {
            // AsyncTaskLoader's private mTask is non-null while a load is queued or running.
            Object l = a.getSupportLoaderManager().getLoader(0);
            Field task = AsyncTaskLoader.class.getDeclaredField("mTask");
            task.setAccessible(true);
            // Idles at least once, because right after setup or a click the load may not have
            // started and mTask would still read null; at most 5000 rounds with 1 ms sleeps.
            for (int i = 0; i < 5000 && (i == 0 || task.get(l) != null); i++) { idle(); Thread.sleep(1); }
            assertNull("loader 0 still loading", task.get(l));
        } catch (ReflectiveOperationException | InterruptedException e) { throw new AssertionError(e); }
        return a;
    }

    private static MainActivity start(Intent intent) {
        // setup() runs create, start and resume before the wait.
        return load(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    /** The titles the list shows (each row's CanvasDrawView reads "title date time"). */
    private static List<String> rows(MainActivity a) {
        ListView list = a.findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        // split keeps only the first word, so every title in these tests is a single word.
        for (int i = 0; i < list.getChildCount(); i++)
            shown.add(list.getChildAt(i).findViewById(R.id.canvasDrawView).toString().split(" ")[0]);
        return shown;
    }

    private MainActivity start() { return start(new Intent(ctx, MainActivity.class)); }

    private ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(ctx)); }

    private static void status(MainActivity a, int buttonId) {
        // Checks the button, whose listener restarts loader 0; load then waits for the new query.
        a.findViewById(buttonId).performClick();
        load(a);
    }

    private static DialogFragment dialog(Activity a) {
        // show() only commits a transaction; executing it and idling makes the dialog exist. All
        // dialogs share the tag dlg1, so this returns whichever is open, or null once dismissed.
        a.getFragmentManager().executePendingTransactions();
        idle();
        return (DialogFragment) a.getFragmentManager().findFragmentByTag("dlg1");
    }

    /** Taps list row i, then the EditTaskDialog item labelled label; returns the dialog's labels. */
    private static List<String> act(MainActivity a, int i, int label) {
        ListView list = a.findViewById(R.id.list);
        // Goes through MainActivity.onItemClick, which opens EditTaskDialog on that row.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        return choose(a, label);
    }

    /** Taps the item labelled label in the open EditTaskDialog; returns the dialog's labels. */
    private static List<String> choose(MainActivity a, int label) {
        EditTaskDialog d = (EditTaskDialog) dialog(a);
        GridView gv = d.getDialog().findViewById(R.id.gvMain);
        List<String> labels = new ArrayList<>();
        for (int p = 0; p < gv.getCount(); p++) labels.add((String) gv.getItemAtPosition(p));
        // Items are found by their string, not by position.
        int p = labels.indexOf(a.getString(label));
        gv.performItemClick(gv.getChildAt(p), p, gv.getItemIdAtPosition(p));
        // Waits for any reload the chosen action triggered before the list is read.
        load(a);
        return labels;
    }

    private List<String> array(int id) { return Arrays.asList(ctx.getResources().getStringArray(id)); }

    @Test
    public void listShowsRemindersOfTheChosenStatus() {
        write(DBWork.STATUS_ACTIVE, 0, "Alpha");
        // when is now Alpha's due time, which its row shows as date and time.
        long due = when;
        write(DBWork.STATUS_COMPLITED, 0, "Beta");
        write(DBWork.STATUS_ARCHIVED, 0, "Gamma", "Delta");
        MainActivity a = start();

        // The events button is checked when the activity starts.
        assertEquals(0, a.getCurrentStatusSelection());
        ListView list = a.findViewById(R.id.list);
        assertEquals(1, list.getChildCount());
        assertEquals("Alpha " + MyStrings.GetLocaleDay(due, ctx) + " " + MyStrings.GetLocaleTime(due, ctx),
                list.getChildAt(0).findViewById(R.id.canvasDrawView).toString());
        status(a, R.id.statusCompleted);
        assertEquals(1, a.getCurrentStatusSelection());
        assertEquals(List.of("Beta"), rows(a));
        status(a, R.id.statusArchived);
        assertEquals(2, a.getCurrentStatusSelection());
        // Gamma before Delta, the order they were written and due.
        assertEquals(List.of("Gamma", "Delta"), rows(a));
    }

    @Test
    public void eventRowActionsCompleteArchiveNotifyShareAndWidgetHelp() {
        write(DBWork.STATUS_ACTIVE, 0, "A", "B", "C");
        MainActivity a = start();

        // The events dialog offers exactly the task_dialog_events items; completing row 0 moves A
        // out of the list.
        assertEquals(array(R.array.task_dialog_events), act(a, 0, R.string.complite));
        assertEquals(DBWork.STATUS_COMPLITED, row("A").get("status"));
        assertEquals(List.of("B", "C"), rows(a));
        act(a, 0, R.string.archive);
        assertEquals(DBWork.STATUS_ARCHIVED, row("B").get("status"));
        assertEquals(List.of("C"), rows(a));

        // Notify on row C posts one notification.
        act(a, 0, R.string.notify);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        act(a, 0, R.string.shareTwitter);
        // The share item reports noTwitter by toast here.
        assertEquals(a.getString(R.string.noTwitter), ShadowToast.getTextOfLatestToast());
        act(a, 0, R.string.widget);
        // From a list that is not for a widget, the widget item opens the instruction dialog and
        // leaves C active.
        assertTrue(dialog(a) instanceof WidgetInstructionDialog);
        assertEquals(DBWork.STATUS_ACTIVE, row("C").get("status"));
        assertEquals(List.of("C"), rows(a));
    }

    @Test
    public void rowActionsWorkWhenTheScreenIsRecreatedWithTheirDialogOpen() {
        write(DBWork.STATUS_ACTIVE, 0, "A", "B");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = load(screen.get()).findViewById(R.id.list);
        // Opens the dialog on row 1, B.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        dialog(screen.get());
        // The fragment manager restores the dialog in the new activity without onItemClick, so
        // setParams is not called again; its items must still act on row B.
        MainActivity a = load(screen.recreate().get());   // a rotation, say

        assertEquals(array(R.array.task_dialog_events), choose(a, R.string.complite));
        assertEquals(DBWork.STATUS_COMPLITED, row("B").get("status"));
        assertEquals(List.of("A"), rows(a));
    }

    @Test
    public void completedAndArchivedRowActionsRestoreDeleteAndDeleteAll() {
        write(DBWork.STATUS_ACTIVE, 0, "Live");
        write(DBWork.STATUS_COMPLITED, 0, "C1", "C2");
        write(DBWork.STATUS_ARCHIVED, 0, "R1", "R2", "R3");
        MainActivity a = start();

        status(a, R.id.statusCompleted);
        // Completed rows get the task_dialog_complited items; event moves C1 back to active.
        assertEquals(array(R.array.task_dialog_complited), act(a, 0, R.string.event));
        assertEquals(DBWork.STATUS_ACTIVE, row("C1").get("status"));
        assertEquals(List.of("C2"), rows(a));
        // Delete removes the completed row C2 from the database.
        act(a, 0, R.string.delete);
        assertNull(row("C2"));
        assertEquals(List.of(), rows(a));

        status(a, R.id.statusArchived);
        assertEquals(array(R.array.task_dialog_archived), act(a, 0, R.string.restore));
        assertEquals(DBWork.STATUS_ACTIVE, row("R1").get("status"));
        assertEquals(List.of("R2", "R3"), rows(a));
        // Delete all clears the archived status only: R2 and R3 go, while Live and the restored R1
        // stay.
        act(a, 0, R.string.deleteall);
        assertEquals(List.of(), rows(a));
        assertNull(row("R3"));
        assertNotNull(row("Live"));
        assertNotNull(row("R1"));
    }

    @Test
    public void themeOkStoresAndPaintsTheThemeCancelStoresNothing() {
        // A 4x4 widget exists before the theme is picked, so its redrawn title can be checked.
        int widget = widgets().createWidget(ReminderWidget4x4.class, R.layout.widget4x4);
        MainActivity a = start();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Position 2, then OK; pickTheme asserts the dialog closes.
        pickTheme(a, 2, R.id.themeOk);
        String id = new ThemesFromXml(ctx).getIdByPosition(2);
        // Differs from the default "1", so a stored default could not pass the checks below.
        assertNotEquals("1", id);
        assertEquals(id, sp.getString("themeId", null));
        int colour = Color.parseColor(ThemesFromXml.themesById(ctx, id).get("actionbar"));
        View bar = a.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar_container);
        Bitmap shot = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(shot));
        // Pixel (1, 1) lies inside the action bar, whose background updateThemeView set.
        assertEquals(colour, shot.getPixel(1, 1));
        View title = widgets().getViewFor(widget).findViewById(R.id.widget4x4Title);
        // update4x4widgets redrew the widget title in the same action bar colour.
        assertEquals(colour, ((ColorDrawable) title.getBackground()).getColor());

        pickTheme(a, 0, R.id.themeCancel);
        // Cancel after choosing position 0 keeps the id stored by OK.
        assertEquals(id, sp.getString("themeId", null));

        HashMap<String, String> flat = ThemesFromXml.themesById(ctx, id);   // an empty color2 is a flat fill
        flat.put("color2", "");
        int c = Color.parseColor(flat.get("color"));
        assertArrayEquals(new int[]{c, c}, ((GradientDrawable) ThemesFromXml.getDrawbleFromThemeHash(flat)).getColors());
    }

    private static void pickTheme(MainActivity a, int i, int button) {
        a.findViewById(R.id.themeButton).performClick();
        DialogFragment d = dialog(a);
        assertTrue(d instanceof SelectThemeDialog);
        AdapterView<?> hsv = d.getView().findViewById(R.id.hsvMain);
        hsv.performItemClick(hsv.getChildAt(i), i, hsv.getItemIdAtPosition(i));
        d.getView().findViewById(button).performClick();
        idle();
        // Either button dismisses the dialog, so no dlg1 fragment is left.
        assertNull(dialog(a));
    }

    @Test
    public void widgetHelpShowsAndCloses() {
        MainActivity a = start();
        a.findViewById(R.id.widgetHelpButton).performClick();
        DialogFragment d = dialog(a);
        assertTrue(d instanceof WidgetInstructionDialog);
        assertTrue(d.getDialog().isShowing());
        // The instructionRead button closes it.
        d.getDialog().findViewById(R.id.instructionRead).performClick();
        assertNull(dialog(a));
    }

    private Bitmap widgetBitmap(int widget) {
        // Each 4x1 widget's view here is an ImageView whose drawable is a bitmap.
        ImageView iv = (ImageView) widgets().getViewFor(widget);
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    @Test
    public void oneRowWidgetTapBindsARowAndRemovalArchivesIt() {
        write(DBWork.STATUS_ACTIVE, 0, "Mine", "Other");
        int widget = widgets().createWidget(Reminderwidget4x1.class, R.layout.widget4x1);
        Bitmap unbound = widgetBitmap(widget);
        // With no reminder bound, the widget's centre pixel is blue.
        assertEquals(Color.BLUE, unbound.getPixel(unbound.getWidth() / 2, unbound.getHeight() / 2));

        widgets().getViewFor(widget).performClick();
        // The widget's tap starts MainActivity with the configure action and the widget's id.
        Intent tap = shadowOf(ctx).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, tap.getAction());
        assertEquals(widget, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        MainActivity a = start(tap);
        // Found by title, since both unbound rows are listed.
        act(a, rows(a).indexOf("Mine"), R.string.widget);

        assertEquals(widget, row("Mine").get("widgetid"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(widget, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        CanvasDrawView expected = new CanvasDrawView(ctx);
        expected.setBorders(unbound.getWidth(), unbound.getHeight());
        expected.setCursor(row("Mine"));
        // The widget shows exactly what a CanvasDrawView of the same size draws for Mine.
        assertTrue(expected.getBitmap().sameAs(widgetBitmap(widget)));

        // Delivering the deleted broadcast to the provider archives the bound row and unbinds it.
        new Reminderwidget4x1().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        assertEquals(DBWork.STATUS_ARCHIVED, row("Mine").get("status"));
        assertEquals(0, row("Mine").get("widgetid"));
    }

    @Test
    public void newReminderAddedForAWidgetIsBoundToIt() {
        int widget = widgets().createWidget(Reminderwidget4x1.class, R.layout.widget4x1);
        // Old starts bound to this widget.
        write(DBWork.STATUS_ACTIVE, widget, "Old");
        MainActivity a = start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(ctx, MainActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        a.findViewById(R.id.addButton).performClick();
        // onAddClick's intent, carrying the widget id.
        Intent started = shadowOf(a).getNextStartedActivity();

        // Runs AsyncTask work inline on this thread, so whatever TaskSettings starts on save has
        // finished when its result is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TaskSettings ts = Robolectric.buildActivity(TaskSettings.class, started).setup().get();
        ((EditText) ts.findViewById(R.id.titleEdit)).setText("New");
        ts.getSupportActionBar().getCustomView().findViewById(R.id.taskOk).performClick();
        // The two activities are built separately, so TaskSettings' result is handed to
        // MainActivity by hand.
        shadowOf(a).receiveResult(started, shadowOf(ts).getResultCode(), shadowOf(ts).getResultIntent());
        idle();

        assertEquals("New", DBWork.getMapByWidgetId(db, widget).get("title"));
        // Binding New to the widget unbinds Old.
        assertEquals(0, row("Old").get("widgetid"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(widget, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void deleteAndWidgetRules() {
        write(DBWork.STATUS_ACTIVE, 0, "Act", "X", "Y", "Z");
        write(DBWork.STATUS_COMPLITED, 0, "Done");
        write(DBWork.STATUS_ARCHIVED, 0, "Old");
        // deleteTask by id leaves the active Act and removes the completed Done.
        DBWork.deleteTask(db, (int) row("Act").get("_id"));
        DBWork.deleteTask(db, (int) row("Done").get("_id"));
        assertNotNull(row("Act"));
        assertNull(row("Done"));
        // deleteAllTask leaves active rows and clears archived ones.
        DBWork.deleteAllTask(db, DBWork.STATUS_ACTIVE);
        DBWork.deleteAllTask(db, DBWork.STATUS_ARCHIVED);
        assertNull(row("Old"));
        assertNotNull(row("Act"));

        // Binding Y to 7 unbinds X, so a widget holds one row; Z goes to 8.
        DBWork.widgetTask((int) row("X").get("_id"), db, 7);
        DBWork.widgetTask((int) row("Y").get("_id"), db, 7);
        DBWork.widgetTask((int) row("Z").get("_id"), db, 8);
        assertEquals(0, row("X").get("widgetid"));
        assertEquals(7, row("Y").get("widgetid"));
        ContentValues cv = new ContentValues();
        cv.put("status", DBWork.STATUS_ACTIVE);
        cv.put("widgetid", 7);
        List<String> titles = new ArrayList<>();
        try (Cursor c = DBWork.getAllWidgets(db, cv)) {
            while (c.moveToNext()) titles.add(c.getString(c.getColumnIndex("title")));
        }
        // The query for widget 7: its row first, then the unbound active rows, without Z.
        assertEquals(List.of("Y", "Act", "X"), titles);
    }

    @Test
    public void checkMetricsIsTrueOnTheFirstCallOnly() {
        SharedPreferences sp = ctx.getSharedPreferences("metrics", Context.MODE_PRIVATE);
        // True on the first call on this preferences file, false after; a null context is
        // accepted.
        assertTrue(CRPreferenceManager.checkMetrics(sp, null));
        assertFalse(CRPreferenceManager.checkMetrics(sp, null));
    }
}
