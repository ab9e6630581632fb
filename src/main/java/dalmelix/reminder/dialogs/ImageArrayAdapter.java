/*
 * Adapter that displays images named by strings. Each item's toString is resolved to a Drawable by
 * getDrawableByStringResource and placed into an ImageView of an inflated or recycled row. A name
 * containing ".xml" is read as an XML drawable resource of the app package; any other name is read
 * as a file in the assets folder. An optional fixed row height is applied to every row.
 */
package dalmelix.reminder.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class ImageArrayAdapter <T> extends ArrayAdapter<T> {
	private LayoutInflater mInflater;
    /**
     * 0 means the row root itself is the ImageView; any other value is the id of an ImageView
     * inside the row.
     */
    private int mFieldId = 0;
    int mResource;
    /**
     * Row height in pixels; 0 keeps the height from the inflated layout.
     */
    int mColumHeight;
    
	public ImageArrayAdapter(Context context, int resource, int textViewResourceId,
			T[] objects, int columHeight) {
		super(context, resource, textViewResourceId, objects);
		mResource = resource;
		mFieldId = textViewResourceId;
		mInflater = LayoutInflater.from(context);
		mColumHeight = columHeight;
	}

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        
        if (convertView == null) {
            view = mInflater.inflate(mResource, parent, false);
        } else {
            view = convertView;
        }
        
        
        try {
            if (mFieldId == 0) {
                //  If no custom field is assigned, assume the whole resource is an ImageView
                ImageView img = (ImageView)view;                
                Drawable drawable = getDrawableByStringResource(getItem(position).toString(), getContext());
                if (drawable != null) {
                	img.setImageDrawable(drawable);
                }                
            } else {
                //  Otherwise, find the ImageView field within the layout
                ImageView img = view.findViewById(mFieldId);                
                Drawable drawable = getDrawableByStringResource(getItem(position).toString(), getContext());
                if (drawable != null) {                	
                	img.setImageDrawable(drawable);
                }               
            }
            // Only a non-zero height is forced, and the width stays MATCH_PARENT.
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
	
    /**
     * Returns null when loading fails; IOException and XmlPullParserException are printed, not
     * propagated.
     */
    public static Drawable getDrawableByStringResource(String imageLocation, Context mcontext) {
        Drawable dr = null;
        if (imageLocation.contains(".xml")) {
	        try {
	        	//xml
	        	Resources res = mcontext.getResources();
				// Drops the last four characters and looks up the rest as an xml-type resource, so
				// "b5.xml" becomes the resource named b5.
				XmlResourceParser xpp = res.getXml(res.getIdentifier(imageLocation.substring(0, imageLocation.length() - 4), "xml", mcontext.getPackageName()));
				dr = Drawable.createFromXml(res, xpp);
				xpp.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}	       
        } else {
        	try {
		        // Any other name is taken as a path relative to the assets folder.
		        InputStream is = mcontext.getAssets().open(imageLocation);
			    dr = Drawable.createFromStream(is, null);
			    is.close();
        	} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return dr;
	}
}
