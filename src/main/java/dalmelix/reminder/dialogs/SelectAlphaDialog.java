/*
 * Dialog with a 0–255 SeekBar for picking an alpha value. It is pinned to the top of the screen at
 * the offset given by setParams and stretched to full width. The bar starts at startAlpha and is
 * read only when OK is tapped, which passes its progress to the hosting TaskSettings through
 * changeAlpha; both OK and Cancel dismiss.
 */
package dalmelix.reminder.dialogs;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.SeekBar;

import countdown.reminder.widget.R;
import countdown.reminder.widget.TaskSettings;

public class SelectAlphaDialog extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    float yPos;
    /**
     * 255, fully opaque, is used when setParams is not called.
     */
    private int startAlpha = 255;
    private SeekBar alphaPicker;
    private Drawable backgroundDrawable;

    public void setParams(float yPos, int startAlpha, Drawable backgroundDrawable) {
        this.yPos = yPos;
        this.startAlpha = startAlpha;
        if (backgroundDrawable != null) {
        	// A separate Drawable from the same constant state, so the dialog layout holds its own
        	// instance.
        	this.backgroundDrawable = backgroundDrawable.getConstantState().newDrawable();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER);
        LayoutParams params = getDialog().getWindow().getAttributes();
        // Vertical offset in pixels from the top of the screen, because the gravity includes TOP.
        params.y = (int) yPos;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);

        View view = inflater.inflate(R.layout.selectalphadialog, null);

        alphaPicker = view.findViewById(R.id.alphaPicker);
        alphaPicker.setMax(255);
        alphaPicker.setProgress(startAlpha);
        alphaPicker.setOnSeekBarChangeListener(this);
        alphaPicker.setThumb(getResources().getDrawable(R.drawable.seekbarthumbcustom));
        alphaPicker.setProgressDrawable(getResources().getDrawable(R.drawable.seekbarprogresscustom));
        
        if (backgroundDrawable != null) {
        	view.findViewById(R.id.alphaPickerLayout).setBackgroundDrawable(backgroundDrawable);
        }

        view.findViewById(R.id.alphaPickerCancel).setOnClickListener(this);
        view.findViewById(R.id.alphaPickerOk).setOnClickListener(this);

        return view;
    }
    
    @Override
    public void onResume() {
       super.onResume();
       if(getDialog() == null)
          return;
       
       // Re-applied on every resume so the window keeps full width and wraps its content height.
       // getDialog is null when the fragment is not shown as a dialog.
       getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.alphaPickerOk) {
            ((TaskSettings) getActivity()).changeAlpha(alphaPicker.getProgress());
        }
        dismiss();
    }

	/**
	 * Live changes are ignored; the value is read from the bar only in onClick.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
