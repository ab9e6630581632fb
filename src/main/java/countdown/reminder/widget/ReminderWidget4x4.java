/*
 * Drives a home-screen widget with a header and a scrolling list of reminders. For each widget id,
 * myUpdate builds one RemoteViews, colors it from the chosen theme, wires the create button, binds
 * the list to ReminderWidgetService4x4 and sets a click template, then pushes it to
 * AppWidgetManager. A tapped list item comes back as a broadcast carrying a task id. onReceive
 * loads that row from the database into an intent and opens TaskSettings.
 */
package countdown.reminder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.HashMap;

public class ReminderWidget4x4 extends AppWidgetProvider {

	/**
	 * Item size in dp; ReminderWidgetFactory4x4 converts these to pixels for the bitmap it draws
	 * for each row.
	 */
	public static final int WIDGET_ITEM_WIDTH=280;
	public static final int WIDGET_ITEM_HEIGHT=70;
	/**
	 * Put into the "owner" extra of each TaskSettings intent started from this widget.
	 */
	public final static int WD_PROVIDER=44;

	final static String ACTION_ON_CLICK = "countdown.reminder.widget.itemonclick";
	final static String TASK_ID = "task_id";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		for (int i = 0; i < appWidgetIds.length; i++) {
			myUpdate(context, appWidgetManager, appWidgetIds[i]);
	    }   
	}
	
	public static void myUpdate(Context context, AppWidgetManager appWidgetManager, int widgetID) {
        final RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget4x4);
        // The three setters only change widgetView; nothing reaches the screen until
        // updateAppWidget below.
        setUpdateTV(widgetView, context, widgetID);
        setList(widgetView, context, widgetID);
        setListClick(widgetView, context, widgetID);
        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }

	static void setUpdateTV(RemoteViews widgetView, Context context, int widgetID) {
		
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
		// The theme map is looked up by the "themeId" preference, or "1" when it is unset. Its
		// "actionbar" entry must be a color string Color.parseColor accepts, and "widgettheme"
		// must name a drawable resource.
		HashMap<String, String> themesSettings= ThemesFromXml.themesById(context, sp.getString("themeId", "1"));
		
		widgetView.setInt(R.id.widget4x4Title, "setBackgroundColor", Color.parseColor(themesSettings.get("actionbar")));
		widgetView.setInt(R.id.widget4x4Layout, "setBackgroundResource", context.getResources().getIdentifier(themesSettings.get("widgettheme"), "drawable", context.getPackageName()));
		
		// Intent to MainActivity when the widget layout is clicked
        Intent clickIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent,0);
        widgetView.setOnClickPendingIntent(R.id.widget4x4Layout, pendingIntent);
        
        // Intent to classSettings when CreateButton is clicked
        Intent classSettings = new Intent(context, TaskSettings.class);
        classSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        classSettings.putExtra("owner", WD_PROVIDER);
        // Fixed values for the create button: widgetid 0 and _id -1, the same -1 that onReceive
        // treats as no task id.
        classSettings.putExtra("widgetid", 0);
        classSettings.putExtra("_id", -1);
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 1, classSettings,0);
        widgetView.setOnClickPendingIntent(R.id.widgetCreateButton, pendingIntent2);
	}

	/**
	 * Method set widget list via services. Services ReminderWidgetService4x4, factory ReminderWidgetFactory4x4
	 */
	static void setList(RemoteViews widgetView, Context context, int widgetID) {
        Intent svcIntent=new Intent(context, ReminderWidgetService4x4.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        widgetView.setRemoteAdapter(R.id.widget4x4List, svcIntent);
	}
	
	static void setListClick(RemoteViews widgetView, Context context, int widgetID) {
        Intent clickIntent=new Intent(context, ReminderWidget4x4.class);
        clickIntent.setAction(ACTION_ON_CLICK);
        // This template broadcasts back to this provider with ACTION_ON_CLICK. Each item's fill-in
        // intent from ReminderWidgetFactory4x4 adds the TASK_ID extra that onReceive reads.
        widgetView.setPendingIntentTemplate(R.id.widget4x4List, PendingIntent.getBroadcast(context, 0,
                clickIntent, 0));
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Other actions, such as the framework's update broadcasts, are handled only by
        // super.onReceive.
        if (intent.getAction().equalsIgnoreCase(ACTION_ON_CLICK)){
        	int taskid=intent.getIntExtra(TASK_ID, -1); 
			// -1 is the default when TASK_ID is absent, so such broadcasts open nothing.
			if (taskid!=-1){
        		Intent classSettings=new Intent(context, TaskSettings.class);
				DBHelper dbHelper= new DBHelper(context,MainActivity.DB_VERSION);
				Cursor curs=DBWork.getCursorById(dbHelper, taskid);
				// If the id has no row, TaskSettings still opens, with only the owner extra and
				// the flags set.
				if (curs!=null && curs.getCount()>0){curs.moveToFirst();
				DBWork.putCursorToIntent(curs, classSettings);}
				if (curs!=null) curs.close();
				dbHelper.close();
            // NEW_TASK is needed because the activity is started from a receiver's context, not
            // from an activity.
            classSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            classSettings.putExtra("owner", WD_PROVIDER);
            context.startActivity(classSettings);
        	}
        }
    }
}
