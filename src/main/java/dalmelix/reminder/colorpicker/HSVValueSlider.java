package dalmelix.reminder.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar from black (value 0, left) to the colour at full value (right). A touch sets the value by
 * x, keeps hue and saturation and reports {h, s, v}.
 */
public class HSVValueSlider extends View {

    private final float[] mHsv = {0, 0, 1};
    private SelectColorDialog.OnColorSelectedListener mListener;
    private final Paint mBarPaint = new Paint();
    private final Paint mMarkerPaint = new Paint();

    public HSVValueSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setListener(SelectColorDialog.OnColorSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Shows hsv (copied). With report true, as when the wheel picked a colour, the listener hears
     * it; false only shows it.
     */
    public void setColor(float[] hsv, boolean report) {
        System.arraycopy(hsv, 0, mHsv, 0, 3);
        invalidate();
        if (report && mListener != null) mListener.colorSelected(mHsv.clone());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        int full = Color.HSVToColor(new float[]{mHsv[0], mHsv[1], 1});
        mBarPaint.setShader(new LinearGradient(0, 0, w, 0, Color.BLACK, full, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, mBarPaint);
        float x = mHsv[2] * w;
        mMarkerPaint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawLine(x, 0, x, h, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && getWidth() > 0) {
            mHsv[2] = Math.max(0, Math.min(1, event.getX() / getWidth()));
            invalidate();
            if (mListener != null) mListener.colorSelected(mHsv.clone());
        }
        return true;
    }
}
