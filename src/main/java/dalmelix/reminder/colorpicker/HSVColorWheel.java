/*
 * Draws the wheel in three layers whose shaders are built when the size changes: a sweep of six
 * hues, a white-to-transparent radial gradient for saturation, and a black disc whose alpha grows
 * as value falls. A marker then sits at the current hue and saturation. Touches inside the disc
 * rewrite only mHsv[0] and mHsv[1] and pass a copy to the listener; setColor overwrites all three
 * without reporting.
 */
package dalmelix.reminder.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A disc of hue by angle (clockwise from 3 o'clock) and saturation by distance from the centre,
 * white there. A touch on the disc picks hue and saturation, keeps the current value and reports
 * {h, s, v}; setColor only shows a colour.
 */
public class HSVColorWheel extends View {

    /**
     * Hue in degrees, saturation and value from 0 to 1; it starts at white.
     */
    private final float[] mHsv = {0, 0, 1};
    private SelectColorDialog.OnColorSelectedListener mListener;
    private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSaturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mMarkerRadius;

    public HSVColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkerRadius = 4 * getResources().getDisplayMetrics().density;
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(mMarkerRadius / 2);
        mValuePaint.setColor(Color.BLACK);
    }

    public void setListener(SelectColorDialog.OnColorSelectedListener listener) {
        mListener = listener;
    }

    /** Shows hsv (copied) without reporting it. */
    public void setColor(float[] hsv) {
        System.arraycopy(hsv, 0, mHsv, 0, 3);
        invalidate();
    }

    private float radius() {
        // Inset by the marker radius so a marker on the rim stays in the view. A 200 x 300 px view
        // at density 2 gives 100 - 8 = 92.
        return Math.min(getWidth(), getHeight()) / 2f - mMarkerRadius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = w / 2f, cy = h / 2f;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // Seven stops at 0, 60, ... 300 and 360 % 360 = 0, so the sweep ends on the red it
            // starts with and has no seam.
            hues[i] = Color.HSVToColor(new float[]{i * 60 % 360, 1, 1});
        }
        mHuePaint.setShader(new SweepGradient(cx, cy, hues, null));
        // RadialGradient rejects a radius that is not positive, as in a view too small for the
        // marker inset.
        if (radius() > 0) {
            mSaturationPaint.setShader(new RadialGradient(cx, cy, radius(),
                    Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        if (r <= 0) return;
        canvas.drawCircle(cx, cy, r, mHuePaint);
        canvas.drawCircle(cx, cy, r, mSaturationPaint);
        // Darkened by the current value, as the colour will be.
        mValuePaint.setAlpha(Math.round((1 - mHsv[2]) * 255));
        canvas.drawCircle(cx, cy, r, mValuePaint);
        double angle = Math.toRadians(mHsv[0]);
        mMarkerPaint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        // At hue 90 and saturation 0.5 the marker sits r/2 straight below the centre.
        canvas.drawCircle(cx + (float) (Math.cos(angle) * mHsv[1] * r),
                cy + (float) (Math.sin(angle) * mHsv[1] * r), mMarkerRadius, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
            double distance = Math.hypot(dx, dy);
            if (distance <= radius()) {
                // Screen y grows downwards, so the angle runs clockwise like the sweep gradient.
                mHsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
                mHsv[1] = (float) (distance / radius());
                invalidate();
                if (mListener != null) mListener.colorSelected(mHsv.clone());
            }
        }
        // Consumed even outside the disc, so the moves of the same gesture keep arriving.
        return true;
    }
}
