/*
 * Application subclass whose constructor creates one empty, untyped map held in a field.
 */
package countdown.reminder.widget;

import android.app.Application;

import java.util.HashMap;

public class MyAnalytics extends Application{
    HashMap cache;

    public MyAnalytics() {
        cache = new HashMap();
    }

}
