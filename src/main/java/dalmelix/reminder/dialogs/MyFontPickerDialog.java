/*
 * Dialog that lists the font names held in the static sMyFontMap, draws each name in its own
 * Typeface, and reports the tapped name to the host activity. The host must be a TaskSettings that
 * implements FontPickerDialogListener: onAttach stores it as the listener and copies its
 * background for the list. onCreateView snapshots the map keys into mFontPaths, which both
 * FontAdapter and the click handler index. The text color set through setParams is kept across
 * recreation through the saved state.
 */
package dalmelix.reminder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import countdown.reminder.widget.R;
import countdown.reminder.widget.TaskSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Used for showing the Dialog Box having Font Choice
public class MyFontPickerDialog extends DialogFragment {

    /**
     * Keyed by display name; shared by every instance and also read through getTypeface.
     */
    public static HashMap<String, Typeface> sMyFontMap = new HashMap<String, Typeface>();

    // Putting fonts in a Map here, for getting it easy.
    static {
        sMyFontMap.put("Default", Typeface.DEFAULT);
        sMyFontMap.put("Default Bold", Typeface.DEFAULT_BOLD);
        sMyFontMap.put("Monospace", Typeface.MONOSPACE);
        sMyFontMap.put("Sans serif", Typeface.SANS_SERIF);
        sMyFontMap.put("Serif", Typeface.SERIF);
        sMyFontMap.put("Italic", Typeface.defaultFromStyle(Typeface.ITALIC));	
        sMyFontMap.put("Italic Bold", Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        
        // This list is not exhaustive. There can be more fonts added 
    }

    /**
     * Unknown or null names resolve to Typeface.DEFAULT instead of null.
     */
    public static Typeface getTypeface(String key) {
        Typeface t = sMyFontMap.get(key);
        return t != null ? t : Typeface.DEFAULT;
    }

    public interface FontPickerDialogListener {
        void onFontSelected(String fontPath, String fontName);
    }

    // Used for setting the listener from the receiver activity
    FontPickerDialogListener mListener;

    private int textColor;
	private String mSelectedFont;
	private Context mContext;
	public ArrayList<String> mFontPaths;
	
    private Drawable backgroundDrawable;

	@Override
    public void onAttach(Activity a) {
		super.onAttach(a);
        try {
            this.mListener = (FontPickerDialogListener) a;
            Drawable tmpDrawable = ((TaskSettings) a).getBackground();
            if (tmpDrawable != null) {
            	// newDrawable gives the list its own instance, built from the activity
            	// background's constant state, instead of sharing the activity's Drawable object.
            	backgroundDrawable = tmpDrawable.getConstantState().newDrawable();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString() + " must implement FontPickerDialogListener");
        }
    }
	
    /**
     * Only the text color is stored; the listener is always taken from the attached activity in
     * onAttach.
     */
    public void setParams(FontPickerDialogListener l, int textColor) {
    	//initialize params from parent activity
    	this.textColor = textColor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.font_picker_dialog, null);
        
    	mContext = getActivity();
    	mFontPaths = new ArrayList<String>();

        // Keys are copied in HashMap iteration order, so the list order need not match the order
        // of the static block.
        Set<Map.Entry<String, Typeface>> set = sMyFontMap.entrySet();
        Iterator<Map.Entry<String, Typeface>> i = set.iterator();
        
        while (i.hasNext()) {
             Map.Entry<String, Typeface> me = i.next();
             mFontPaths.add(me.getKey());
        }
    	
    	FontAdapter fa = new FontAdapter(mContext);
    	final ListView llv = view.findViewById(R.id.fontChoice);    	
    	llv.setAdapter(fa);
    	llv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    private String mSelectedFontName;

			@Override
    	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	    	// Both listener arguments receive the same map key, and the chosen name stays
    	    	// available through getSelectedFont.
    	    	mSelectedFont = mFontPaths.get(position);
    	    	mSelectedFontName = mFontPaths.get(position);
    	    	mListener.onFontSelected(mSelectedFont, mSelectedFontName);
    	    	dismiss();
    	    }
    	});
    	
    	if (backgroundDrawable != null) {
    		llv.setBackgroundDrawable(backgroundDrawable);
    	}
    	
    	return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored here because onCreateDialog runs before onCreateView, so the adapter sees
            // the saved color.
            textColor = savedInstanceState.getInt("textColor", textColor);
        }

        return super.onCreateDialog(savedInstanceState);
    }

    public String getSelectedFont() {
        return mSelectedFont;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("textColor", textColor);
        super.onSaveInstanceState(outState);
    }
    
	private class FontAdapter extends BaseAdapter {

		private Context mContext;

		public FontAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mFontPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return mFontPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convert, ViewGroup parent) {
			// Every row is a bare TextView, so a recycled row is reused directly and a new one is
			// created only when none is given.
			TextView tv = (TextView) convert;

			if (tv == null) {
				tv = new TextView(mContext);
			}

			// A name missing from the map leaves the view's current typeface unchanged.
			Typeface tf = MyFontPickerDialog.sMyFontMap.get(mFontPaths.get(position));

			if (tf != null) {
				tv.setTypeface(tf );
			}

			tv.setGravity(Gravity.CENTER);
			tv.setText(mFontPaths.get(position));
			
			tv.setTextColor(textColor);
			
			return tv;
		}
	}
}
