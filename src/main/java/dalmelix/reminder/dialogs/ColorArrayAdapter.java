/*
 * An ArrayAdapter of strings whose getView lets the base class build or reuse each row, then sets
 * the text color of the TextView found by the item resource id in that row.
 */
package dalmelix.reminder.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ColorArrayAdapter extends ArrayAdapter<String> {

    private int tvResId;
    /**
     * Stays 0 unless the five-argument constructor supplies a color; getView applies it either
     * way.
     */
    private int textColor;

    public ColorArrayAdapter(Context context, int mainResId, int itemResId, List<String> data) {
        super(context, mainResId, itemResId, data);
        tvResId = itemResId;
    }

    public ColorArrayAdapter(Context context, int mainResId, int itemResId, List<String> data, int textColor) {
        this(context, mainResId, itemResId, data);
        this.textColor = textColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = view.findViewById(tvResId);
        tv.setTextColor(textColor);
        return view;
    }

}
