/*
 * Small helpers: dp-to-pixel conversion, a demo-account check that can warn with a Toast, and the
 * current time in whole seconds.
 */
package ru.edu.velmetia.mtimobile.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.Toast;

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.R;

public class OtherUtils {
    /**
     * Scales by the display's logical density. For example, with density 2, 10 dp becomes 20 px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Returns true only when AccountManager's user name equals "demo" exactly, including case. The
     * warning toast appears only when showToast is also set.
     */
    public static boolean checkForDemo(Context context, boolean showToast) {
        if (AccountManager.getInstance().getUserName().equals("demo")) {
            if (showToast) {
                String text = context.getString(R.string.not_available_in_demo_mode);
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return false;
    }

    public static int getTimestampSec() {
        // Divides milliseconds by 1000 and then narrows to int, for example 1700000000123 ms
        // becomes 1700000000. An int holds second counts up to 2147483647.
        return (int)(System.currentTimeMillis()/1000L);

    }
}
