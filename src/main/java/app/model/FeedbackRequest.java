/*
 * Bundles a user's feedback, with email, message, the subscription account, device details,
 * coordinates and country, into one JSON object for sending; it only writes, never reads. Unlike
 * the models it nests, it uses full-word keys.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

public class FeedbackRequest implements JsonWritable {
    private String email;
    private String message;
    private Subscription account;
    private DeviceInfo device;
    /**
     * Primitive doubles, so unset coordinates reach putDouble as 0.0 rather than as absent values.
     */
    private double latitude;
    private double longitude;
    private String countryCode;

    public Subscription getAccount() {
        return account;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putString(json, "email", getEmail());
        CommonUtils.putString(json, "message", getMessage());
        // Account and device nest as the objects their own toJson methods build, keeping their
        // one-letter keys inside these full-word ones.
        CommonUtils.putJson(json, "account", getAccount());
        CommonUtils.putJson(json, "device", getDevice());
        CommonUtils.putDouble(json, "latitude", getLatitude());
        CommonUtils.putDouble(json, "longitude", getLongitude());
        // Snake case, the same key LocationInfo uses for its country code.
        CommonUtils.putString(json, "country_code", getCountryCode());
        return json;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMessage() {
        return message;
    }

    public void setAccount(Subscription account) {
        this.account = account;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
