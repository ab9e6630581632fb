/*
 * BaseAdapter over an int array of drawable resource ids, one row per element. getView inflates or
 * reuses the row layout. It sets the id on the root ImageView or on the ImageView with the given
 * field id, and it can force a fixed row height.
 */
package dalmelix.reminder.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ImageIntAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
    private int mFieldId = 0;
    int mResource;
    private int mColumHeight;
    
    /**
     * Drawable resource ids. getCount and getItem index into this array, and getItemId returns the
     * position itself.
     */
    int[] mImageId;
    
	public ImageIntAdapter(Context context, int resource, int textViewResourceId,
			int[] imageId, int columHeight) {
		mResource = resource;
		mFieldId = textViewResourceId;
		mInflater = LayoutInflater.from(context);
		mImageId = imageId;
		mColumHeight = columHeight;
	}

    @Override
	public int getCount() {
		return mImageId.length;
	}

	@Override
	public Integer getItem(int position) {
		return mImageId[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        
        if (convertView == null) {
            view = mInflater.inflate(mResource, parent, false);
        } else {
            view = convertView;
        }
        try {
           // 0 means the root view is the ImageView; otherwise mFieldId names the ImageView inside
           // the row.
           if (mFieldId == 0) {
                //  If no custom field is assigned, assume the whole resource is an ImageView
               ImageView img = (ImageView)view;                
               img.setImageResource(getItem(position));
                
            } else {
                //  Otherwise, find the ImageView field within the layout
                ImageView img = view.findViewById(mFieldId);                
                img.setImageResource(getItem(position));               
            }
           
           // A non-zero height in pixels replaces the layout's height while keeping full width.
           if (mColumHeight != 0) {
            	view.setLayoutParams(new AbsListView.LayoutParams(
            		    AbsListView.LayoutParams.MATCH_PARENT, mColumHeight));
           }
           
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }
        
        return view;
    }
}
