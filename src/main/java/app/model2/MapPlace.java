/*
 * MapPlace adds address fields, a note, an id, a flag set, a screen point and a distance to the
 * location held by PlaceBase, and writes a subset of them as JSON under short keys. Only
 * setAddress and setDistance call PlaceBase.notifyChange, so no other change reaches listeners.
 * Distance is not serialized.
 */
package app.model2;

import android.graphics.Point;

import java.util.EnumSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.JsonWritable;
import app.util.CommonUtils;

/**
 * A place with address details and edit flags. toJson writes it under short keys.
 */
public class MapPlace extends PlaceBase implements JsonWritable {

    private String city;

    private String postalCode;

    private String address;

    private String note;

    private Point screenPoint;

    private UUID uuid;

    /**
     * putEnumSet writes this as the bitwise OR of each flag's getValue(), so flags with
     * overlapping bits cannot be told apart. For example, flags worth 1 and 4 give 5.
     */
    private EnumSet<PlaceFlag> states;

    private long distance;

    /**
     * States start as an empty set rather than null.
     */
    public MapPlace() {
        // Every other field starts as null or 0.
        this.states = EnumSet.noneOf(PlaceFlag.class);
    }

    public String getCity() {
        return city;
    }

    public long getDistance() {
        return distance;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Point getScreenPoint() {
        return screenPoint;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getNote() {
        return note;
    }

    public EnumSet<PlaceFlag> getStates() {
        return states;
    }

    /**
     * Stores the caller's set itself, so later changes to that set show here; a null set makes
     * toJson leave out "as".
     */
    public void setStates(EnumSet<PlaceFlag> value) {
        states = value;
    }

    /**
     * Only address and distance changes raise change events. The other setters don't notify
     * listeners.
     */
    public void setAddress(String value) {
        address = value;
        notifyChange("addressChanged");
    }

    public String getAddress() {
        return address;
    }

    public void setCity(String value) {
        city = value;
    }

    /**
     * No comparison with the old value is made, so every call notifies, even when the distance is
     * the same.
     */
    public void setDistance(long value) {
        distance = value;
        notifyChange("distanceChanged");
    }

    public void setUuid(UUID value) {
        uuid = value;
    }

    public void setScreenPoint(Point value) {
        screenPoint = value;
    }

    public void setPostalCode(String value) {
        postalCode = value;
    }

    public void setNote(String value) {
        note = value;
    }

    /**
     * On a freshly constructed place the output is {"as":0}, plus "l" if PlaceBase has a location:
     * the empty set still writes a mask, while the null strings and id are dropped.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        CommonUtils.putUuid(data, "i", getUuid());
        CommonUtils.putString(data, "a", getAddress());
        CommonUtils.putString(data, "z", getPostalCode());
        CommonUtils.putString(data, "c", getCity());
        // The location written here is PlaceBase.getLocation(); screenPoint is not written.
        CommonUtils.putLocation(data, "l", getLocation());
        CommonUtils.putString(data, "uc", getNote());
        CommonUtils.putEnumSet(data, "as", getStates());

        return data;
    }

    @Override
    public MapPlace clone() {
        return null;
    }

    public void attachReport(Report value) {
    }

}
