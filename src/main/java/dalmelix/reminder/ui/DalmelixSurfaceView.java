/*
 * A SurfaceView that draws nothing itself; setUpdater registers a SurfaceUpdater as its holder's
 * callback, which feeds the updater the surface and its size.
 */
package dalmelix.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DalmelixSurfaceView extends SurfaceView
{
    SurfaceUpdater drawer;

    /**
     * Calls the parent constructor
     *
     * @param context The context
     * @param attrs   The attributes
     */
    public DalmelixSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setUpdater(SurfaceUpdater drawer){

        this.drawer = drawer;

        SurfaceHolder holder = this.getHolder();

        // Call this before the surface exists: a callback added later misses surfaceCreated and
        // never gets its holder.
        holder.addCallback(this.drawer);

    }


}
