/*
 * Keeps single-reminder widgets up to date. On update, myUpdate redraws each widget id: it loads
 * that widget's row, draws it into a CanvasDrawView bitmap of fixed dp size, and sets the bitmap
 * as the widget image. A tap on the image opens MainActivity for configuration. Deleting widgets
 * archives their rows in the database.
 */
package countdown.reminder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.Map;

public class Reminderwidget4x1 extends AppWidgetProvider {
	
	public static final int WIDGET_WIDTH=280;
	public static final int WIDGET_HEIGHT=70;
	public static String MY_WIDGET_UPDATE="MY_OWN_WIDGET_UPDATE";
	private final static int WDProvider=41;
	
	/**
	 * Refilled on each onUpdate. myUpdate is static and takes the metrics as a parameter, so other
	 * callers can pass their own.
	 */
	DisplayMetrics metrics;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		metrics = context.getResources().getDisplayMetrics();
		PreferenceManager.getDefaultSharedPreferences(context);
		
		for (int i = 0; i < appWidgetIds.length; i++) {
			myUpdate(context, metrics, appWidgetIds[i]);
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
	      DBHelper dbHelper=new DBHelper(context, MainActivity.DB_VERSION);

	    // One archive call per removed widget id, all through a single DBHelper that is closed
	    // afterwards.
	    for (int widgetID : appWidgetIds)   DBWork.archiveWidget(dbHelper, widgetID);

	      dbHelper.close();
	}
	
	public static void myUpdate(Context context, DisplayMetrics metrics, int widgetID){
		// Example: at density 2.0, 280x70 dp becomes 560x140 pixels.
		int widthInPix= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Reminderwidget4x1.WIDGET_WIDTH, metrics);
		int heightInPix= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Reminderwidget4x1.WIDGET_HEIGHT, metrics);

		DBHelper dbHelper=new DBHelper(context, MainActivity.DB_VERSION);
		
		CanvasDrawView drawView=new CanvasDrawView(context);
		drawView.setBorders(widthInPix, heightInPix);
		
		Map<String, Object> rowmap=DBWork.getMapByWidgetId(dbHelper, widgetID);

		// When this widget has no row, the bitmap is still taken from the view with no data set.
		if (rowmap!=null) drawView.setCursor(rowmap);//draw data to image
		
		dbHelper.close();
        //Draw to image
		
	      RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget4x1);
	      widgetView.setBitmap(R.id.widget_textview, "setImageBitmap", drawView.getBitmap());
	      
	      //Set opening intent to mainactivity
		    Intent activityIntent = new Intent(context, MainActivity.class);
		    activityIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		    activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		    // Using widgetID as the request code keeps each widget's PendingIntent separate. The
		    // intents differ only in extras, which PendingIntent matching ignores.
		    widgetView.setOnClickPendingIntent(R.id.widget_textview, PendingIntent.getActivity(context, widgetID,activityIntent, 0));
	      
	      AppWidgetManager.getInstance(context).updateAppWidget(widgetID, widgetView);
	}
}
