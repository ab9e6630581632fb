/*
 * Recycles convertView or inflates the row layout, finds the ImageView by id and gives it a new
 * drawable built from the item's constant state. The copy shares the item's image data but keeps
 * its own bounds and state.
 */
package dalmelix.reminder.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows each drawable in the row's ImageView. Each row gets its own copy, since one drawable can
 * serve only one view.
 */
public class ImageDrawableAdapter extends ArrayAdapter<Drawable> {
    private LayoutInflater mInflater;
    private int mFieldId;
    private int mResource;

    public ImageDrawableAdapter(Context context, int resource, int imageViewResourceId,
            ArrayList<Drawable> objects) {
        super(context, resource, imageViewResourceId, objects);
        mResource = resource;
        mFieldId = imageViewResourceId;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its layout; only the image is replaced.
        View view = convertView != null ? convertView : mInflater.inflate(mResource, parent, false);
        ImageView img = view.findViewById(mFieldId);
        img.setImageDrawable(getItem(position).getConstantState().newDrawable());
        return view;
    }
}
