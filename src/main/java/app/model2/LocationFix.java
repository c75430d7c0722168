/*
 * Pairs a Location with a timestamp in a plain mutable holder.
 */
package app.model2;

import android.location.Location;

public class LocationFix {
  public Location location;
  public long timestamp;

  public LocationFix(Location location, long timestamp) {
    this.location = location;
    this.timestamp = timestamp;
  }
}
