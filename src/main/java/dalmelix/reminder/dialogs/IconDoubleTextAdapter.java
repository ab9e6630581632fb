/*
 * ArrayAdapter that fills three views per row from parallel lists: the base class puts the d1
 * entry into the first TextView, then getView sets the second TextView and the ImageView from the
 * same index.
 */
package dalmelix.reminder.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class IconDoubleTextAdapter extends ArrayAdapter<String> {

    private int tvResId, tvResId2, imageId;
    List<String> dataArray2;
    List<Integer> imageResources;

    public IconDoubleTextAdapter(Context ctx, int layout, int tv_id, int tv_id2, int image_id,
                                 List<String> d1, List<String> d2, List<Integer> imageResources) {
        super(ctx, layout, tv_id, d1);
        tvResId = tv_id;
        tvResId2 = tv_id2;
        imageId = image_id;
        dataArray2 = d2;
        this.imageResources = imageResources;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row count comes from d1, so d2 and imageResources must be at least as long. The base
        // call inflates or reuses the row.
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(tvResId2)).setText(dataArray2.get(position));
        ((ImageView) view.findViewById(imageId)).setImageResource(imageResources.get(position));
        return view;
    }
}
