/*
 * Holds one centre and radius pair with no checks; the Location given is stored by reference, not
 * copied.
 */
package app.model2;

import android.location.Location;

/**
 * An area already searched: its centre and its radius in metres. Both fields are public.
 */
public class SearchArea {
  public Location center;
  public int radius;

  public SearchArea(Location center, int radius) {
    this.center = center;
    this.radius = radius;
  }
}
