package countdown.reminder.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;

import dalmelix.reminder.dialogs.ImageArrayAdapter;

/**
 * One cell per row of the "unlock" table, showing the asset icon named by its "link" column. A
 * LOCKED row is drawn faded and gray, so the user sees which icons still need a key. Cells are
 * columWidth pixels high, square in a grid of columns that wide.
 */
public class MyImageCursorAdapter extends ResourceCursorAdapter {

    private static final int LOCKED_ALPHA = 80;

    private int mImageViewId;
    private int mColumWidth;
    private ColorMatrixColorFilter mGrayFilter;

    public MyImageCursorAdapter(Context context, int layout, int imageViewId, Cursor c, int columWidth) {
        super(context, layout, c, 0);
        mImageViewId = imageViewId;
        mColumWidth = columWidth;
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0);
        mGrayFilter = new ColorMatrixColorFilter(gray);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView img = view.findViewById(mImageViewId);
        String link = cursor.getString(cursor.getColumnIndex("link"));
        img.setImageDrawable(ImageArrayAdapter.getDrawableByStringResource(link, context));
        // Both are set either way, because a recycled cell may come from the other kind of row.
        if (cursor.getInt(cursor.getColumnIndex("status")) == DBWork.LOCKED) {
            img.setImageAlpha(LOCKED_ALPHA);
            img.setColorFilter(mGrayFilter);
        } else {
            img.setImageAlpha(255);
            img.clearColorFilter();
        }
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, mColumWidth));
    }
}
