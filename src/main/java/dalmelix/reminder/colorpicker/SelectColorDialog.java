/*
 * Shows a color-picking dialog built from a color wheel, a value slider and a preview view. The
 * wheel's listener passes its HSV values to the slider, and the slider's listener turns them into
 * the selected color, updates the preview and pushes the values back to the wheel. setParams must
 * be called before the view is created to seed the starting color and an optional background. A
 * saved state replaces that starting color. OK sends the color to the hosting TaskSettings
 * activity, and Cancel just closes the dialog.
 */
package dalmelix.reminder.colorpicker;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import countdown.reminder.widget.R;
import countdown.reminder.widget.TaskSettings;

public class SelectColorDialog extends DialogFragment{

	private HSVColorWheel colorWheel;
	private HSVValueSlider valueSlider;
	private View selectedColorView;
	private Drawable backgroundDrawable;
	
	private int initialColor;
	private int selectedColor;
	
	private String KEY_SELECTED_COLOR = "selected_color"; 

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null && savedInstanceState.containsKey(KEY_SELECTED_COLOR))
		{
			selectedColor = savedInstanceState.getInt(KEY_SELECTED_COLOR);
			// initialColor is also reset so the rebuilt wheel and slider start at the restored
			// color instead of zero.
			initialColor = selectedColor;
		}
	}

	public void setParams(int initColor,Drawable mainBackgroundDrawable){
		selectedColor = initColor;
		initialColor = initColor;
		if(mainBackgroundDrawable!=null){
			// Builds a new drawable from the source's constant state rather than reusing the
			// source instance.
			backgroundDrawable = mainBackgroundDrawable.getConstantState().newDrawable();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is set, so this runs
		// before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.color_picker, null);
		colorWheel = v.findViewById(R.id.colorWheel);
		valueSlider = v.findViewById(R.id.valueSlider);
		selectedColorView = v.findViewById(R.id.selectedColorView);
		colorWheel.setListener(new OnColorSelectedListener() {
			
			@Override
			public void colorSelected(float[] hsv) {
				valueSlider.setColor(hsv,true);
			}
		});
		float[] hsv = new float[]{0, 0, 1};
		// colorToHSV overwrites all three entries, so initialColor 0 gives {0,0,0} and the
		// starting 1 is lost.
		Color.colorToHSV(initialColor, hsv);
		colorWheel.setColor(hsv);
		valueSlider.setColor(hsv,false);
		
		valueSlider.setListener(new OnColorSelectedListener() {

			@Override
			public void colorSelected(float[] hsv) {
				// HSVToColor uses full alpha, so the chosen color is always opaque.
				selectedColor = Color.HSVToColor(hsv);
				selectedColorView.setBackgroundColor(
						selectedColor);
				colorWheel.setColor(hsv);
			}
		});
		selectedColorView.setBackgroundColor(selectedColor);
		v.findViewById(R.id.colorpickercancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SelectColorDialog.this.dismiss();
			}
		});
		
		v.findViewById(R.id.colorpickerok).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((TaskSettings)getActivity()).changeTextColor(selectedColor);
				// Dismisses only after the activity has received the color.
				SelectColorDialog.this.dismiss();
			}
		});
		
		if(backgroundDrawable!=null){
			
			View mainLayout = v.findViewById(R.id.colorPickerLayout);
			mainLayout.setBackgroundDrawable(backgroundDrawable);
		}
		return v;
	}
	
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// onCreate reads this back when the dialog is recreated.
		outState.putInt(KEY_SELECTED_COLOR,selectedColor);
	}
	/**
	 * Both the wheel and the slider report through this interface with an HSV array.
	 */
	public static interface OnColorSelectedListener{
		public void colorSelected(float[] hsv);
	}
}
