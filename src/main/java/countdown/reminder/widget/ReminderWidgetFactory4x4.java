/*
 * Supplies the rows of the 4x4 widget list. onDataSetChanged reloads the active reminders with
 * widgetid 0 from the database into a list of maps. getViewAt then draws the row at a position
 * into one shared CanvasDrawView, sized in onCreate. It returns that bitmap in a RemoteViews, with
 * a fill-in intent carrying the row's _id.
 */
package countdown.reminder.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ReminderWidgetFactory4x4 implements RemoteViewsService.RemoteViewsFactory {

	Context context;
	int widgetID;
	private ArrayList<HashMap<String, Object>> dataMapList;
	SimpleDateFormat sdf;
	/**
	 * One view is reused for every row; each setCursor call replaces the previous row before the
	 * bitmap is taken.
	 */
	CanvasDrawView drawView;
	
	ReminderWidgetFactory4x4(Context context, Intent intent) {
		this.context=context;
		sdf= new SimpleDateFormat("HH:mm:ss");
		widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	public void onCreate() {
		drawView=new CanvasDrawView(context);
		
        
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		int width= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ReminderWidget4x4.WIDGET_ITEM_WIDTH, dm);
		int height= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ReminderWidget4x4.WIDGET_ITEM_HEIGHT, dm);
		drawView.setBorders(width, height);
	}

	public void onDestroy() {
		if (dataMapList!=null) {dataMapList.clear(); dataMapList=null;}
	}

	public int getCount() {
		// Zero until onDataSetChanged has loaded data, and zero again after onDestroy.
		return (dataMapList!=null) ? dataMapList.size() : 0;
	}

	public RemoteViews getViewAt(int position) {
		// Create new RemoteViews
		RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.widget4x4item);
		// put value in the list
		if (dataMapList!=null && dataMapList.size()>position){// data available

				HashMap<String, Object> rowMap=dataMapList.get(position);
				//draw data to image
				drawView.setCursor(rowMap);

				rView.setBitmap(R.id.widgetItemImage, "setImageBitmap", drawView.getBitmap());
				        
				Intent clickIntent=new Intent();
				// This extra merges into the template set by ReminderWidget4x4.setListClick, so a
				// tap broadcasts this _id. The cast needs "_id" to be stored as an Integer.
				clickIntent.putExtra(ReminderWidget4x4.TASK_ID, (Integer)rowMap.get("_id"));
				rView.setOnClickFillInIntent(R.id.widgetItemImage, clickIntent);
		}
		return rView;
	}

	public RemoteViews getLoadingView() {
		return null;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public long getItemId(int position) {
		// Ids are list positions, so after a reload the same id can point at a different reminder.
		return position;
	}

	public boolean hasStableIds() {
		return true;
	}

	public void onDataSetChanged() {
		// Connect to DB, get DataList
		DBHelper dbHelper=new DBHelper(context, MainActivity.DB_VERSION);
		// getAllWidgets receives these column values as the filter for the rows shown.
		ContentValues cv=new ContentValues();
		cv.put("status", DBWork.STATUS_ACTIVE);
		cv.put("widgetid", 0);
		dataMapList=DBWork.putCursorToHashMapList(DBWork.getAllWidgets(dbHelper, cv));
		dbHelper.close();
	}
}
