/*
 * Dialog that shows a grid of background previews and passes the tapped name to the hosting
 * TaskSettings through changeBackground. onAttach fixes the cell size at 40dp in pixels and copies
 * the activity background for the grid. onCreateView positions the window at the given top offset,
 * builds the names b1.xml to b28.xml, and hands them to ImageArrayAdapter, which loads each one as
 * an XML drawable resource.
 */
package dalmelix.reminder.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import countdown.reminder.widget.R;
import countdown.reminder.widget.TaskSettings;

public class SelectBackgroundDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	
    String[] data;
    private static int BACKGROUND_COUNT = 28;
    float yPos;
    private Drawable backgroundDrawable;
    private int columWidth; 

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        float dp = 40f;
        Resources r = a.getResources();
        // Converts 40dp to pixels for this display, e.g. 80 at a density of 2.0. The same value is
        // used as the column width and as the row height, so cells are square.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        columWidth = (int) px;
        Drawable tmpDrawable = ((TaskSettings) a).getBackground();
        if (tmpDrawable != null) {
        	backgroundDrawable = tmpDrawable.getConstantState().newDrawable();
        }
    }
    
    public void setParams(float yPos) {
        this.yPos = yPos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER);
        LayoutParams params = getDialog().getWindow().getAttributes();
        
        params.y = (int) yPos;
        getDialog().getWindow().setAttributes(params);

        View view = inflater.inflate(R.layout.default_grid, null);

        // data is indexed by grid position, which lets onItemClick map a tapped position back to
        // its name.
        data = new String[BACKGROUND_COUNT];
        
        for (int i = 1; i <= BACKGROUND_COUNT; i++) {
            data[i - 1] = "b" + i + ".xml";
        }

        ArrayAdapter<String> adapter =
                new ImageArrayAdapter<String>(view.getContext(), R.layout.selecticonitem, R.id.gvImage, data, columWidth);

        GridView gv = view.findViewById(R.id.gvMain);

        // AUTO_FIT with a fixed column width fits as many 40dp columns as the window width allows.
        gv.setNumColumns(GridView.AUTO_FIT);
        gv.setColumnWidth(columWidth);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);
        
        if (backgroundDrawable != null) {
        	gv.setBackgroundDrawable(backgroundDrawable);
        }        

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((TaskSettings) getActivity()).changeBackground(data[position]);
        dismiss();
    }
}
