/*
 * Collects what is sent for a pin: a position copied from an Android Location, address parts, an
 * email, a comment and the MapPlace it refers to, all written out by toJson. Position fields and
 * locationSource are set only by the Location constructor, while the remaining fields have
 * setters.
 */
package app.model2;

import android.location.Location;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.ConnectionType;
import app.model.JsonWritable;
import app.util.CommonUtils;

public class PushPin implements JsonWritable {

    /**
     * Leaves every field at its default: a zero position and a null id, place and locationSource.
     */
    public PushPin() {}

    public PushPin(Location value) {
        // With a null location every position field stays zero and locationSource stays null.
        if (value != null) {
            latitude = value.getLatitude();
            longitude = value.getLongitude();

            altitude = value.getAltitude();
            accuracy = value.getAccuracy();

            // Bearing becomes heading; heading and speed are kept as floats and widened to double
            // only when written.
            heading = value.getBearing();
            speed = value.getSpeed();

            // Any non-null provider name is recorded as SATELLITE, whatever that provider is.
            if (value.getProvider() != null) {
                locationSource = ConnectionType.SATELLITE;
            } else {
                locationSource = ConnectionType.NOT_DEFINED;
            }
        }
    }

    /**
     * Identifier of the pin; EditSession assigns a random UUID, and toJson writes it under "id".
     */
    private UUID id;

    private String address;

    private String postalCode;

    private String city;

    private String country;

    private double latitude;

    private double longitude;

    private double altitude;

    private double accuracy;

    private float heading;

    private float speed;

    private ConnectionType locationSource;

    /**
     * The referenced place; in EditSession it is the session's own place object, so later edits to
     * that place show up in this pin's JSON.
     */
    private MapPlace place;

    /**
     * Filled from the analytics custom id in EditSession and written under "email".
     */
    private String email;

    private String comment;

    public double getAccuracy() {
        return accuracy;
    }

    public String getAddress() {
        return address;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getCity() {
        return city;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        // The place is nested under "push_pin" in its own JSON form, and the other values are flat
        // keys. country is written as "country_code" and locationSource as "location_source".
        CommonUtils.putUuid(data, "id", getId());
        CommonUtils.putJson(data, "push_pin", getPlace());
        CommonUtils.putDouble(data, "latitude", getLatitude());
        CommonUtils.putDouble(data, "longitude", getLongitude());
        CommonUtils.putDouble(data, "altitude", getAltitude());
        CommonUtils.putDouble(data, "accuracy", getAccuracy());
        CommonUtils.putDouble(data, "heading", getHeading());
        CommonUtils.putDouble(data, "speed", getSpeed());
        CommonUtils.putEnum(data, "location_source", getLocationSource());
        CommonUtils.putString(data, "address", getAddress());
        CommonUtils.putString(data, "postal_code", getPostalCode());
        CommonUtils.putString(data, "city", getCity());
        CommonUtils.putString(data, "country_code", getCountry());
        CommonUtils.putString(data, "email", getEmail());
        CommonUtils.putString(data, "comment", getComment());

        return data;
    }

    public String getComment() {
        return comment;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public float getHeading() {
        return heading;
    }

    public UUID getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public ConnectionType getLocationSource() {
        return locationSource;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public MapPlace getPlace() {
        return place;
    }

    public float getSpeed() {
        return speed;
    }

    public void setAddress(String value) {
        address = value;
    }

    public void setCity(String value) {
        city = value;
    }

    public void setComment(String value) {
        comment = value;
    }

    public void setCountry(String value) {
        country = value;
    }

    public void setEmail(String value) {
        email = value;
    }

    public void setId(UUID value) {
        id = value;
    }

    public void setPostalCode(String value) {
        postalCode = value;
    }

    public void setPlace(MapPlace value) {
        place = value;
    }
}
