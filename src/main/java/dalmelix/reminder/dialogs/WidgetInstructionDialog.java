/*
 * Shows a title-less instruction panel from the widgetinstruction layout near the top of the
 * screen, and its read button closes it.
 */
package dalmelix.reminder.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import countdown.reminder.widget.R;

public class WidgetInstructionDialog extends DialogFragment implements OnClickListener{

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        getDialog().getWindow().setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
		
		
		View view = inflater.inflate(R.layout.widgetinstruction,null);
		view.findViewById(R.id.instructionRead).setOnClickListener(this);
		
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// Only the instructionRead view registers this listener, so any click that reaches here
		// closes the dialog.
		dismiss();
	}

}
