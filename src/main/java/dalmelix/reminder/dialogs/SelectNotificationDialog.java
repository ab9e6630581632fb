/*
 * Shows a title-less dialog near the top of the screen with a single row of four notification
 * icons. Tapping an icon passes the matching DBWork notification constant to the host TaskSettings
 * through changeNotification, then closes the dialog. setParams supplies the vertical offset
 * before the view is built. Column width and spacing are computed in density-independent pixels. A
 * layout listener then sets the grid's width to the total of all columns and gaps.
 */
package dalmelix.reminder.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import countdown.reminder.widget.DBWork;
import countdown.reminder.widget.R;
import countdown.reminder.widget.TaskSettings;

public class SelectNotificationDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * The order here must match onItemClick, which maps positions 0 to 3 to push, sound, mic and
	 * none; reordering the icons means changing that switch as well.
	 */
	final int[] data = {R.drawable.ic_email_white_48dp
		,R.drawable.ic_notifications_none_white_48dp
		,R.drawable.ic_mic_white_48dp
		,R.drawable.ic_highlight_remove_white_48dp};
	float yPos;
	Drawable backgroundDrawable;
	
	@Override public void onAttach(Activity activity){
		super.onAttach(activity);
		// The host must be a TaskSettings; a fresh drawable from the constant state gives the grid
		// its own instance of the activity's background.
		Drawable d = ((TaskSettings)activity).getBackground();
		if(d != null)
		backgroundDrawable = d.getConstantState().newDrawable();
	}
	
	public void setParams(float yPos){
		this.yPos = yPos;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        getDialog().getWindow().setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);

	        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
	        params.y=(int)yPos; 
	        getDialog().getWindow().setAttributes(params);
		
		
		View view = inflater.inflate(R.layout.default_grid,null);
	
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		// Converts 40 dp to pixels for this screen; at density 2.0 this is 80 px, and the 4 dp
		// spacing below becomes 8 px.
		final int columWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                , 40, metrics);
		
		final int columSpasing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                , 4, metrics);
		
		ImageIntAdapter adapter = new ImageIntAdapter(view.getContext(), R.layout.selecticonitem, R.id.gvImage, data,columWidth);
		
		final GridView gvMain = view.findViewById(R.id.gvMain);
		gvMain.setNumColumns(GridView.AUTO_FIT);
		gvMain.setColumnWidth(columWidth);

		gvMain.setAdapter(adapter);
		
		gvMain.setOnItemClickListener(this);
		if(backgroundDrawable != null)
			gvMain.setBackgroundDrawable(backgroundDrawable );
		
		// shrink the grid to exactly fit all icons in one row
		gvMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				ViewGroup.LayoutParams params= gvMain.getLayoutParams();
				// Allows one gap before, between and after the columns; with four icons at density
				// 2.0 this is 80*4 + 8*5 = 360 px.
				int width = (columWidth*data.length)+(columSpasing*(data.length+1));
				// Only on a change: setLayoutParams lays out again, which calls this again.
				if (params.width != width) {
					params.width = width;
					gvMain.setLayoutParams(params);
				}
				
			}
			
		});
		return view;
    
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		int newNotification;
		switch(position){
			case 0: newNotification = DBWork.NOTIFICATION_PUSH;  break;
			case 1: newNotification = DBWork.NOTIFICATION_SOUND; break;
			case 2: newNotification = DBWork.NOTIFICATION_MIC; break;
			case 3: newNotification = DBWork.NOTIFICATION_NO; break;
			// Any position outside 0 to 3 falls back to no notification.
			default: newNotification = DBWork.NOTIFICATION_NO;
		}
		
		((TaskSettings)getActivity()).changeNotification(newNotification);
		dismiss();
		
	}

}
