/*
 * Callback contract through which an implementer receives each updated android.location.Location
 * value.
 */
package net.melnetor.elan;

import android.location.Location;

public interface LocationChangeListener {
    void onLocationChanged(Location location);
}
