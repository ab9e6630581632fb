// Stand-in for the glow pad widget library: the targets of app:targetDrawables drawn on a ring
// around a handle; a touch released on a target triggers it. No glow or animation.
package com.fima.glowpadview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Target i of n sits on a ring around the handle. Releasing a touch within reach of a target
 * reports it by index; getResourceIdForTarget maps the index to its drawable id.
 */
public class GlowPadView extends View {

    public interface OnTriggerListener {
        void onGrabbed(View v, int handle);
        void onReleased(View v, int handle);
        void onTrigger(View v, int target);
        void onGrabbedStateChange(View v, int handle);
        void onFinishFinalAnimation();
    }

    private int[] mTargetIds = new int[0];
    private Drawable[] mTargets = new Drawable[0];
    private OnTriggerListener mListener;
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GlowPadView(Context context) {
        this(context, null);
    }

    public GlowPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlowPadView);
        int arrayId = a.getResourceId(R.styleable.GlowPadView_targetDrawables, 0);
        a.recycle();
        if (arrayId != 0) {
            TypedArray targets = getResources().obtainTypedArray(arrayId);
            mTargetIds = new int[targets.length()];
            mTargets = new Drawable[targets.length()];
            for (int i = 0; i < mTargets.length; i++) {
                mTargetIds[i] = targets.getResourceId(i, 0);
                mTargets[i] = targets.getDrawable(i);
            }
            targets.recycle();
        }
        mHandlePaint.setColor(0x99FFFFFF);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        mListener = listener;
    }

    /** Redraws the pad; the library's ping animation is not rebuilt. */
    public void ping() {
        invalidate();
    }

    /** The drawable id of target i of the targetDrawables array, 0 when there is none. */
    public int getResourceIdForTarget(int target) {
        return target >= 0 && target < mTargetIds.length ? mTargetIds[target] : 0;
    }

    /** Side of a target's square and diameter of the handle: a quarter of the smaller side. */
    private float targetSize() {
        return Math.min(getWidth(), getHeight()) / 4f;
    }

    // Target i of n: angle 2*PI*i/n counter-clockwise from 3 o'clock (x = cx + r*cos, y = cy - r*sin),
    // centre (width/2, height/2), radius r = min(width, height)/2 - targetSize/2.
    private PointF targetCenter(int i) {
        float r = Math.min(getWidth(), getHeight()) / 2f - targetSize() / 2f;
        double angle = 2 * Math.PI * i / mTargets.length;
        return new PointF(getWidth() / 2f + (float) (r * Math.cos(angle)),
                getHeight() / 2f - (float) (r * Math.sin(angle)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = targetSize() / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, half, mHandlePaint);
        for (int i = 0; i < mTargets.length; i++) {
            if (mTargets[i] == null) continue;
            PointF c = targetCenter(i);
            mTargets[i].setBounds(Math.round(c.x - half), Math.round(c.y - half),
                    Math.round(c.x + half), Math.round(c.y + half));
            mTargets[i].draw(canvas);
        }
    }

    /** The closest target whose centre is within 1.5 target radii of (x, y), or -1. */
    private int targetAt(float x, float y) {
        int found = -1;
        double best = targetSize() / 2f * 1.5f;
        for (int i = 0; i < mTargets.length; i++) {
            PointF c = targetCenter(i);
            double d = Math.hypot(x - c.x, y - c.y);
            if (d <= best) {
                best = d;
                found = i;
            }
        }
        return found;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) mListener.onGrabbed(this, 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch releases the handle without triggering anything.
                int target = event.getActionMasked() == MotionEvent.ACTION_UP
                        ? targetAt(event.getX(), event.getY()) : -1;
                if (mListener != null) {
                    if (target != -1) mListener.onTrigger(this, target);
                    mListener.onReleased(this, 0);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
