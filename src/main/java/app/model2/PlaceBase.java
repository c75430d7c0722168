/*
 * Base for map objects that carry a location and a set of marker states and that publish change
 * events through the inherited EventBus. Equality rests only on location. Changing the marker
 * states dispatches a ChangeEvent of type "stateChanged", but setting a location does not.
 */
package app.model2;

import android.location.Location;

import java.util.EnumSet;

import app.billing.MapUtils;
import c.c.b.event.BaseEvent;
import c.c.b.event.EventBus;

public class PlaceBase extends EventBus {

    public static class ChangeEvent extends BaseEvent {

        public ChangeEvent(String type) {
            super(type);
        }
    }

    @Override
    public boolean equals(Object value) {
        // An object equals only another of exactly the same class, and the location comparison
        // itself is left to MapUtils.sameLocation.
        if (value == null || getClass() != value.getClass()) {
            return false;
        }

        return MapUtils.sameLocation(this.getLocation(), ((PlaceBase) value).getLocation());
    }

    @Override
    public int hashCode() {
        // Combines the bit patterns of latitude and longitude with the usual 31 multiplier; a null
        // location hashes to 0.
        if (location == null)
            return 0;
        long temp;
        temp = Double.doubleToLongBits(location.getLatitude());
        int result = 31 + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(location.getLongitude());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public Location getLocation() {
        return location;
    }

    public Location getDisplayLocation() {
        // Prefers the previous location when one is set, falling back to the current location
        // otherwise.
        return previousLocation != null ? previousLocation : location;
    }


    public EnumSet<MarkerState> getMarkerStates() {
        return markerStates;
    }

    protected void notifyChange(final String value) {
        PlaceBase.ChangeEvent e = new PlaceBase.ChangeEvent(value);
        dispatch(e);
    }

    private Location location, previousLocation;
    private EnumSet<MarkerState> markerStates;

    public void setLocation(Location value) {
        location = value;
    }

    public void setPreviousLocation(Location value) {
        previousLocation = value;
    }


    public void setMarkerStates(EnumSet<MarkerState> value) {
        this.markerStates = value;
        notifyChange("stateChanged");
    }
}
