/*
 * Shows the delay_array strings in a grid inside a dialog whose width fits the widest string and
 * whose top sits yPos pixels down; a click at position p calls AlarmActivity.addDelayNotify with
 * (p + 1) * 5, so the third item gives 15. A click does not close the dialog; dismissDialog does
 * that.
 */
package dalmelix.reminder.dialogs;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import countdown.reminder.widget.AlarmActivity;
import countdown.reminder.widget.MyStrings;
import countdown.reminder.widget.R;

import java.util.ArrayList;
import java.util.Arrays;

public class EditDelayDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    ArrayList<String> data;

    private int yPos;

    Drawable backgroundDrawable;

    /**
     * Call before showing; the drawable is rebuilt from its constant state so the grid gets its
     * own instance rather than the caller's.
     */
    public void setParams(int yPos, Drawable backgroundDrawable) {
        this.yPos = yPos;
        if (backgroundDrawable != null) {
            this.backgroundDrawable = backgroundDrawable.getConstantState().newDrawable();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        data = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.delay_array)));

        final float textSize = 20;

        // 20sp in pixels, for example 40 at a scaled density of 2.0.
        final int textSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
        int maxWidth = MyStrings.getWidthOfMaxString(data.toArray(new String[data.size()]), textSizePx);  //  then find the longest string in the array

        // Half the text size is added as margin, for example 40 / 2 + 300 gives 320 pixels.
        int width = textSizePx / 2 + maxWidth; // and calculate the width

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        WindowManager.LayoutParams params =
                getDialog().getWindow().getAttributes();
        // With TOP gravity this is the offset from the top edge.
        params.y = yPos;
        getDialog().getWindow().setAttributes(params);


        View res = inflater.inflate(R.layout.default_grid, null);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(res.getContext(),
                R.layout.select_action_item, R.id.gvText, data);
        GridView gv = res.findViewById(R.id.gvMain);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);

        if (backgroundDrawable != null) {
            //noinspection deprecation
            gv.setBackgroundDrawable(backgroundDrawable);
        }

        return res;
    }

    /**
     * Only reports the delay; the dialog stays open until dismissDialog is called.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ((AlarmActivity) getActivity()).addDelayNotify((position + 1) * 5);
    }

    /** Закрываем диалог
     *
     */
    public void dismissDialog() {
        dismiss();
    }
}
