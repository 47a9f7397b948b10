// Stand-in for the Toasty library, which no reachable registry serves: its info toasts hand on to android.widget.Toast.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {

    public static Toast info(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * withIcon is ignored, unlike Toasty, which adds an icon when true.
     */
    public static Toast info(Context context, int message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }
}
