/*
 * Shows a title-less grid dialog near the top of the screen, at a vertical offset given by the
 * caller. The grid offers an "auto" entry followed by every integer font size from min to max
 * inclusive. setParams must run before the view is built, because onCreateView reads min, max and
 * yPos to place the window and fill the list. A tap reports the chosen size to the host activity,
 * which onAttach stored as the listener, and then closes the dialog. min and max are saved in the
 * state bundle and restored in onCreateDialog, which runs before onCreateView.
 */
package dalmelix.reminder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import countdown.reminder.widget.R;
import countdown.reminder.widget.TaskSettings;

import java.util.ArrayList;

public class SelectFontSizeDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	OnFontSizeChangedListener listener;
	private int min;
	private int max;
	private int yPos;
	Drawable backgroundDrawable;
	ArrayList<String> data;

	public interface OnFontSizeChangedListener {
		void onFontSizeChanged(int fontSize);
	}
	
	@Override public void onAttach(Activity activity){
		super.onAttach(activity);
		// The host activity must implement OnFontSizeChangedListener and also be a TaskSettings;
		// otherwise these casts throw ClassCastException.
		listener = (OnFontSizeChangedListener)activity;
		
		Drawable d = ((TaskSettings)activity).getBackground();
		// newDrawable from the constant state gives the grid its own instance, so the grid's
		// bounds and state stay separate from the activity's background drawable.
		if(d != null)
		backgroundDrawable = d.getConstantState().newDrawable();
	}
	
	public void setParams(int min,int max,int yPos , OnFontSizeChangedListener l){
		this.min = min;
		this.max = max;
		this.yPos = yPos;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	        // requestFeature is only allowed before the window gets content, and a DialogFragment
	        // sets its content after onCreateView returns, so it works here.
	        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        getDialog().getWindow().setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);

	        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
	        // With TOP gravity, y is a pixel offset down from the top edge of the screen.
	        params.y=yPos; 
	        getDialog().getWindow().setAttributes(params);
		
		View view = inflater.inflate(R.layout.default_grid,null);
	
		// Position 0 always holds the "auto" label, and position k holds min + k - 1; for example,
		// min=10 and max=12 give ["auto","10","11","12"].
		data = new ArrayList<String>();
		
		data.add(getString(R.string.auto));
		for(int i = min; i <= max; i++){
			data.add(Integer.toString(i));
		}
		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext()
				, R.layout.select_font_size_item, R.id.gvText, data);
		
		GridView gvMain = view.findViewById(R.id.gvMain);
		gvMain.setNumColumns(GridView.AUTO_FIT);
		gvMain.setAdapter(adapter);
		gvMain.setOnItemClickListener(this);
		if(backgroundDrawable != null)
			gvMain.setBackgroundDrawable(backgroundDrawable );
		
		return view;
    
	}
	
	
	/**
	 * Matches the label rather than the position, so "auto" maps to 0 and any other entry is
	 * parsed back to its number, e.g. "11" gives 11.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// "auto" entry maps to font size 0
		if(data.get(position).equals(getString(R.string.auto)))
			listener.onFontSizeChanged(0);
		else
			listener.onFontSizeChanged(Integer.parseInt(data.get(position)));

		dismiss();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        outState.putInt("min", min);
        outState.putInt("max", max);

        super.onSaveInstanceState(outState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
	    // Only on recreation; otherwise min and max keep their setParams values, and each getInt
	    // default keeps the current field if the key is absent.
	    if(savedInstanceState != null){
	    	min = savedInstanceState.getInt("min", min);
	    	max = savedInstanceState.getInt("max", max);
	    }
		return super.onCreateDialog(savedInstanceState);
	}

}
