/*
 * Builds whatever activity the package's launch intent names and waits until the list's adapter
 * has a cursor. Rows exist only after that. It then draws the whole window into a bitmap, writes
 * it as a PNG and prints one line per list row.
 */
package countdown.reminder.widget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as its users have it: the host launches the launcher activity. Saves the main
 * screen as target/main-screen.png and prints what the list shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher activity is not a MainActivity.
        MainActivity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch)
                .setup().get();
        ListView list = activity.findViewById(R.id.list);
        // The list's loader delivers its first cursor through the main looper.
        for (int i = 0; i < 5000 && ((CursorAdapter) list.getAdapter()).getCursor() == null; i++) {
            // At most 5000 rounds of idling plus a 1 ms sleep, leaving the loader's background
            // thread time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }

        View screen = activity.getWindow().getDecorView();
        // Sized by the screen the @Config qualifiers set.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Main screen saved to " + png.getAbsolutePath() + "; the list shows "
                + list.getChildCount() + " reminder(s):");
        for (int i = 0; i < list.getChildCount(); i++) {
            CanvasDrawView row = list.getChildAt(i).findViewById(R.id.canvasDrawView);
            // The row's toString gives its title, date and time.
            System.out.println("  [" + row.raznostDatParams.text.trim() + " days] " + row);
        }
    }
}
