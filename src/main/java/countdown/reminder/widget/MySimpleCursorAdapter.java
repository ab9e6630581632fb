/*
 * Binds each cursor row to a CanvasDrawView in an inflated layout and passes the row to it as a
 * map for drawing. After setWidget has chosen a nonzero widget id, the row whose "widgetid" column
 * matches that id has its view margins cleared. Other rows get back the margins saved from the
 * first matched row.
 */
package countdown.reminder.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SimpleCursorAdapter;

public class MySimpleCursorAdapter extends SimpleCursorAdapter {

	private LayoutInflater mLayoutInflater;
	private int layoutId;
	private Context context;
	/**
	 * setWidget turns this on only for a nonzero id; while it is false, bindView leaves margins
	 * untouched.
	 */
	private boolean isWidget=false;
	private int widgetId; 
	/**
	 * Captured once, from the first matched row's layout params, so later rows can be restored. It
	 * stays null until such a row is bound, and until then non-matching rows keep their layout
	 * margins.
	 */
	Rect defaultMargins=null;

	@SuppressWarnings("deprecation")
	public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		mLayoutInflater=LayoutInflater.from(context);
		this.layoutId=layout;
		this.context=context;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating with attachToRoot false lets the list attach the row itself while still
		// applying the parent's layout params.
		return mLayoutInflater.inflate(layoutId, parent, false);
	}

	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		CanvasDrawView drawView=view.findViewById(R.id.canvasDrawView);
		drawView.setCursor(DBWork.putCursorToHashMap(cursor));
		//Draw only for one widget
		if (isWidget){
			int index=cursor.getColumnIndex("widgetid");

			if (widgetId==cursor.getInt(index)){
				FrameLayout.LayoutParams lp= (FrameLayout.LayoutParams)drawView.getLayoutParams();
				if (defaultMargins==null){defaultMargins= new Rect(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);}
				lp.setMargins(0, 0, 0, 0);
				drawView.setLayoutParams(lp);
			} else{
				if (defaultMargins!=null){
					FrameLayout.LayoutParams lp= (FrameLayout.LayoutParams)drawView.getLayoutParams();
					lp.setMargins(defaultMargins.left, defaultMargins.top, defaultMargins.right, defaultMargins.bottom);
					drawView.setLayoutParams(lp);
				}
			}
		}
		drawView.invalidate();
	}

	public void setWidget(int widgetID) {
		this.widgetId=widgetID;isWidget=widgetID!=0;
	}
}
