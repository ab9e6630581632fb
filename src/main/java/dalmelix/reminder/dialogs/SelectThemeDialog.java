/*
 * Lets the user preview and pick a theme. Themes loaded by ThemesFromXml fill a horizontal list,
 * and tapping an item only repaints the preview area and remembers that theme's id. Ok writes the
 * id under "themeId" in the default SharedPreferences and asks the host MainActivity to refresh;
 * Cancel closes without saving. The preview starts from the stored id, or "1" when none is stored.
 */
package dalmelix.reminder.dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import countdown.reminder.widget.MainActivity;
import countdown.reminder.widget.R;
import countdown.reminder.widget.ThemesFromXml;

import dalmelix.reminder.ui.HorizontalListView;

import java.util.ArrayList;

public class SelectThemeDialog extends DialogFragment implements AdapterView.OnItemClickListener, OnClickListener {
	float yPos;
	ArrayList<Drawable> themesList;
	private static int BACKGROUND_COUNT = 4;
	private ThemesFromXml themes;
	private SharedPreferences sPref;
	private View mThemeRL;
	private String currentThemeId;
	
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
		
		
		View view = inflater.inflate(R.layout.selectthemedialog,null);
	
		// themes, themesList and sPref are set only here, and both click handlers read them, so
		// the view must be built before any click arrives.
		themes = new ThemesFromXml(view.getContext());
		themesList = themes.getThemesParams();
		ImageDrawableAdapter adapter = new ImageDrawableAdapter(view.getContext(), R.layout.selectthemeitem, R.id.gvImage, themesList);
		
		
		HorizontalListView hsv = view.findViewById(R.id.hsvMain);
		
		
		hsv.setAdapter(adapter);
		hsv.setOnItemClickListener(this);
		view.findViewById(R.id.themeCancel).setOnClickListener(this);
		view.findViewById(R.id.themeOk).setOnClickListener(this);

		
		 sPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		currentThemeId = sPref.getString("themeId", "1");
		
		// A new drawable from the constant state gives the preview its own instance, separate from
		// the one held by themes.
		Drawable currentDawable = themes.getDrawableById(currentThemeId).getConstantState().newDrawable();
		mThemeRL = view.findViewById(R.id.themeRL);
		mThemeRL.setBackgroundDrawable(currentDawable);
		
		
		return view;
    
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The same position indexes themesList and getIdByPosition, so both must list the themes
		// in the same order.
		mThemeRL.setBackgroundDrawable(themesList.get(position).getConstantState().newDrawable());
		currentThemeId = themes.getIdByPosition(position);
	}
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// Cancel drops currentThemeId, so the stored preference keeps its previous value.
			case R.id.themeCancel:{
				dismiss();
			}break;
			case R.id.themeOk:{
				// store the selected theme and refresh the main screen
				Editor ed = sPref.edit();
				ed.putString("themeId", currentThemeId);
				// commit writes synchronously, so the new id is already stored when
				// updateThemeView is called on the next line.
				ed.commit();
				((MainActivity)getActivity()).updateThemeView();
				dismiss();
			}
			
		}
		
	}

}
