package dalmelix.reminder.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays out one child per adapter item from left to right, each as tall as the list. A drag
 * scrolls the row (the view's own scrollX); a tap on an item reports it as an item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private int mContentWidth;
    private float mDownX, mLastX;
    private boolean mDragging;
    private final int mTouchSlop;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
        scrollTo(0, 0);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        removeAllViewsInLayout();
        mContentWidth = 0;
        if (mAdapter == null) return;
        int height = bottom - top;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            ViewGroup.LayoutParams lp = paramsOf(child);
            addViewInLayout(child, -1, lp, true);
            child.measure(specFor(lp.width), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // An item with no width of its own (an ImageView showing a gradient without a size
            // measures 1 px) gets a square cell.
            int width = child.getMeasuredWidth() > 1 ? child.getMeasuredWidth() : height;
            child.layout(mContentWidth, 0, mContentWidth + width, height);
            mContentWidth += width;
        }
        scrollTo(clampScroll(getScrollX()), 0);
    }

    private static ViewGroup.LayoutParams paramsOf(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp != null ? lp : new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /** An item's own size in pixels is exact; MATCH_PARENT or WRAP_CONTENT leaves it free. */
    private static int specFor(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : MeasureSpec.UNSPECIFIED;
    }

    private int clampScroll(int x) {
        return Math.max(0, Math.min(x, mContentWidth - getWidth()));
    }

    /** Every touch is the list's own: children only show items. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) mDragging = true;
                if (mDragging) scrollTo(clampScroll(getScrollX() + (int) (mLastX - ev.getX())), 0);
                mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging && mAdapter != null) {
                    // Children sit at content positions; the touch is shifted by the scroll.
                    int x = (int) ev.getX() + getScrollX();
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (x >= child.getLeft() && x < child.getRight()) {
                            performItemClick(child, i, mAdapter.getItemId(i));
                            break;
                        }
                    }
                }
                break;
        }
        return true;
    }
}
