/*
 * Lists the reminders of the checked status button through loader 0, whose CursorLoader runs
 * DBWork.getAllWidgets on a background thread and hands the cursor to the adapter in
 * onLoadFinished. A launch with the widget-configure action stores the widget's id. That id
 * narrows the query, binds new reminders to the widget and lets a RESULT_OK from TaskSettings end
 * the activity through widgetResultOk. onCreate must create the status group, dbHelper and adapter
 * before initLoader, because onCreateLoader reads the checked button and the load uses dbHelper.
 */
package countdown.reminder.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dalmelix.reminder.dialogs.EditTaskDialog;
import dalmelix.reminder.dialogs.SelectThemeDialog;
import dalmelix.reminder.dialogs.WidgetInstructionDialog;
import dalmelix.reminder.services.AlarmJobServices;
import dalmelix.reminder.services.UpdateWidgetService;
import dalmelix.reminder.ui.DalmelixSurfaceView;
import dalmelix.reminder.ui.SurfaceUpdater;

import java.util.Timer;

/**
 * The reminder list of one status (events, completed, archived), drawn row by row by
 * CanvasDrawView. Started by a 4x1 widget, it binds a reminder to that widget.
 */
public class MainActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    /** DBHelper's schema version: onUpgrade's last step. */
    public static final int DB_VERSION = 5;

    private static final int REQUEST_TASK_SETTINGS = 1;

    /**
     * 0 is AppWidgetManager.INVALID_APPWIDGET_ID, so it means no widget; only onCreate changes it.
     */
    public int widgetId = 0;

    /**
     * Opened in onCreate and shared with the loader's background thread and the edit dialog;
     * closed last in onDestroy.
     */
    private DBHelper dbHelper;
    private MySimpleCursorAdapter adapter;
    private RadioGroup statusGroup;
    private SharedPreferences sPref;
    private Drawable themeDrawable;
    /**
     * Set as the surface view's updater and run by surfaceTimer once a second; updateThemeView
     * passes it the theme drawable.
     */
    private final SurfaceUpdater surfaceUpdater = new SurfaceUpdater();
    private final Timer surfaceTimer = new Timer();

    /** A repeating reminder moved to its next date. */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            forceLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        CRPreferenceManager.checkMetrics(sPref, this);

        Intent intent = getIntent();
        // Only the configure action reads the extra; if the extra is missing, the current 0 is the
        // default, so isWidget stays false.
        if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction()))
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        dbHelper = new DBHelper(this, DB_VERSION);

        // Starts with no cursor and binds no columns by name; the loader's first result fills it.
        adapter = new MySimpleCursorAdapter(this, R.layout.main_item, null, new String[]{}, new int[]{}, 0);
        adapter.setWidget(widgetId);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        statusGroup = findViewById(R.id.statusGroup);
        statusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Restarted rather than reloaded: onCreateLoader fixes the status in its
                // ContentValues when the loader is made, so forceLoad would query the old status
                // again.
                getSupportLoaderManager().restartLoader(0, null, MainActivity.this);
            }
        });

        ((DalmelixSurfaceView) findViewById(R.id.surfaceView)).setUpdater(surfaceUpdater);
        // No delay, then every 1000 ms, on the Timer's own thread.
        surfaceTimer.schedule(surfaceUpdater, 0, 1000);
        // Runs before any row can be tapped, so themeDrawable is set when onItemClick hands it to
        // EditTaskDialog.
        updateThemeView();

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter(AlarmJobServices.ACTIVITY_UPDATE_REQUEST));
        UpdateWidgetService.startUpdateAlarm(this);

        // Last in onCreate, after the status group and adapter exist; a recreated activity gets
        // back the existing loader 0 and its cursor.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        surfaceTimer.cancel();
        super.onDestroy();
        dbHelper.close();
    }

    /** 0 events, 1 completed, 2 archived: the checked status button. */
    public int getCurrentStatusSelection() {
        // Relies on the group's button order being events, completed, archived. With none checked
        // the id is -1, findViewById returns null and the index is -1.
        return statusGroup.indexOfChild(findViewById(statusGroup.getCheckedRadioButtonId()));
    }

    public boolean isWidget() {
        return widgetId != 0;
    }

    public void forceLoad() {
        // Reruns the existing loader with the ContentValues it was made with, so the status stays
        // the same; needs loader 0 from onCreate.
        getSupportLoaderManager().getLoader(0).forceLoad();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final ContentValues cv = new ContentValues();
        cv.put("status", getCurrentStatusSelection());
        // For a widget: the unbound reminders and the one bound to it.
        if (isWidget()) cv.put("widgetid", widgetId);
        return new CursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                // With status 0 and widgetid 7, the row bound to widget 7 comes first, then the
                // unbound rows; rows bound to another widget are left out (the tests' Y, Act, X,
                // without Z).
                return DBWork.getAllWidgets(dbHelper, cv);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        EditTaskDialog dialog = new EditTaskDialog();
        // getItem moves the adapter's cursor to position and returns it; location[1] is the tapped
        // row's top on screen.
        dialog.setParams((Cursor) adapter.getItem(position), dbHelper, location[1], this, themeDrawable);
        // Every dialog here uses the tag dlg1, which is how the tests find whichever one is open.
        dialog.show(getFragmentManager(), "dlg1");
    }

    public void onAddClick(View v) {
        Intent intent = new Intent(this, TaskSettings.class);
        // With the widget's id, the saved reminder ends up bound to that widget and the one bound
        // before is unbound.
        if (isWidget()) intent.putExtra("widgetid", widgetId);
        startActivityForResult(intent, REQUEST_TASK_SETTINGS);
    }

    public void openTaskSettings(Cursor cursor) {
        Intent intent = new Intent(this, TaskSettings.class);
        DBWork.putCursorToIntent(cursor, intent);
        startActivityForResult(intent, REQUEST_TASK_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        forceLoad();
        // Only a RESULT_OK for a widget ends the activity; after a cancel it stays open on the
        // list.
        if (isWidget() && resultCode == RESULT_OK) widgetResultOk(widgetId);
    }

    /** Null deletes every reminder of the shown status. */
    public void deleteTask(Cursor cursor) {
        if (cursor != null) DBWork.deleteTask(dbHelper, cursor);
        else DBWork.deleteAllTask(dbHelper, getCurrentStatusSelection());
        forceLoad();
    }

    /** Ends the widget's set-up with its reminder drawn. */
    public void widgetResultOk(int appWidgetId) {
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The result carries the widget id the host expects back from a configuration activity;
        // finish() returns it.
        setResult(RESULT_OK, result);
        UpdateWidgetService.updateCurrentWidget(this, appWidgetId);
        finish();
    }

    public void onWidgetInstruction(View v) {
        new WidgetInstructionDialog().show(getFragmentManager(), "dlg1");
    }

    public void onThemeClick(View v) {
        int[] location = new int[2];
        v.getLocationInWindow(location);
        SelectThemeDialog dialog = new SelectThemeDialog();
        dialog.setParams(location[1]);
        dialog.show(getFragmentManager(), "dlg1");
    }

    /** Paints the stored "themeId" theme and redraws the 4x4 widgets, whose header reads it too. */
    public void updateThemeView() {
        String themeId = sPref.getString("themeId", "1");
        themeDrawable = new ThemesFromXml(this).getDrawableById(themeId);
        surfaceUpdater.setThemeDrawable(themeDrawable);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                Color.parseColor(ThemesFromXml.themesById(this, themeId).get("actionbar"))));
        UpdateWidgetService.update4x4widgets(this);
    }
}
