/*
 * Subclasses implement onSimpleOrientationChanged(). lastOrientation starts undefined, so the
 * first known angle always reports once.
 */
package net.norbenia.app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

// Turns the sensor's angle into portrait or landscape, reported once each time it changes
public abstract class SimpleOrientationListener extends OrientationEventListener {

    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    public SimpleOrientationListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int degrees) {
        // The platform sends ORIENTATION_UNKNOWN when the device lies close to flat. Ignoring it
        // leaves the last reported bucket in place.
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        // Angles strictly inside 45–135 or 225–315 count as landscape. For example, 90 gives
        // landscape, while 45 and 200 give portrait.
        int orientation = (degrees > 45 && degrees < 135) || (degrees > 225 && degrees < 315)
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        if (orientation != lastOrientation) {
            lastOrientation = orientation;
            onSimpleOrientationChanged(orientation);
        }
    }

    public abstract void onSimpleOrientationChanged(int orientation);
}
