/*
 * An activity that creates or edits one reminder task and writes it to the database. When the
 * launch intent carries an `_id`, every field is copied from the intent extras; otherwise defaults
 * and the last font and sound choices saved in shared preferences are used. Picker and settings
 * dialogs report back through the listener methods, which store the value in a field and refresh
 * the matching view; `actualizeLayout` redraws every view from the fields after start and after
 * state restore. `taskOk` reads the two edit fields, starts a background row write and returns the
 * widget id as the result. The overflow popup changes the task status or shares a preview bitmap,
 * which waits for that write to finish.
 */
package countdown.reminder.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.doomonafireball.betterpickers.recurrencepicker.EventRecurrence;
import com.doomonafireball.betterpickers.recurrencepicker.EventRecurrenceFormatter;
import com.doomonafireball.betterpickers.recurrencepicker.RecurrencePickerDialog;

import dalmelix.reminder.billing.BillingManager;
import dalmelix.reminder.colorpicker.SelectColorDialog;
import dalmelix.reminder.dialogs.ColorArrayAdapter;
import dalmelix.reminder.dialogs.CursorIconDialog;
import dalmelix.reminder.dialogs.GetFreeKeyDialog;
import dalmelix.reminder.dialogs.MyFontPickerDialog;
import dalmelix.reminder.dialogs.SelectAlphaDialog;
import dalmelix.reminder.dialogs.SelectBackgroundDialog;
import dalmelix.reminder.dialogs.SelectFontSizeDialog;
import dalmelix.reminder.dialogs.SelectNotificationDialog;
import dalmelix.reminder.dialogs.UnlockDialog;
import dalmelix.reminder.services.UpdateWidgetService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The dialog and billing listener interfaces let each dialog hand its choice straight to this
 * activity, which then stores the value and refreshes the view that shows it.
 */
