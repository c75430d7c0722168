/*
 * Describes the calling client by platform, country code and version for output as JSON only;
 * there is no readFrom, and keys are single letters.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

public class ClientInfo implements JsonWritable {
    private Platform platform;
    private String countryCode;
    private String version;
    private JsonWritable details;

    public String getCountryCode() {
        return countryCode;
    }

    public JsonWritable getDetails() {
        return details;
    }

    public Platform getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putEnum(json, "p", getPlatform());
        CommonUtils.putString(json, "c", getCountryCode());
        CommonUtils.putString(json, "v", getVersion());
        // Any JsonWritable can be set as details, so the shape nested under "d" is whatever that
        // object's own toJson builds, and it varies with the object passed to setDetails.
        CommonUtils.putJson(json, "d", getDetails());
        return json;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDetails(JsonWritable details) {
        this.details = details;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
