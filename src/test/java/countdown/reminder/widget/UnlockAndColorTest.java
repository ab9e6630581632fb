/*
 * Drives the reminder editor screen, TaskSettings, through its icon dialog, unlock dialog,
 * key-earning dialog and colour picker by clicking views and list rows. Each test then checks the
 * visible result, the stored key count and unlock status, and the reminder row that pressing OK
 * writes. AsyncTasks run inline and the main looper is idled after every action, so dialogs and
 * database writes are settled before each assertion. The private helpers share the current
 * activity in ts. They must be re-pointed after a recreate, because every lookup goes through it.
 */
package countdown.reminder.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import dalmelix.reminder.colorpicker.SelectColorDialog;
import dalmelix.reminder.dialogs.CursorIconDialog;
import dalmelix.reminder.dialogs.GetFreeKeyDialog;
import dalmelix.reminder.dialogs.UnlockDialog;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/** Jobs 6, 7, 8 and 10: icon, unlocking an icon, earning keys and text colour, from TaskSettings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi",
        shadows = {UnlockAndColorTest.RealTabHost.class, UnlockAndColorTest.RealTabSpec.class})
public class UnlockAndColorTest {

    /** Robolectric's own TabHost shadow adds no tab views and switches nothing: run the platform's. */
    @Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
    // An empty shadow shadows no methods, so Robolectric runs the platform's own TabSpec code
    // alongside the TabHost above.
    @Implements(TabHost.TabSpec.class) public static class RealTabSpec {}

    // Kept so a test can recreate the activity, as a rotation would.
    private ActivityController<TaskSettings> screen;
    // Reassigned after a recreate, since the destroyed instance no longer hosts the dialogs.
    private TaskSettings ts;
    // Default shared preferences of the app, so they stay valid across a recreate and hold
    // KEY_COUNT and the full-unlock flag.
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // With an inline executor, AsyncTask background work runs on the calling thread, so its
        // results are ready once the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be clicked at once.
        screen = Robolectric.buildActivity(TaskSettings.class).setup();
        ts = screen.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(ts);
        // Tests start online; videoMoreKeysAndFullUnlock turns connectivity off to reach the
        // no-ads path.
        online(true);
    }

    // A free tab's icon is applied at once, shown on the editor, reopened on its own tab and saved
    // as the reminder's icon path.
    @Test
    public void unlockedIconBecomesTheReminderIcon() throws Exception {
        CursorIconDialog icons = openIcons();
        assertEquals(4, ((TabHost) view(icons, android.R.id.tabhost)).getTabWidget().getTabCount());
        for (int t = 0; t < 4; t++) {
            // Each of the 4 tabs lists 42 icons, so picks by position stay within 0 to 41.
            assertEquals(42, tab(icons, t).getCount());
            assertEquals("tab " + t, t >= 2, looksLocked(tab(icons, t), 0));   // tabs 3 and 4 are locked
        }
        pick(tab(icons, 1), 5);
        // Picking an unlocked icon closes the dialog without asking to unlock.
        assertFalse(icons.isAdded());
        assertTrue(shows("s70dp/s6x.png"));
        // the dialog opens again on the tab of the reminder's icon
        assertEquals(1, ((TabHost) view(openIcons(), android.R.id.tabhost)).getCurrentTab());
        // saved presses OK, so it is called last, after every on-screen check.
        assertEquals("s70dp/s6x.png", saved("linktoicon"));
    }

    // The one starting key unlocks exactly the picked icon. With no key left, the key control is
    // disabled and greyed. Afterwards, the unlocked icon is applied directly.
    @Test
    public void aKeyUnlocksALockedIcon() throws Exception {
        CursorIconDialog icons = openIcons();
        AdapterView<?> grid = tab(icons, 2);
        pick(grid, 3);
        UnlockDialog unlock = shown(UnlockDialog.class);
        // The dialog shows the current key count, here 1 before any key is spent.
        assertEquals("1", text(unlock, R.id.unlockCountText));

        view(unlock, R.id.keyUnlock).performClick();
        idle();
        // Spending the key takes the count from 1 to 0 and sets the icon's unlock status to 1. Its
        // neighbour at position 4 keeps the locked look.
        assertEquals(0, prefs.getInt("KEY_COUNT", -1));
        assertEquals(1, status("p70dp/p4x.png"));
        assertFalse(looksLocked(grid, 3));
        assertTrue(looksLocked(grid, 4));

        pick(grid, 4);   // no key left: the key control is grey and does nothing
        unlock = shown(UnlockDialog.class);
        assertEquals("0", text(unlock, R.id.unlockCountText));
        View key = view(unlock, R.id.keyUnlock);
        assertFalse(key.isClickable());
        assertEquals(ts.getColor(android.R.color.darker_gray), ((TextView) view(unlock, R.id.keyUnlockText)).getCurrentTextColor());
        // Clicking it anyway proves that nothing is spent or unlocked: the status of position 4
        // stays 0.
        key.performClick();
        idle();
        assertEquals(0, status("p70dp/p5x.png"));
        view(unlock, R.id.unlock_Cancel).performClick();
        idle();

        pick(grid, 3);   // the unlocked icon is picked at once
        assertTrue(shows("p70dp/p4x.png"));
    }

    // Video unlock needs a network. It is not undone by a recreate. Full unlock only takes effect
    // once a purchase arrives, which then unlocks every tab.
    @Test
    public void videoMoreKeysAndFullUnlock() throws Exception {
        // With no active network, the video unlock only shows the no-ads toast and leaves the
        // icon's status at 0.
        online(false);
        AdapterView<?> grid = tab(openIcons(), 3);
        pick(grid, 0);
        UnlockDialog unlock = shown(UnlockDialog.class);
        view(unlock, R.id.videoUnlock).performClick();
        idle();
        assertEquals(ts.getString(R.string.noAds), ShadowToast.getTextOfLatestToast());
        assertEquals(0, status("p2x70dp/p2x1x.png"));
        view(unlock, R.id.unlock_Cancel).performClick();

        online(true);
        pick(grid, 1);
        view(shown(UnlockDialog.class), R.id.videoUnlock).performClick();
        idle();
        assertEquals(1, status("p2x70dp/p2x2x.png"));
        // The video unlock leaves the stored key count reading 1, so it spent no key.
        assertEquals(1, prefs.getInt("KEY_COUNT", 1));

        pick(tab(openIcons(), 3), 3);
        shown(UnlockDialog.class);
        // The activity is rebuilt with the dialog open, and ts now points to the new instance. The
        // dialog must be found again through its fragment manager.
        ts = screen.recreate().get();   // a rotation, say, with the unlock dialog open
        view(shown(UnlockDialog.class), R.id.videoUnlock).performClick();
        idle();
        assertEquals(1, status("p2x70dp/p2x4x.png"));

        grid = tab(openIcons(), 3);
        pick(grid, 2);
        view(shown(UnlockDialog.class), R.id.fullUnlock).performClick();
        idle();
        // Tapping full unlock alone changes neither the flag nor the icon's status; both wait for
        // the purchase callback below.
        assertFalse(prefs.getBoolean("reminder_full_unlock", false));
        assertEquals(0, status("p2x70dp/p2x3x.png"));
        assertTrue(looksLocked(grid, 2));
        view(shown(UnlockDialog.class), R.id.getMoreKey).performClick();
        idle();
        assertTrue(ts.getFragmentManager().findFragmentByTag("dlg2") instanceof GetFreeKeyDialog);
        // Opening the key dialog under tag dlg2 leaves the icon dialog no longer added, so shown
        // returns null.
        assertNull(shown(CursorIconDialog.class));

        // Feeds the billing library's update callback a purchase whose productId equals the
        // preference key, as a finished purchase would.
        ts.onPurchasesUpdated(Collections.singletonList(new Purchase("{\"productId\":\"reminder_full_unlock\"}", "")));
        assertTrue(prefs.getBoolean("reminder_full_unlock", false));
        CursorIconDialog icons = openIcons();
        // Position 5 of every tab is now unlocked, including the two tabs that were locked.
        for (int t = 0; t < 4; t++) assertFalse(looksLocked(tab(icons, t), 5));
        pick(tab(icons, 3), 5);
        assertTrue(shows("p2x70dp/p2x6x.png"));
    }

    // Share rows with no app to take the share only toast. A share that returns RESULT_OK adds
    // keys. The video row adds 2 keys and closes the dialog. Traced: 1 + 2 = 3, then 3 + 3 = 6,
    // then 6 + 2 = 8.
    @Test
    public void earnKeys() throws Exception {
        pick(tab(openIcons(), 2), 0);
        view(shown(UnlockDialog.class), R.id.getMoreKey).performClick();
        GetFreeKeyDialog keys = shown(GetFreeKeyDialog.class);
        assertEquals("1", text(keys, R.id.unlockCountText));
        AdapterView<?> rows = (AdapterView<?>) view(keys, R.id.gvMain);   // video, G+, Facebook, Twitter, VK, cancel

        // No app is installed yet for these two rows, so each shows its own not-installed toast.
        pick(rows, 1);
        assertEquals(ts.getString(R.string.noGooglePlus), ShadowToast.getTextOfLatestToast());
        pick(rows, 2);
        assertEquals(ts.getString(R.string.noFacebook), ShadowToast.getTextOfLatestToast());

        share(rows, 1, "com.google.android.apps.plus", 200);   // 2 keys
        assertEquals("3", text(keys, R.id.unlockCountText));
        share(rows, 3, "com.twitter.android", 300);            // 3 keys
        assertEquals(6, prefs.getInt("KEY_COUNT", -1));
        assertEquals("6", text(keys, R.id.unlockCountText));

        // Row 0 is the video: 6 + 2 = 8 keys, and the dialog is dismissed.
        pick(rows, 0);
        assertEquals(8, prefs.getInt("KEY_COUNT", -1));
        assertFalse(keys.isAdded());
    }

    @Test
    public void textColourFromWheelAndSlider() throws Exception {
        // The wheel sets hue and saturation, and the slider sets value. OK applies the colour to
        // the title text; a later Cancel keeps the earlier colour, and that colour is the one
        // saved.
        ts.findViewById(R.id.imagetextcolor).performClick();
        SelectColorDialog picker = shown(SelectColorDialog.class);
        View wheel = view(picker, R.id.colorWheel), slider = view(picker, R.id.valueSlider);
        // r is the wheel's radius less a 4 dp inset; on this xxhdpi screen, density 3, that is 12
        // px.
        float r = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f - 4 * ts.getResources().getDisplayMetrics().density;
        // View y grows downward, so centre plus r/2 lies straight below the centre, halfway out.
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f + r / 2);   // straight down: hue 90, saturation 0.5
        assertEquals(Color.HSVToColor(new float[]{90, 0.5f, 1}), swatch(picker));
        touch(slider, slider.getWidth() / 2f, slider.getHeight() / 2f);        // value 0.5
        int picked = Color.HSVToColor(new float[]{90, 0.5f, 0.5f});
        assertEquals(picked, swatch(picker));
        view(picker, R.id.colorpickerok).performClick();
        idle();
        assertEquals(picked, ((TextView) ts.findViewById(R.id.titleEdit)).getCurrentTextColor());

        ts.findViewById(R.id.imagetextcolor).performClick();
        picker = shown(SelectColorDialog.class);
        // Moving the slider and then cancelling must leave the title colour that OK applied
        // earlier.
        touch(view(picker, R.id.valueSlider), 1, 1);
        view(picker, R.id.colorpickercancel).performClick();
        idle();
        assertEquals(picked, ((TextView) ts.findViewById(R.id.titleEdit)).getCurrentTextColor());
        // The text colour is stored as text, so it is parsed before comparing.
        assertEquals(picked, Integer.parseInt(saved("textcolor")));
    }

    // --- helpers ---

    private static void idle() {
        // Runs every main-looper task due now, so posted UI work and dialog shows are finished
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Sets or clears the active network reported by ConnectivityManager. A null network info reads
    // as offline.
    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) ts.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    // Runs pending fragment transactions, so a dialog just committed counts as added. Returns the
    // first added fragment of the type, or null when none is added.
    private <T extends DialogFragment> T shown(Class<T> type) {
        ts.getFragmentManager().executePendingTransactions();
        idle();
        for (Fragment f : ts.getFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        return null;
    }

    // Searches the dialog's window, so the dialog must be showing; otherwise getDialog returns
    // null and this throws.
    private static View view(DialogFragment d, int id) {
        return d.getDialog().findViewById(id);
    }

    private static String text(DialogFragment d, int id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    // Clicking the editor's icon view opens the icon dialog.
    private CursorIconDialog openIcons() {
        ts.findViewById(R.id.imageicon).performClick();
        return shown(CursorIconDialog.class);
    }

    private static AdapterView<?> tab(CursorIconDialog icons, int t) {
        ((TabHost) view(icons, android.R.id.tabhost)).getTabWidget().getChildTabViewAt(t).performClick();
        // Clicking the tab's view switches the TabHost; idling lets the grid for that tab be laid
        // out before it is returned.
        idle();
        // GRIDS_ID maps tab index 0 to 3 to that tab's grid view id.
        return (AdapterView<?>) view(icons, CursorIconDialog.GRIDS_ID[t]);
    }

    // getChildAt counts from the first visible child, so i is both child index and adapter
    // position only while the grid sits at its top.
    private static void pick(AdapterView<?> list, int i) {
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        idle();
    }

    /** Installs an app that takes the share, picks its row and returns RESULT_OK from the share. */
    private void share(AdapterView<?> rows, int row, String pkg, int requestCode) {
        // A resolve entry for ACTION_SEND with image/png lets the share row find an app with the
        // given package. Its activity name is pkg plus ".Share".
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = pkg;
        app.activityInfo.name = pkg + ".Share";
        shadowOf(ts.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), app);
        pick(rows, row);
        // The row must have started a share for result with the expected request code, aimed at
        // that package; then a RESULT_OK is delivered back.
        ShadowActivity.IntentForResult share = shadowOf(ts).getNextStartedActivityForResult();
        assertEquals(requestCode, share.requestCode);
        assertEquals(pkg, share.intent.getComponent().getPackageName());
        shadowOf(ts).receiveResult(share.intent, Activity.RESULT_OK, null);
        idle();
    }

    // The locked look needs both an alpha below 255 and a colour filter; an icon with only one of
    // them counts as unlocked.
    private static boolean looksLocked(AdapterView<?> grid, int i) {
        ImageView image = grid.getChildAt(i).findViewById(R.id.gvImage);
        return image.getImageAlpha() < 255 && image.getColorFilter() != null;
    }

    // sameAs compares size, config and every pixel, so the editor must show exactly the asset
    // decoded from that path.
    private boolean shows(String link) throws Exception {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) ts.findViewById(R.id.imageicon)).getDrawable();
        return shown.getBitmap().sameAs(BitmapFactory.decodeStream(ts.getAssets().open(link)));
    }

    // Reads an icon's unlock status by its path. If no row matches, moveToFirst fails and getInt
    // throws.
    private int status(String link) {
        DBHelper db = new DBHelper(ts, MainActivity.DB_VERSION);
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT status FROM unlock WHERE link=?", new String[]{link})) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    /** Presses the editor's OK and reads the column of the stored reminder. */
    private String saved(String column) {
        // OK stores the edited reminder. The query then expects exactly one row in widgets, since
        // each test starts with an empty database.
        ts.getSupportActionBar().getCustomView().findViewById(R.id.taskOk).performClick();
        idle();
        DBHelper db = new DBHelper(ts, MainActivity.DB_VERSION);
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT " + column + " FROM widgets", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            db.close();
        }
    }

    // A down and an up at the same point, 10 ms apart, as one tap. Idling afterwards lets the
    // picker redraw the swatch.
    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(up);
        idle();
    }

    // Reads the swatch view's solid background colour, which the picker keeps in step with the
    // wheel and slider.
    private static int swatch(SelectColorDialog picker) {
        return ((ColorDrawable) view(picker, R.id.selectedColorView).getBackground()).getColor();
    }
}