public class TaskSettings extends AppCompatActivity implements
        CalendarDatePickerDialog.OnDateSetListener,
        RadialTimePickerDialog.OnTimeSetListener,
        RecurrencePickerDialog.OnRecurrenceSetListener,

        MyFontPickerDialog.FontPickerDialogListener,
        SelectFontSizeDialog.OnFontSizeChangedListener,

        BillingManager.BillingUpdatesListener
{
    /**
     * Only inflates the form layout; all view lookups, click handlers and state live in the
     * activity, so its argument bundle stays empty.
     */
    public static class PlaceholderFragment extends Fragment {
        public static Fragment newInstance(){
            Fragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The container is passed only for layout parameters, because the fragment manager
            // attaches the returned view itself.
            View rootView = inflater.inflate(R.layout.tasksettings, container, false);
            return rootView;
        }
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }
    }

    private PopupWindow popupWindow;
    /**
     * Labels of the current overflow popup. The item click handler picks its action by comparing
     * the tapped label with string resources, so entries must be the exact resource strings.
     */
    ArrayList<String> popupData;

    /**
     * Cleared when the icon dialog opens and carried through the saved-instance bundle.
     */
    public String unityRewardLink;
    /**
     * Recurrence rule text from the picker; null or empty means no repetition and shows the plain
     * repetition label.
     */
    private String repetitionRule = "";
    /**
     * Reused parser: `updateRepetitionRule` parses each new rule into it before formatting.
     */
    private EventRecurrence mEventRecurrence = new EventRecurrence();
    private static final String FRAG_TAG_TIME_PICKER = "timePickerDialogFragment";
    private static final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";
    private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";
    /**
     * `-1` means no `_id` came with the intent, so `onCreate` takes the new-task branch and no
     * stored row is read.
     */
    int id=-1;
    /**
     * `0` means the screen was not opened for a widget; `isWidget` tests exactly this.
     */
    int widgetId =0;
    /**
     * Default icon asset path for a new task, taken from the icon dialog's catalogue.
     */
    String linkToIcon = CursorIconDialog.getIconByPosition(1,0);
    /**
     * Background names keep their `.xml` extension; `getBackgroundFromXml` strips the last four
     * characters to find the resource.
     */
    String linkToBackground = "b4.xml";
    int status=DBWork.STATUS_ACTIVE;
    int notificationType = DBWork.NOTIFICATION_PUSH;
    String notificationSoundLink="";
    int textColor = Color.WHITE;
    String fontPath="";
    String fontName = "default";
    /**
     * `0` stands for the default size and is shown as "A".
     */
    int fontSize = 0;
    /**
     * Opacity from 0 to 255; `changeAlpha` shows it as a transparency percentage.
     */
    int alpha=255;
    /**
     * Due time in epoch milliseconds, edited separately by the date and time pickers.
     */
    long dateTime;
    private String title;
    private String dateTimeStr;
    private String description;
    /**
     * Compared with `ReminderWidget4x4.WD_PROVIDER` in `taskOk` to decide whether the 4x4 widgets
     * are refreshed.
     */
    private int intentOwner = 0;
    /** The last save started by taskOk; getPreview waits for it. */
    private AsyncTask<Void, Void, Void> dbWrite;

    /**
     * Request codes for share screens; a returning result for any of them grants a reward key in
     * `onActivityResult`.
     */
    public static final int REQUEST_GOOGLE_PLUS = 200;
    public static final int REQUEST_TWITTER = 300;
    public static final int REQUEST_FACEBOOK = 400;
    public static final int REQUEST_VKONTAKTE = 500;

    /**
     * Request codes for the three ways of choosing a notification sound, told apart in
     * `onActivityResult`.
     */
    private static final int REQUEST_MEDIA = 123;
    private static final int REQUEST_RINGTONE = 124;
    private static final int REQUEST_MIC_RECORDING = 125;

    /**
     * Current background copy, also handed to the color and alpha dialogs and the popup list so
     * they match the screen.
     */
    private Drawable activityBackground;
    public Drawable getBackground(){return activityBackground;}

    /**
     * Keys under which `taskOk` remembers the last choices; a new task reads back the sound link,
     * font path and font size.
     */
    public static final String LAST_FONTPATH_TAG = "LAST_FONTPATH";
    public static final String LAST_FONTSIZE_TAG = "LAST_FONTSIZE";
    public static final String LAST_NOTIFICATION_TYPE_TAG = "LAST_NOTIFICATION_TYPE";
    public static final String LAST_SOUND_LINK_TAG = "LAST_SOUND_LINK";
    private SharedPreferences mPref;

    /**
     * Mirrors the `reminder_full_unlock` preference; when it is true, billing is never connected.
     */
    boolean adsDisable=false;
    BillingManager mBillingManager;

    /**
     * Keys to grant on the next reward; `addRewardKeyToUser` treats `0` as `1`.
     */
    public int addKey=0;

    /**
     * Filled once on the first `setTextColors` call and reused for every later color or font
     * change.
     */
    private ArrayList<TextView> allTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_settings_frame);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Billing is connected only while not unlocked, so `mBillingManager` may stay null;
        // `onResume` and `onRemoveAdsClick` check for that.
        adsDisable = mPref.getBoolean("reminder_full_unlock", adsDisable);
        if(!adsDisable){
            connectBilling();
        }

        // The form views come from this fragment, so they are looked up only from `onStart` on,
        // after the committed transaction has run.
        Fragment fragment = PlaceholderFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();

        // Now, used for a new task and as the fallback when the intent has no `datetime` extra.
        dateTime = Calendar.getInstance().getTimeInMillis();

        Intent intent = getIntent();
        // The default `-1` decides between editing an existing task and starting a new one.
        id = intent.getIntExtra("_id", -1);
        widgetId = intent.getIntExtra("widgetid", widgetId);
        intentOwner = intent.getIntExtra("owner",0);
        if(id != -1){
            // The caller must send every extra; `fontpath` in particular must be present, because
            // its length is read at once.
            title = intent.getStringExtra("title");
            dateTime = intent.getLongExtra("datetime", dateTime);
            dateTimeStr = MyStrings.getDateTimeStr(dateTime, this);
            linkToIcon = intent.getStringExtra("linktoicon");
            linkToBackground = intent.getStringExtra("linktobackground");
            status = intent.getIntExtra("status",DBWork.STATUS_ACTIVE);
            repetitionRule = intent.getStringExtra("repetitionrule");
            notificationType = intent.getIntExtra("notificationtype", DBWork.NOTIFICATION_PUSH);
            notificationSoundLink = intent.getStringExtra("notificationsoundlink");
            description = intent.getStringExtra("description");
            textColor = intent.getIntExtra("textcolor",textColor);
            fontPath = intent.getStringExtra("fontpath");
            // A non-empty font path also serves as the font name shown on screen.
            if(fontPath.length() > 0) fontName = fontPath;
            fontSize = intent.getIntExtra("fontsize", fontSize);
            alpha = intent.getIntExtra("alpha", alpha);

        }else{
            // A new task always starts with push notification; sound and font settings come from
            // the values saved by the last `taskOk`.
            notificationType = DBWork.NOTIFICATION_PUSH;
            notificationSoundLink = mPref.getString(LAST_SOUND_LINK_TAG, notificationSoundLink);
            fontPath = mPref.getString(LAST_FONTPATH_TAG, fontPath);
            if(fontPath.length() > 0) fontName = fontPath;
            fontSize = mPref.getInt(LAST_FONTSIZE_TAG, fontSize);
        }
        createActionBar();
    }

    /**
     * This activity is both the context and the listener, so purchase results arrive in
     * `onPurchasesUpdated`.
     */
    void connectBilling(){
        mBillingManager = new BillingManager(this, this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        // This runs after `onStart`, so the views were already drawn from intent values and must
        // be redrawn with the restored ones.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Keys match those written in `onSaveInstanceState`, and most reads fall back to the
            // current field value.
            repetitionRule = savedInstanceState.getString("repetitionRule", repetitionRule);
            id = savedInstanceState.getInt("id",id);
            linkToIcon = savedInstanceState.getString("linkToIcon",linkToIcon);
            linkToBackground = savedInstanceState.getString("linkToBackground",linkToBackground);
            status = savedInstanceState.getInt("status",status);
            notificationType = savedInstanceState.getInt("notificationType",notificationType);
            notificationSoundLink = savedInstanceState.getString("notificationSoundLink", notificationSoundLink);
            textColor = savedInstanceState.getInt("textColor",textColor);
            fontPath = savedInstanceState.getString("fontPath");
            fontName = savedInstanceState.getString("fontName");
            fontSize = savedInstanceState.getInt("fontSize", fontSize);
            alpha = savedInstanceState.getInt("alpha",alpha);
            title = savedInstanceState.getString("title",title);
            dateTimeStr = savedInstanceState.getString("dateTimeStr",dateTimeStr);
            description = savedInstanceState.getString("description",description);
            dateTime = savedInstanceState.getLong("dateTime",dateTime);
            intentOwner = savedInstanceState.getInt("intentOwner", intentOwner);
            unityRewardLink = savedInstanceState.getString("unityRewardLink", unityRewardLink);
            addKey = savedInstanceState.getInt("addKey", addKey);
            // Redraws every view so the restored values replace what `onStart` showed.
            actualizeLayout();
        }

    }

    @Override
    protected void onPause(){
        super.onPause();
    }
    @Override
    protected void onStart(){
        super.onStart();
        // The fragment views exist by now, so the form can be filled from the fields.
        actualizeLayout();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * Pushes every field into the views. Passing null to `changeIcon` and `changeBackground`
     * redraws the current link without replacing it, and `changeTextColor` also reapplies the
     * chosen font.
     */
    protected void actualizeLayout() {
        TextView edittext = findViewById(R.id.titleEdit);
        edittext.setText(title);
        edittext = findViewById(R.id.descriptionEdit);
        edittext.setText(description);
        updateRepetitionRule();
        changeIcon(null);
        changeBackground(null);
        changeTextColor(textColor);
        updateNotificationView();
        updateNotificationSoundText();
        changeAlpha(alpha);
        onFontSizeChanged(fontSize);
        updateDateTimeViews();
    }

    /**
     * Replaces the action bar content with a custom layout; `setTextColors` later walks this
     * custom view so its text follows the chosen color and font.
     */
    public void createActionBar(){
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        View abView = getLayoutInflater().inflate(R.layout.my_action_bar, null);
        actionbar.setCustomView(abView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT));
        actionbar.setCustomView(abView);
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the scroll view for focus each time the screen comes back.
        findViewById(R.id.scrollview1).requestFocus();

        // Purchases are re-queried only when billing is connected and its client reported `OK`, so
        // an unlock made elsewhere is picked up.
        if(!adsDisable && mBillingManager != null
                && mBillingManager.getBillingClientResponseCode()
                == BillingClient.BillingResponse.OK) {
            mBillingManager.queryPurchases();
                }
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A null string hides the title instead of showing an empty one.
     */
    public void restoreActionBar(String str) {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(true);
        if(str != null){
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setTitle(str);
        }else{
            actionbar.setDisplayShowTitleEnabled(false);
        }
    }
    /**
     * On OK the row write is only started; `finish` does not wait for the background task to
     * complete.
     */
    public void onOkCancelClick(View v) {
        switch (v.getId()) {
            case R.id.taskCancel:
                finish();
                break;
            case R.id.taskOk:
                taskOk();
                finish();
                break;
        }
    }
    /**
     * The edit fields are read into `title` and `description` before the write starts, because
     * `DBWriteAsync` reads the fields when it runs.
     */
    public void taskOk(){
        EditText edit = findViewById(R.id.titleEdit);
        title = edit.getText().toString();
        dateTimeStr = MyStrings.getDateTimeStr(dateTime, this);
        edit = findViewById(R.id.descriptionEdit) ;
        description = edit.getText().toString();
        // Kept so that `getPreview` can block until this write has finished.
        dbWrite = new DBWriteAsync().execute();
        SharedPreferences.Editor editSP = mPref.edit();
        editSP.putInt(LAST_NOTIFICATION_TYPE_TAG, notificationType);
        editSP.putString(LAST_SOUND_LINK_TAG, notificationSoundLink);
        editSP.putString(LAST_FONTPATH_TAG, fontPath);
        editSP.putInt(LAST_FONTSIZE_TAG, fontSize);
        // `apply` stores the remembered choices asynchronously, so the calling thread is not held.
        editSP.apply();
        Intent result = new Intent();

        // The caller gets back the widget id it passed in, or `0` when there was none.
        result.putExtra("widgetid", widgetId);
        setResult(RESULT_OK, result);
        if(intentOwner == ReminderWidget4x4.WD_PROVIDER) UpdateWidgetService.update4x4widgets(this);
    }

    /**
     * The bitmap size comes from the 4x1 widget size in dp converted to pixels; for example, 100
     * dp at density 2.0 gives 200 px. The task is drawn from its stored row, read by `id`, and
     * when no row is found the canvas is returned without task data.
     */
    public Bitmap getPreview(){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Reminderwidget4x1.WIDGET_WIDTH, dm);
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Reminderwidget4x1.WIDGET_HEIGHT, dm);
        // The picture is drawn from the stored row, so the save that taskOk started must end first.
        try {
            // `get` blocks the calling thread until `doInBackground` returns; any failure is
            // printed and drawing goes on with whatever row is stored.
            if(dbWrite != null) dbWrite.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fresh helper is opened for this one read and closed right after the row map is taken.
        DBHelper dbHelper = new DBHelper(this, MainActivity.DB_VERSION);
        CanvasDrawView canvasDrawView = new CanvasDrawView(this);
        canvasDrawView.setBorders(w,h);
        Map<String,Object> objectsMap = DBWork.getMapById(dbHelper, id);
        dbHelper.close();
        if(objectsMap != null) canvasDrawView.setCursor(objectsMap);
        return canvasDrawView.getBitmap();
    }

    /**
     * Opens the date picker at the current `dateTime`, with a zero-based month as `Calendar`
     * returns it; `onDateSet` writes the same convention back.
     */
    public void onDateEdit(View v) {
        FragmentManager fm = getSupportFragmentManager();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateTime);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        CalendarDatePickerDialog dialog = CalendarDatePickerDialog.newInstance(
                this, year, month, day);
        dialog.show(fm, FRAG_TAG_DATE_PICKER);
    }

    public void onTimeEdit(View v){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateTime);

        RadialTimePickerDialog timePickerDialog =
                RadialTimePickerDialog.newInstance(this, c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
        FragmentManager fm = getSupportFragmentManager();
        timePickerDialog.show(fm, FRAG_TAG_TIME_PICKER);
    }

    @Override
    public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(dateTime);
        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.YEAR, year);
        dateTime = mCalendar.getTimeInMillis();
        updateDateTimeViews();
    }
    @Override
    public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateTime);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        dateTime = c.getTimeInMillis();
        updateDateTimeViews();
    }

    /**
     * Both labels are formatted from the single `dateTime` value, so the date and time pickers
     * always stay in step.
     */
    public void updateDateTimeViews(){
        TextView dateText = findViewById(R.id.textviewdate);
        dateText.setText(MyStrings.GetLocaleDay(dateTime, this));
        dateText = findViewById(R.id.textviewtime);
        dateText.setText(MyStrings.GetLocaleTime(dateTime, this));
    }

    /**
     * The picker's start time is the current moment with its time zone, not the task's `dateTime`.
     * Any picker already shown under the same tag is dismissed first, so only one is open.
     */
    public void onRepetitionEdit(View v){
        FragmentManager fm = getSupportFragmentManager();
        Bundle b = new Bundle();
        Time t = new Time();
        t.setToNow();
        b.putLong(RecurrencePickerDialog.BUNDLE_START_TIME_MILLIS, t.toMillis(false));
        b.putString(RecurrencePickerDialog.BUNDLE_TIME_ZONE, t.timezone);
        b.putString(RecurrencePickerDialog.BUNDLE_RRULE, repetitionRule);

        RecurrencePickerDialog rpd = (RecurrencePickerDialog) fm.findFragmentByTag(
                FRAG_TAG_RECUR_PICKER);
        if (rpd != null) {
            rpd.dismiss();
        }
        rpd = new RecurrencePickerDialog();
        rpd.setArguments(b);
        rpd.setOnRecurrenceSetListener(this);
        rpd.show(fm, FRAG_TAG_RECUR_PICKER);
    }
    @Override
    public void onRecurrenceSet(String rrule) {
        repetitionRule = rrule;
        updateRepetitionRule();
        if(repetitionRule != null && repetitionRule.length() > 0 && notificationType == DBWork.NOTIFICATION_NO) changeNotification(DBWork.NOTIFICATION_PUSH);
    }
    /**
     * Parses the rule into the shared `EventRecurrence` and shows the formatted, human-readable
     * text; null or empty shows the default repetition label.
     */
    public void updateRepetitionRule(){
        if(repetitionRule != null && repetitionRule.length() > 0){
            mEventRecurrence.parse(repetitionRule);

            String repeatString = EventRecurrenceFormatter.getRepeatString(this, getResources(),
                    mEventRecurrence,
                    true);

            TextView textview = findViewById(R.id.repetitionText);
            textview.setText(repeatString);
        }else{
            TextView textview = findViewById(R.id.repetitionText);
            textview.setText(R.string.repetition);
        }
    }


    /**
     * Reward fields are reset before the icon dialog opens. The clicked view's window y coordinate
     * is passed so the dialog can place itself near it.
     */
    public void selectIcon(View v){
        unityRewardLink = "";
        addKey = 0;
        int location[] = new int[2];
        v.getLocationInWindow(location);
        CursorIconDialog iconDialog = new CursorIconDialog();
        iconDialog.setParams(location[1], linkToIcon, linkToBackground);
        // Uses the platform fragment manager, the same one `addRewardKeyToUser` searches for its
        // `dlg2` dialog.
        iconDialog.show(getFragmentManager(), "dlg1");
    }

    /**
     * Null keeps the current icon and just redraws it. The asset stream is closed by
     * try-with-resources, and a read failure leaves the previous image in place.
     */
    public void changeIcon(String newLinkToIcon){
        if(newLinkToIcon != null) linkToIcon = newLinkToIcon;
        if(linkToIcon != null && linkToIcon.length() > 0){
            ImageView imageview = findViewById(R.id.imageicon);
            try (InputStream is = getAssets().open(linkToIcon)) {
                Drawable md = Drawable.createFromStream(is, null);
                imageview.setImageDrawable(md);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void selectBackground(View v){
        int location[] = new int[2];
        v.getLocationInWindow(location);
        SelectBackgroundDialog selectBackgroundDialog = new SelectBackgroundDialog();
        selectBackgroundDialog.setParams(location[1]);
        selectBackgroundDialog.show(getFragmentManager(), "dlg1");
    }

    /**
     * Null keeps the current background. The loaded drawable is copied through its constant state
     * so that the screen, the action bar and the preview each get their own instance. A gradient's
     * corners are set to `0` to fill the screen edge to edge.
     */
    public void changeBackground(String newLinkToBackground){
        if(newLinkToBackground != null) linkToBackground = newLinkToBackground;
        if(linkToBackground != null && linkToBackground.length() > 0){
            ImageView imageview = findViewById(R.id.imagebackground);
            Drawable md = getBackgroundFromXml(this, linkToBackground);
            if(md != null){
                activityBackground = md.getConstantState().newDrawable();
                Drawable actionbarDrawable;
                if(activityBackground instanceof GradientDrawable){
                    ((GradientDrawable)activityBackground).setCornerRadius(0);
                    actionbarDrawable = activityBackground.getConstantState().newDrawable();
                }else actionbarDrawable = getBackgroundFromXml(this, linkToBackground);
                findViewById(R.id.container).setBackgroundDrawable(activityBackground);
                ActionBar bar = getSupportActionBar();
                // `MULTIPLY` with `0xaa` per channel scales each color by 170/255, about 0.67, so
                // white becomes `0xaaaaaa` gray and the bar appears darker than the body.
                actionbarDrawable.setColorFilter(0xffaaaaaa, PorterDuff.Mode.MULTIPLY);
                bar.setBackgroundDrawable(actionbarDrawable);
            }
            // The preview image gets the original drawable, or null when loading failed.
            imageview.setImageDrawable(md);
        }
    }
    public void selectTextColor(View v){
        SelectColorDialog selectColorDialog = new SelectColorDialog();
        // The current background goes with the color so the dialog can preview text on it.
        selectColorDialog.setParams(textColor, activityBackground);
        selectColorDialog.show(getFragmentManager(), "dlg1");
    }

    public void selectFontSize(View v){
        int location[] = new int[2];
        v.getLocationInWindow(location);
        // Sizes offered run from 10 to 30; the chosen value comes back through
        // `onFontSizeChanged`.
        int min = 10, max= 30;
        SelectFontSizeDialog selectFontSizeDialog = new SelectFontSizeDialog();
        selectFontSizeDialog.setParams(min, max, location[1], this);
        selectFontSizeDialog.show(getFragmentManager(), "dlg1");
    }

    public void selectFont(View v){
        MyFontPickerDialog font = new MyFontPickerDialog();
        // The text color is passed so the font samples are shown in the task's color.
        font.setParams(this, textColor);
        font.show(getFragmentManager(), "dlg1");
    }

    public void selectAlpha(View v){
        int location[] = new int[2];
        v.getLocationInWindow(location);
        SelectAlphaDialog selectAlpha = new SelectAlphaDialog();
        // The dialog gets the current alpha and background so it can preview the change.
        selectAlpha.setParams(location[1],alpha, activityBackground);
        selectAlpha.show(getFragmentManager(), "dlg1");
    }

    public boolean isWidget(){
        return widgetId != 0;
    }

    @Override
    public void onFontSelected(String ttfPath, String fontFamilyName) {
        fontName = fontFamilyName;
        fontPath = ttfPath;
        Typeface face = MyFontPickerDialog.getTypeface(ttfPath);
        setTextColors(textColor, face);
    }

    /**
     * Colors the swatch and every collected text view. An empty font path falls back to
     * `Typeface.DEFAULT`.
     */
    public void changeTextColor(Integer newTextColor){
        textColor = newTextColor;
        findViewById(R.id.imagetextcolor).setBackgroundColor(textColor);
        Typeface face = Typeface.DEFAULT;
        if(fontPath.length() > 0){
            face = MyFontPickerDialog.getTypeface(fontPath);
        }
        setTextColors(newTextColor, face);
    }
    @Override
    public void onFontSizeChanged(int newFontSize){
        fontSize = newFontSize;
        TextView textview = findViewById(R.id.fontSize);
        textview.setText(fontSize == 0 ? "A" : Integer.toString(fontSize));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves every value that `onRestoreInstanceState` reads back, under the same keys.
        outState.putString("repetitionRule", repetitionRule);
        outState.putInt("id",id);
        outState.putString("linkToIcon",linkToIcon);
        outState.putString("linkToBackground",linkToBackground);
        outState.putInt("status",status);
        outState.putInt("notificationType",notificationType);
        outState.putString("notificationSoundLink", notificationSoundLink);
        outState.putInt("textColor",textColor);
        outState.putString("fontPath", fontPath);
        outState.putString("fontName", fontName);
        outState.putInt("fontSize",fontSize);
        outState.putInt("alpha",alpha);
        outState.putString("title",title);
        outState.putLong("dateTime", dateTime);
        outState.putString("dateTimeStr",dateTimeStr);
        outState.putString("description",description);
        outState.putInt("intentOwner", intentOwner);
        outState.putString("unityRewardLink", unityRewardLink);
        outState.putInt("addKey", addKey);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the notification type dialog next to the clicked row.
     */
    public void onNotificationEdit(View v){
        SelectNotificationDialog selectNotificationDialog = new SelectNotificationDialog();
        int location[] = new int[2];
        v.getLocationInWindow(location);
        selectNotificationDialog.setParams(location[1]);
        selectNotificationDialog.show(getFragmentManager(), "dlg1");
    }

    /**
     * Switching to a different type clears the sound link, because each type takes a different
     * kind of link. Choosing the microphone type opens the recorder right away.
     */
    public void changeNotification(int newNotificationType){
        if(notificationType != newNotificationType){
            notificationSoundLink = "";
            updateNotificationSoundText();
        }
        notificationType = newNotificationType;
        updateNotificationView();
        if(notificationType == DBWork.NOTIFICATION_MIC){
            Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            startForResultWithTryCatch(intent, REQUEST_MIC_RECORDING, R.string.noRecordFound);
        }
    }

    /**
     * When no app handles the intent, a short toast with the given string is shown instead of an
     * exception.
     */
    public void startForResultWithTryCatch(Intent intent, int requestCode, int messageIdOnError){
        try{
            startActivityForResult(intent, requestCode);
        }catch(ActivityNotFoundException e){
            Toast.makeText(this, getString(messageIdOnError), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only `NOTIFICATION_NO` takes the else branch, so every other known type has a nonzero icon.
     * The icon is a 36 dp square with a 16 dp left margin, for example 108 px and 48 px at density
     * 3.0. With no notification, the label fills the row and shows the add prompt.
     */
    public void updateNotificationView(){
        int image = 0;
        if(notificationType == DBWork.NOTIFICATION_PUSH) image = R.drawable.ic_email_white_48dp;
        else if(notificationType == DBWork.NOTIFICATION_VIBRATION) image = R.drawable.ic_vibration_white_48dp;
        else if(notificationType == DBWork.NOTIFICATION_SOUND) image = R.drawable.ic_notifications_none_white_48dp;
        else if(notificationType == DBWork.NOTIFICATION_MIC) image = R.drawable.ic_mic_white_48dp;
        TextView textview = findViewById(R.id.notificationText);
        if(notificationType != DBWork.NOTIFICATION_NO){
            textview.setText("");
            Drawable md = getResources().getDrawable(image);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int sizeDS = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, dm);
            int leftMarginDS = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
            md.setBounds(0,0,sizeDS,sizeDS);
            textview.setCompoundDrawables(md,null,null,null);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(sizeDS, sizeDS);
            p.gravity = Gravity.CENTER_VERTICAL;
            p.leftMargin = leftMarginDS;
            textview.setLayoutParams(p);
        }else{
            textview.setCompoundDrawables(null,null,null,null);
            textview.setText(R.string.add_notification);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int sizeDS = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            p.gravity = Gravity.CENTER_VERTICAL;
            p.leftMargin = sizeDS;
            textview.setLayoutParams(p);
        }

    }

    /**
     * A sound notification opens a picker for audio files, using the document picker from KitKat
     * on. A microphone notification opens the recorder. Every other type opens the system picker
     * for notification ringtones.
     */
    public void onNotificationSoundLinkEdit(View v){
        if(notificationType == DBWork.NOTIFICATION_SOUND){
            Intent intent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_MEDIA);
            }else{
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("audio/*");
                startActivityForResult(intent, REQUEST_MEDIA);
            }
        }else if(notificationType == DBWork.NOTIFICATION_MIC){
            Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            startForResultWithTryCatch(intent, REQUEST_MIC_RECORDING, R.string.noRecordFound);
        }else{
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            startActivityForResult(intent, REQUEST_RINGTONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            switch(requestCode){
                case REQUEST_GOOGLE_PLUS:
                case REQUEST_FACEBOOK:
                case REQUEST_TWITTER:
                case REQUEST_VKONTAKTE:
                    addRewardKeyToUser();
                    break;
                case REQUEST_MEDIA:
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null)
                            notificationSoundLink = uri.toString();
                    }
                    break;
                case REQUEST_RINGTONE:
                    if (data != null) {
                        // Every extra in the returned bundle overwrites the link in turn, so the
                        // value of the last key iterated remains; a null value resets the link to
                        // empty.
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            Set<String> keys = extras.keySet();
                            for (String key : keys) {
                                Object obj = extras.get(key);
                                if (obj != null) {
                                    notificationSoundLink = obj.toString();
                                } else {
                                    notificationSoundLink = "";
                                }
                            }
                        }
                    }
                    break;
                case REQUEST_MIC_RECORDING:
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null)
                            notificationSoundLink = uri.toString();
                    }
                    break;
            }
        }else if(requestCode == REQUEST_FACEBOOK || requestCode == REQUEST_VKONTAKTE){
            addRewardKeyToUser();
        }
        updateNotificationSoundText();
    }

    /**
     * Empty shows the default-sound label. Otherwise the link is parsed as a URI and the resolved
     * file path is shown when one is found, else the raw link.
     */
    public void updateNotificationSoundText(){
        TextView textview = findViewById(R.id.notificationSoundText);
        if(notificationSoundLink == null || notificationSoundLink.length() == 0) textview.setText(R.string.defaultSound);
        else{
            String path = MyStrings.getRealPathFromURI(this, Uri.parse(notificationSoundLink));
            if(path != null && path.length() > 0) textview.setText(path);
            else textview.setText(notificationSoundLink);
        }
    }

    /**
     * Shows transparency as `100 - alpha/2.55`, cut to an integer. For example, alpha 255 shows
     * 0%, alpha 128 gives 50.19 and shows 50%, and alpha 0 shows 100%.
     */
    public void changeAlpha(int newAlpha){
        alpha = newAlpha;
        TextView text = findViewById(R.id.alphaText);
        double d = alpha / 2.55;
        String str = getResources().getString(R.string.task_alpha) + " " + (100 - (int) d) + "%";
        text.setText(str);
    }

    public void onOverflowClick(View v){
        final int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());

        // The menu depends on status; archived and any unknown status share the restore-only list.
        switch(status){
            case DBWork.STATUS_ACTIVE:
                popupData = new ArrayList<String>(Arrays.asList(getString(R.string.archive), getString(R.string.complite), getString(R.string.shareTwitter), getString(R.string.shareVkontakte),getString(android.R.string.cancel)));
                break;
            case DBWork.STATUS_COMPLITED:
                popupData = new ArrayList<String>(Arrays.asList(getString(R.string.event), getString(R.string.archive), getString(R.string.shareTwitter), getString(R.string.shareVkontakte),getString(android.R.string.cancel)));
                break;
            case DBWork.STATUS_ARCHIVED:
            default:
                popupData = new ArrayList<String>(Arrays.asList(getString(R.string.restore), getString(android.R.string.cancel)));
                break;
        }
        // The popup width is the widest label measured at 20 sp plus half that size. For example,
        // a 300 px label with a 60 px text size gives 330 px.
        int width = MyStrings.getWidthOfMaxString(popupData.toArray(new String[popupData.size()]),textSize) + textSize / 2;


        LayoutInflater layoutInflater = getLayoutInflater();
        View popupView = layoutInflater.inflate(R.layout.select_action_dialog, null);
        // The `true` argument makes the popup focusable, so it takes input while shown.
        popupWindow = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        ColorArrayAdapter adapter = new ColorArrayAdapter(v.getContext(),
                R.layout.select_action_item, R.id.gvText, popupData, textColor);

        ListView listView = popupView.findViewById(R.id.gvMain);
        listView.setAdapter(adapter);
        if(activityBackground != null) listView.setBackgroundDrawable(activityBackground.getConstantState().newDrawable());
        // Acts only when the task's row exists, so a task that has never been saved changes
        // nothing. Share items first save the task, then `getPreview` waits for that save before
        // drawing and sharing. Any item other than cancel ends the activity, and cancel just
        // closes the popup.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                DBHelper dbHelper = new DBHelper(TaskSettings.this, MainActivity.DB_VERSION);
                Cursor c = DBWork.getCursorById(dbHelper, TaskSettings.this.id);
                if(c.moveToFirst()){
                    // Both the restore and event labels call `eventTask`.
                    if(popupData.get(position).equals(getString(R.string.restore)) || popupData.get(position).equals(getString(R.string.event))) DBWork.eventTask(c,dbHelper);
                    if(popupData.get(position).equals(getString(R.string.archive))) DBWork.archiveTask(c,dbHelper);
                    if(popupData.get(position).equals(getString(R.string.complite))) DBWork.compliteTask(c,dbHelper);
                    if(popupData.get(position).equals(getString(R.string.shareTwitter))) {
                        taskOk();
                        SocialNetwork.twitterShareBitmapIntent(TaskSettings.this, getPreview());
                        finish();
                    }
                    if(popupData.get(position).equals(getString(R.string.shareVkontakte))) {
                        taskOk();
                        SocialNetwork.vkontakteShareBitmapIntent(TaskSettings.this, getPreview());
                        finish();
                    }
                }
                c.close();
                popupWindow.dismiss();
                dbHelper.close();
                if(!popupData.get(position).equals(getString(android.R.string.cancel))) finish();
            }
        });
        popupWindow.setOutsideTouchable(true);
        // A background drawable together with outside-touchable lets a tap outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(v, 50, -30);
    }

    /**
     * The text-view list is collected once, on the first call, from the main layout and the action
     * bar's custom view; views added later are not included.
     */
    private void setTextColors(int textColor, Typeface face){
        TextView textFontName = findViewById(R.id.fontName);
        textFontName.setText(fontName);
        if(allTextView == null){
            allTextView = new ArrayList<TextView>();
            findTextViews(findViewById(R.id.tsMainll), allTextView);
            findTextViews((ViewGroup) getSupportActionBar().getCustomView(), allTextView);
        }
        for(TextView text : allTextView) {
            text.setTextColor(textColor);
            text.setTypeface(face);
        }
    }

    /**
     * Walks the tree depth first and adds leaf `TextView`s only; container views are descended
     * into, not added. `EditText` is a `TextView`, so the edit fields are included.
     */
    private void findTextViews(ViewGroup layout, ArrayList array){
        if(layout != null && layout.getChildCount() > 0)
            for(int i = 0, count = layout.getChildCount(); i < count; i++)
            {
                View view = layout.getChildAt(i);
                if(view instanceof ViewGroup) findTextViews((ViewGroup)view, array);
                else if(view instanceof TextView) array.add((TextView) view);
            }
    }

    /**
     * Expects a name with a four-character extension, for example "b4.xml" becomes "b4", and looks
     * it up as an `xml` resource. An unknown name gives id `0`, `getXml` then throws
     * `NotFoundException`, which is caught, and null is returned.
     */
    public static Drawable getBackgroundFromXml(Context context, String linkToBackground){
        Drawable res = null;
        Resources resources = context.getResources();
        int length = linkToBackground.length();
        // resource name is the file name without its ".xml" extension
        int id = resources.getIdentifier(linkToBackground.substring(0, length - 4), "xml", context.getPackageName());
        try {
            res = Drawable.createFromXml(resources, resources.getXml(id));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        return res;
    }

    public void setAddKey(int addKey){
        this.addKey = addKey;
    }

    /**
     * A key count of `0` is treated as `1`, and a missing stored count as `1`; for example, with
     * no stored count and `addKey` `0`, `2` is stored. `commit` writes synchronously before the
     * showing `dlg2` dialog, if any, gets the new total.
     */
    private void addRewardKeyToUser(){
        if(addKey == 0) addKey = 1;
        int keyCount = mPref.getInt("KEY_COUNT", 1) + addKey;
        SharedPreferences.Editor editSP = mPref.edit();
        editSP.putInt("KEY_COUNT", keyCount);
        editSP.commit();
        GetFreeKeyDialog keyDialog = (GetFreeKeyDialog) getFragmentManager().findFragmentByTag("dlg2");
        if(keyDialog != null) keyDialog.rewardKeyCallback(keyCount);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onCompliteRewardedVideo(){
        // Grants keys only when a reward amount was set beforehand through `setAddKey`.
        if(addKey > 0 ) addRewardKeyToUser();
    }

    public void setIconDialog(CursorIconDialog dialog){
        iconDialog = dialog;
    }

    /**
     * Safe to call when no icon dialog was registered.
     */
    public void dissmissIconDialog(){
        if(iconDialog != null) iconDialog.dismiss();
    }
    public UnlockDialog.OnUnlockCallback getIconDialog(){
        return iconDialog;
    }

    /**
     * Set through `setIconDialog` and read by `getIconDialog` and `dissmissIconDialog`.
     */
    public UnlockDialog.OnUnlockCallback iconDialog;

    /*ADS*/

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Only the `reminder_full_unlock` product is acted on. It stores the flag in preferences
        // and sets `adsDisable`, so later calls to `onRemoveAdsClick` only show the
        // already-removed message.
        for (Purchase purchase : purchases) {
            switch (purchase.getSku()) {
                case "reminder_full_unlock":
                    Toast.makeText(this, "Purchase done.\n" + purchase.getSku(), Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor editSP = mPref.edit();
                    editSP.putBoolean("reminder_full_unlock", true);
                    editSP.apply();
                    adsDisable = true;
                    break;
            }
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
    }

    @Override
    public void onConsumeFinished(String token, int result) {

    }

    /**
     * Starts the purchase only when not yet unlocked and the billing manager exists and reports
     * ready; otherwise a toast explains why nothing happens.
     */
    public void onRemoveAdsClick(){
        if(adsDisable) Toast.makeText(this, R.string.alreadyRemovedAds, Toast.LENGTH_SHORT).show();
        else if(mBillingManager != null
                && mBillingManager.isReady()) {
            mBillingManager.initiatePurchaseFlow(
                    "reminder_full_unlock", BillingClient.SkuType.INAPP);
        }else Toast.makeText(this, "Billing service unavailable", Toast.LENGTH_SHORT).show();
    }


    /*ASYNC*/

    class DBWriteAsync extends  AsyncTask<Void, Void, Void> {
        /**
         * Reads the activity's fields at run time on a background thread, so it saves the values
         * present at that moment.
         */
        @Override
        protected  void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A helper is opened and closed for each write, so nothing stays open after the task
            // ends.
            DBHelper dbHelper = new DBHelper(TaskSettings.this, MainActivity.DB_VERSION);
            DBWork.writeTask(dbHelper, id, title, widgetId, dateTimeStr, dateTime, linkToIcon, linkToBackground, textColor, fontPath, fontSize, alpha, status, repetitionRule, notificationType, notificationSoundLink, description);
            dbHelper.close();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }
}
