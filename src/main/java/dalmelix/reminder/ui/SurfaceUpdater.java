/*
 * Paints a theme drawable onto a SurfaceView's surface, one frame per run call, on whatever Timer
 * schedule this task is given. The SurfaceHolder callbacks supply the holder and the surface size,
 * and the drawable's bounds follow that size, so frames run before surfaceCreated are skipped.
 */
package dalmelix.reminder.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;

import java.util.TimerTask;

public class SurfaceUpdater extends TimerTask implements SurfaceHolder.Callback
{

    Canvas canvas;

    private SurfaceHolder mHolder;

    int mWidth;
    int mHeight;

    private Paint mainPaint;

    long lastTimeMillis;

    Drawable themeDrawable;


    public SurfaceUpdater()
    {
        init(null);
    }

    public SurfaceUpdater(Drawable themeDrawable)
    {
        init(themeDrawable);
    }

    /**
     * A drawable given here is used as is, and its bounds stay unset until surfaceChanged calls
     * resizeAll.
     */
    public void init(Drawable themeDrawable)
    {
        mainPaint = new Paint();
        mainPaint.setColor(Color.RED);

        lastTimeMillis = System.currentTimeMillis();

        if(themeDrawable != null)
        {
            this.themeDrawable = themeDrawable;
        }
    }

    @Override
    public void run()
    {
        try
        {
            canvas = null;
            // Before surfaceCreated mHolder is null and this throws; the exception is swallowed
            // and that frame is lost.
            canvas = this.mHolder.lockCanvas();

            if(themeDrawable != null)
            {
                themeDrawable.draw(canvas);
            }
        }
        catch (Exception e)
        {
            // the frame is skipped when drawing fails
        }
        finally
        {
            // Posting only a canvas that was locked matches each lockCanvas with one
            // unlockCanvasAndPost.
            if (canvas != null)
            {
                this.mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public void setThemeDrawable(Drawable themeDrawable)
    {
        // A new instance from the constant state gets its own bounds without changing the caller's
        // drawable; the size is 0x0 until surfaceChanged has run.
        this.themeDrawable = themeDrawable.getConstantState().newDrawable();

        this.themeDrawable.setBounds(0, 0, this.mWidth, this.mHeight);
    }

    public Drawable getThemeDrawable(){
        return this.themeDrawable;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.mHolder = holder;


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        this.mWidth = width;
        this.mHeight = height;

        resizeAll();
    }

    public void resizeAll()
    {
        if(this.themeDrawable != null)
        {
            this.themeDrawable.setBounds(0, 0, this.mWidth, this.mHeight);
        }
    }

}
