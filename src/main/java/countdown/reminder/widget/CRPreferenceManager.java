/*
 * Records the first launch time in preferences and sets two flags later: secondDay once more than
 * two days have passed since then and sevenDay after more than seven. Returns true only on the
 * call that finds firstStart unset.
 */
package countdown.reminder.widget;

import android.app.Activity;
import android.content.SharedPreferences;

public class CRPreferenceManager {

    public static boolean checkMetrics (SharedPreferences settings, Activity activity){
        boolean firstStart = settings.getBoolean("firstStart", true);
        if (firstStart){
            SharedPreferences.Editor e = settings.edit();
            e.putBoolean("firstStart", false);
            e.putLong("firstDate", System.currentTimeMillis());
//	         Commit the edits!
            e.commit();
        }else {
            boolean secondDay = settings.getBoolean("secondDay", false);
            boolean sevenDay = settings.getBoolean("sevenDay", false);
            long longfirstDate = settings.getLong("firstDate", System.currentTimeMillis());

            // Only one flag is set per call. If both are due, this call sets secondDay and a later
            // call sets sevenDay. The product 1000*60*60*24*2 is 172,800,000 ms and fits in an
            // int.
            if (!secondDay && (System.currentTimeMillis() - longfirstDate) > 1000*60*60*24*2) {
                SharedPreferences.Editor e = settings.edit();
                e.putBoolean("secondDay", true);
                e.commit();
            }else if (!sevenDay && (System.currentTimeMillis() - longfirstDate) > 1000*60*60*24*7) {
                SharedPreferences.Editor e = settings.edit();
                e.putBoolean("sevenDay", true);
                e.commit();
            }
        }
        return firstStart;
    }
}
