/*
 * Robolectric tests for the reminder editor TaskSettings, driving it the way a user would. The
 * editor is opened from the main list, a widget button or an edit intent, and the tests click its
 * views and answer its pickers and dialogs. Each test ends by reading back the single row stored
 * through DBHelper and DBWork, and where a time is set, the alarm that was armed. The private
 * helpers share one pattern: after every click, pending fragment transactions and the main looper
 * are flushed, so dialogs exist and results are shown before the next step looks for them. The
 * AsyncTask executor is made synchronous before each test, so a save has reached the database by
 * the time OK returns.
 */
package countdown.reminder.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;

import dalmelix.reminder.dialogs.CursorIconDialog;
import dalmelix.reminder.dialogs.EditTaskDialog;
import dalmelix.reminder.ui.SaveBitmapToGalery;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The reminder editor, TaskSettings: jobs 2, 3, 4, 5, 9, 11, 12 and 13 of JOBS.md. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TaskSettingsTest {
    /**
     * The same application object the activities under test use, so the database, started intents,
     * toasts and alarms seen through its shadows are theirs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A second helper on the same database file, used to write rows before an editor opens and to
     * read them back after OK.
     */
    private final DBHelper db = new DBHelper(app, MainActivity.DB_VERSION);
    /**
     * 5 × 86400000 ms puts the stored row five days after the test starts, so its date is in the
     * future.
     */
    private final long when = System.currentTimeMillis() + 5 * 86400000L;  // storedRow()'s date

    /**
     * Runs before each test, because the overflow test replaces the executor with its own.
     */
    @Before
    public void writeAtOnce() {
        // Saves run at once on the calling thread, so the row is written before the assertions
        // that follow OK or Cancel.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void addButtonOpensEmptyEditorAndOkStoresPickedDateTimeAndArmsAlarm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.addButton).performClick();
        TaskSettings ts = open(shadowOf(main).getNextStartedActivity());
        assertEquals("", text(ts, R.id.titleEdit));

        // today() zeroes the seconds and milliseconds, so this equals what the date and time
        // pickers produce: for example, today at 07:30:00.000 plus 3 days.
        Calendar when = today(7, 30);
        when.add(Calendar.DAY_OF_MONTH, 3);
        click(ts, R.id.textviewdate);
        CalendarDatePickerDialog date = (CalendarDatePickerDialog) picker(ts, "fragment_date_picker_name");
        // The day is chosen through the dialog's callback, and done is clicked on its own view, as
        // a tap would do; idle() then lets the editor show the date.
        date.onDayOfMonthSelected(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getView().findViewById(R.id.done).performClick();
        idle();
        setTime(ts, 7, 30);
        assertEquals(MyStrings.GetLocaleDay(when.getTimeInMillis(), ts), text(ts, R.id.textviewdate));
        assertEquals(MyStrings.GetLocaleTime(when.getTimeInMillis(), ts), text(ts, R.id.textviewtime));

        type(ts, R.id.titleEdit, "Dentist");
        type(ts, R.id.descriptionEdit, "bring card");
        actionBar(ts, R.id.taskOk);

        HashMap<String, Object> row = onlyRow();
        assertEquals("Dentist", row.get("title"));
        assertEquals("bring card", row.get("description"));
        // The stored datetime is the exact millisecond of the chosen day at 07:30, which only
        // holds because today() clears the fields below the minute.
        assertEquals(when.getTimeInMillis(), row.get("datetime"));
        assertEquals(DBWork.NOTIFICATION_PUSH, row.get("notificationtype"));
        assertAlarm(row, when.getTimeInMillis());
    }

    @Test
    public void widgetCreateButtonOpensEmptyEditorAndCancelStoresNothing() {
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget4x4);
        ReminderWidget4x4.setUpdateTV(views, app, 7);
        // The RemoteViews are inflated into a real view tree, so the button's pending intent is
        // fired by an ordinary click.
        views.apply(app, new FrameLayout(app)).findViewById(R.id.widgetCreateButton).performClick();
        Intent start = shadowOf(app).getNextStartedActivity();
        // The create button's intent carries owner 44, and the test checks that value before
        // opening the editor with it.
        assertEquals(44, start.getIntExtra("owner", 0));
        TaskSettings ts = open(start);
        assertEquals("", text(ts, R.id.titleEdit));
        assertEquals(app.getString(R.string.repetition), text(ts, R.id.repetitionText));

        type(ts, R.id.titleEdit, "Never kept");
        actionBar(ts, R.id.taskCancel);
        assertTrue(ts.isFinishing());
        // After Cancel the table is still empty: the row typed into the title is never written.
        assertEquals(0, DBWork.getAllWidgets(db, new ContentValues()).getCount());
    }

    @Test
    public void editOpensStoredRowAndOkUpdatesThatRow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built by hand with the stored cursor and shown under the tag "dlg1", as tapping the row
        // in the list would do.
        EditTaskDialog actions = new EditTaskDialog();  // as a tap on the row opens it
        actions.setParams(storedRow(), db, 0, main, null);
        actions.show(main.getFragmentManager(), "dlg1");
        main.getFragmentManager().executePendingTransactions();
        idle();
        GridView grid = actions.getDialog().findViewById(R.id.gvMain);
        // The position of the edit action is looked up from the string array, so the test does not
        // depend on the order of the dialog's items.
        int edit = Arrays.asList(app.getResources().getStringArray(R.array.task_dialog_events)).indexOf(app.getString(R.string.edit));
        grid.performItemClick(grid.getChildAt(edit), edit, grid.getItemIdAtPosition(edit));
        TaskSettings ts = open(shadowOf(main).getNextStartedActivity());
        assertEquals("Exam", text(ts, R.id.titleEdit));
        assertEquals("room 4", text(ts, R.id.descriptionEdit));
        assertEquals(MyStrings.GetLocaleDay(when, ts), text(ts, R.id.textviewdate));
        assertEquals(MyStrings.GetLocaleTime(when, ts), text(ts, R.id.textviewtime));
        // The editor shows "Daily" for the stored rule FREQ=DAILY, and "Serif" for the stored
        // font.
        assertEquals("Daily", text(ts, R.id.repetitionText));
        assertEquals("Serif", text(ts, R.id.fontName));

        type(ts, R.id.titleEdit, "Final exam");
        actionBar(ts, R.id.taskOk);
        HashMap<String, Object> row = onlyRow();
        // The row keeps _id 1, so OK updated the stored row instead of adding a second one, and
        // onlyRow() would fail if it had.
        assertEquals(1, row.get("_id"));
        assertEquals("Final exam", row.get("title"));
        assertEquals(when, row.get("datetime"));
        // Fields the editor did not touch (background, rule, sound link) come back unchanged from
        // storedRow().
        assertEquals("b7.xml", row.get("linktobackground"));
        assertEquals("FREQ=DAILY", row.get("repetitionrule"));
        assertEquals("content://s/1", row.get("notificationsoundlink"));
    }

    @Test
    public void weeklyRuleIsShownStoredAndArmsNextMonday() {
        TaskSettings ts = open(new Intent(app, TaskSettings.class));
        // With the time at 00:00 today, today's slot has already passed, so the weekly rule must
        // arm its next matching day.
        setTime(ts, 0, 0);  // midnight today: past, so the alarm goes to the rule's next day
        click(ts, R.id.repetitionText);
        View rec = picker(ts, "recurrencePickerDialogFragment").getView();
        ((CompoundButton) rec.findViewById(R.id.repeat_switch)).setChecked(true);
        ((Spinner) rec.findViewById(R.id.freqSpinner)).setSelection(1);  // weekly
        idle();
        // Buttons are matched by the locale's short weekday name, the same text the day buttons
        // carry.
        String mon = new DateFormatSymbols().getShortWeekdays()[Calendar.MONDAY];
        for (ViewGroup g : new ViewGroup[]{rec.findViewById(R.id.weekGroup), rec.findViewById(R.id.weekGroup2)})
            for (int i = 0; i < g.getChildCount(); i++) {
                CompoundButton day = (CompoundButton) g.getChildAt(i);
                // Each day button in both rows is clicked only when its state is wrong, leaving
                // exactly Monday checked, whatever days the picker checked by default.
                if (day.isChecked() != mon.contentEquals(day.getText())) day.performClick();
            }
        rec.findViewById(R.id.done).performClick();
        idle();
        assertEquals("Weekly on Monday", text(ts, R.id.repetitionText));
        actionBar(ts, R.id.taskOk);

        HashMap<String, Object> row = onlyRow();
        // The rule stored is the picker's RRULE text, with the week starting on Sunday.
        assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=MO", row.get("repetitionrule"));
        Calendar monday = today(0, 0);
        // The do-while always adds at least one day, so on a Monday the expected alarm is the next
        // Monday, seven days on; on a Friday it is three days on.
        do monday.add(Calendar.DAY_OF_MONTH, 1); while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        assertAlarm(row, monday.getTimeInMillis());
    }

    @Test
    public void backgroundFontSizeAlphaAndSoundAreShownAndStoredOnOk() {
        TaskSettings ts = open(new Intent(app, TaskSettings.class));
        click(ts, R.id.imagebackground);
        // Item 9 of the grid, counting from 0, is the tenth background, b10.xml.
        pick(ts, R.id.gvMain, 9);  // b10.xml
        assertArrayEquals(new int[]{0xFF2D8026, 0xFF0F4C1D},
                ((GradientDrawable) ts.findViewById(R.id.container).getBackground()).getColors());
        View bar = ts.findViewById(androidx.appcompat.R.id.action_bar_container);
        View b10 = new View(app);  // b10.xml as the action bar shows it: darkened
        b10.setBackground(TaskSettings.getBackgroundFromXml(app, "b10.xml"));
        // The action bar draws the same background with a multiply filter; the expected view is
        // built the same way so the pixels can be compared.
        b10.getBackground().setColorFilter(0xffaaaaaa, PorterDuff.Mode.MULTIPLY);
        // The view is laid out at the bar's size, so both bitmaps in edge() have the same size and
        // the sampled pixel sits at the same place.
        b10.layout(0, 0, bar.getWidth(), bar.getHeight());
        assertEquals(edge(b10), edge(bar));

        click(ts, R.id.fontName);
        ListView fonts = dialog(ts).findViewById(R.id.fontChoice);
        pick(ts, R.id.fontChoice, indexOf(fonts, "Serif"));
        assertEquals("Serif", text(ts, R.id.fontName));
        assertEquals(Typeface.SERIF, ((TextView) ts.findViewById(R.id.titleEdit)).getTypeface());
        click(ts, R.id.fontSize);
        int[] at = new int[2];
        ts.findViewById(R.id.fontSize).getLocationInWindow(at);
        // The size dialog's window y equals the control's y in the window, so the list opens at
        // the control's height.
        assertEquals(at[1], dialog(ts).getWindow().getAttributes().y);  // the sizes open beside the control
        // Items are Auto, 10, 11, 12, so position 3 selects 12.
        pick(ts, R.id.gvMain, 3);  // Auto, 10, 11, 12
        assertEquals("12", text(ts, R.id.fontSize));

        click(ts, R.id.alphaText);
        ((SeekBar) dialog(ts).findViewById(R.id.alphaPicker)).setProgress(51);
        dialog(ts).findViewById(R.id.alphaPickerOk).performClick();
        idle();
        assertEquals("Transparency 80%", text(ts, R.id.alphaText));

        click(ts, R.id.notificationText);
        pick(ts, R.id.gvMain, 1);  // sound
        click(ts, R.id.notificationSoundText);
        // The sound text starts a document picker. answer() returns the intent it started and
        // hands back a content URI as its result.
        Intent picker = answer(ts, new Intent().setData(Uri.parse("content://audio/5")));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        assertEquals("content://audio/5", text(ts, R.id.notificationSoundText));

        actionBar(ts, R.id.taskOk);
        HashMap<String, Object> row = onlyRow();
        assertEquals("b10.xml", row.get("linktobackground"));
        assertEquals("Serif", row.get("fontpath"));
        assertEquals(12, row.get("fontsize"));
        assertEquals(51, row.get("alpha"));
        // The notification type and link are stored as picked: the sound kind chosen at grid
        // position 1, and the URI returned by the picker.
        assertEquals(DBWork.NOTIFICATION_SOUND, row.get("notificationtype"));
        assertEquals("content://audio/5", row.get("notificationsoundlink"));
    }

    @Test
    public void alphaCancelAutoSizeAndRecorderRingtoneSoundSources() {
        Intent edit = new Intent(app, TaskSettings.class);
        // The editor is opened straight from an intent filled from the stored row, without the
        // main list.
        DBWork.putCursorToIntent(storedRow(), edit);  // alpha 200, size 14, sound content://s/1
        TaskSettings ts = open(edit);
        // Stored alpha 200 gives (255 − 200)/255 ≈ 21.6%, shown rounded as 22%.
        assertEquals("Transparency 22%", text(ts, R.id.alphaText));
        click(ts, R.id.alphaText);
        ((SeekBar) dialog(ts).findViewById(R.id.alphaPicker)).setProgress(0);
        dialog(ts).findViewById(R.id.alphaPickerCancel).performClick();
        idle();
        // Cancel keeps the old value: the 0 set on the seek bar is neither shown nor, as the final
        // row shows, stored.
        assertEquals("Transparency 22%", text(ts, R.id.alphaText));
        click(ts, R.id.fontSize);
        pick(ts, R.id.gvMain, 0);  // Auto
        // Auto is shown as "A" and stored as font size 0, as checked at the end.
        assertEquals("A", text(ts, R.id.fontSize));

        click(ts, R.id.notificationText);
        pick(ts, R.id.gvMain, 2);  // mic: the old link goes, the recorder starts
        assertEquals("Default sound", text(ts, R.id.notificationSoundText));
        Intent recorder = answer(ts, new Intent().setData(Uri.parse("content://rec/9")));
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.getAction());
        assertEquals("content://rec/9", text(ts, R.id.notificationSoundText));
        // With activity checking on, Robolectric only starts intents that resolve to an installed
        // activity, so the recorder intent fails and the editor shows a toast instead.
        shadowOf(app).checkActivities(true);  // no recorder app installed
        click(ts, R.id.notificationSoundText);
        assertEquals("No sound recorder app found", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        click(ts, R.id.notificationText);
        // Position 3 turns the notification off, and the notification text goes back to its add
        // prompt. The sound text still opens a picker, the ringtone picker this time.
        pick(ts, R.id.gvMain, 3);  // none: the sound text opens the ringtone picker
        assertEquals(app.getString(R.string.add_notification), text(ts, R.id.notificationText));
        click(ts, R.id.notificationSoundText);
        // The ringtone picker answers through EXTRA_RINGTONE_PICKED_URI rather than the intent's
        // data.
        Intent ringtones = answer(ts, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://ring/2")));
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, ringtones.getAction());
        assertEquals("content://ring/2", text(ts, R.id.notificationSoundText));

        actionBar(ts, R.id.taskOk);
        HashMap<String, Object> row = onlyRow();
        assertEquals(0, row.get("fontsize"));
        assertEquals(200, row.get("alpha"));
        assertEquals(DBWork.NOTIFICATION_NO, row.get("notificationtype"));
        // With notifications off, the sound link picked last is still stored.
        assertEquals("content://ring/2", row.get("notificationsoundlink"));
    }

    @Test
    public void overflowShareSendsThePictureOfTheEditedRowOnceSaved() throws Exception {
        storedRow();
        // A second row with id 2 is added, so the share has to use the row being edited and not
        // the first one.
        DBWork.writeTask(db, -1, "Later", 0, "", when, CursorIconDialog.getIconByPosition(2, 0), "b4.xml",
                Color.WHITE, "", 0, 255, 0, "", DBWork.NOTIFICATION_PUSH, "", "");
        Intent edit = new Intent(app, TaskSettings.class);
        Cursor later = DBWork.getCursorById(db, 2);
        later.moveToFirst();
        DBWork.putCursorToIntent(later, edit);
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Share";
        // Registers an activity for ACTION_SEND with image/png, so the share item has a target to
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), twitter);
        TaskSettings ts = open(edit);
        // From here each save runs on its own thread after 300 ms, so the share intent is started
        // before the edited title has reached the database.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> {  // a save that takes a while
            try { Thread.sleep(300); } catch (InterruptedException e) { throw new RuntimeException(e); }
            r.run();
        }).start());

        type(ts, R.id.titleEdit, "Later on");
        ViewGroup bar = (ViewGroup) ts.getSupportActionBar().getCustomView();
        // The overflow is the last child of the custom action bar view.
        bar.getChildAt(bar.getChildCount() - 1).performClick();  // the overflow
        ListView items = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gvMain);
        int share = indexOf(items, app.getString(R.string.shareTwitter));
        items.performItemClick(items.getChildAt(share), share, items.getItemIdAtPosition(share));
        Intent sent = shadowOf(ts).getNextStartedActivity();
        assertEquals("com.twitter.android", sent.getComponent().getPackageName());
        // Polls up to 100 × 20 ms = 2 s for the delayed save to store the new title, then flushes
        // the main looper for what the save posted back.
        for (int i = 0; i < 100 && !"Later on".equals(DBWork.getMapById(db, 2).get("title")); i++) Thread.sleep(20);
        idle();

        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        CanvasDrawView saved = new CanvasDrawView(app);
        // 280 × 70 dp becomes 840 × 210 px at this test's xxhdpi density of 3. The picture is
        // redrawn from the saved row at that size and compared with the shared file pixel for
        // pixel.
        saved.setBorders((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, dm),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, dm));
        saved.setCursor(DBWork.getMapById(db, 2));
        Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        try (FileInputStream in = new FileInputStream(picture.getPath())) {
            assertTrue(saved.getBitmap().sameAs(BitmapFactory.decodeStream(in)));
        }

        // mkdirs makes "<picture>.blocked" a directory with a child, so no file of that name can
        // be written there.
        new File(picture.getPath() + ".blocked/in-the-way").mkdirs();  // a picture that can't be written is not handed on
        // Saving under that blocked name returns null instead of a URI.
        assertNull(SaveBitmapToGalery.saveImageToLocalStore(saved.getBitmap(), new File(picture.getPath()).getName() + ".blocked", true));
    }

    /**
     * Writes the sample row "Exam": daily rule, sound link, alpha 200, font size 14 and background
     * b7.xml. It returns a cursor on that row, id 1 in the empty database each test starts with.
     */
    private Cursor storedRow() {
        DBWork.writeTask(db, -1, "Exam", 0, "", when, CursorIconDialog.getIconByPosition(1, 0), "b7.xml",
                Color.RED, "Serif", 14, 200, 0, "FREQ=DAILY", DBWork.NOTIFICATION_SOUND, "content://s/1", "room 4");
        Cursor c = DBWork.getCursorById(db, 1);
        c.moveToFirst();
        return c;
    }

    private static Calendar today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // The six-field set() does not touch milliseconds, hence the separate clear below; without
        // it the times asserted would be off by the current milliseconds.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The reminder's alarm (to JobReceiver) is armed at that time with the row's id and kind. */
    private void assertAlarm(HashMap<String, Object> row, long at) {
        // Only the alarm whose intent targets JobReceiver is checked; any other scheduled alarm is
        // skipped.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (fired.getComponent().getClassName().endsWith("JobReceiver")) {
                assertEquals(at, alarm.triggerAtTime);
                // Map values are boxed Integers while the extras are longs, so each is cast to int
                // and then to long; otherwise assertEquals would compare an Integer with a Long
                // and fail.
                assertEquals((long) (int) row.get("_id"), fired.getLongExtra("id", -1));
                assertEquals((long) (int) row.get("notificationtype"), fired.getLongExtra("notificationType", -1));
                return;
            }
        }
        // Reached when no scheduled alarm targets JobReceiver.
        fail("no alarm armed");
    }

    private static void setTime(TaskSettings ts, int hour, int minute) {
        click(ts, R.id.textviewtime);
        View time = picker(ts, "timePickerDialogFragment").getView();
        ((RadialPickerLayout) time.findViewById(R.id.time_picker)).setTime(hour, minute);
        time.findViewById(R.id.done_button).performClick();
        idle();
    }

    /** A betterpickers dialog: an androidx fragment. */
    private static androidx.fragment.app.Fragment picker(TaskSettings ts, String tag) {
        // Returns null when no fragment with that tag is present, so the caller must have clicked
        // the control first.
        return ts.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Dialog dialog(TaskSettings ts) {
        // Flushes the framework fragment manager before the lookup, so a dialog fragment shown by
        // the last click is already attached under "dlg1".
        ts.getFragmentManager().executePendingTransactions();
        idle();
        return ((DialogFragment) ts.getFragmentManager().findFragmentByTag("dlg1")).getDialog();
    }

    /** Taps item i of the open dialog's grid or list. */
    private static void pick(TaskSettings ts, int listId, int i) {
        AbsListView list = dialog(ts).findViewById(listId);
        // The child at i, its position and its id are passed as a real tap would pass them. This
        // assumes item i has been laid out as a child.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        idle();
    }

    /** Answers what TaskSettings just started (picker, recorder) with RESULT_OK and data. */
    private static Intent answer(TaskSettings ts, Intent data) {
        Intent started = shadowOf(ts).getNextStartedActivity();
        // Delivers the result to the activity as if the started one had finished, and idle() lets
        // the editor show it.
        shadowOf(ts).receiveResult(started, Activity.RESULT_OK, data);
        idle();
        return started;
    }

    private static int indexOf(ListView list, String item) {
        int i = 0;
        while (!item.equals(list.getItemAtPosition(i))) i++;
        return i;
    }

    /** A pixel at the left edge of a view as drawn. */
    private static int edge(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Samples x = 2 at half the height, just inside the left edge.
        return b.getPixel(2, v.getHeight() / 2);
    }

    private TaskSettings open(Intent intent) {
        // setup() runs create, start, resume and first layout, so views have sizes and the action
        // bar exists.
        TaskSettings ts = Robolectric.buildActivity(TaskSettings.class, intent).setup().get();
        idle();
        return ts;
    }

    private HashMap<String, Object> onlyRow() {
        // An empty ContentValues is passed, and the cursor must hold exactly one row, so a
        // duplicate insert or a lost update fails the test here.
        Cursor c = DBWork.getAllWidgets(db, new ContentValues());
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return DBWork.putCursorToHashMap(c);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(TaskSettings ts, int id) {
        ts.findViewById(id).performClick();
        // Pickers live in the support fragment manager and the editor's own dialogs in the
        // framework one, so both are flushed after every click.
        ts.getSupportFragmentManager().executePendingTransactions();
        ts.getFragmentManager().executePendingTransactions();
        idle();
    }

    private static void actionBar(TaskSettings ts, int id) {
        // OK, Cancel and the overflow sit in the action bar's custom view, not in the activity's
        // content.
        ts.getSupportActionBar().getCustomView().findViewById(id).performClick();
        idle();
    }

    private static String text(TaskSettings ts, int id) {
        return ((TextView) ts.findViewById(id)).getText().toString();
    }

    private static void type(TaskSettings ts, int id, String s) {
        ((TextView) ts.findViewById(id)).setText(s);
    }
}
