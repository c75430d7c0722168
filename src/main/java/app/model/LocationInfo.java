/*
 * Holds a city, a country code and an Android Location and moves them through JSON. Only the
 * latitude and longitude of the Location are carried; accuracy, time, provider and other Location
 * data are lost in both directions.
 */
package app.model;

import android.location.Location;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

/**
 * Keys are full words, and longitude is "lng", unlike "lon" in Ad.
 */
public class LocationInfo implements JsonReadable, JsonWritable {
    private String city;
    private String countryCode;
    private Location location;

    public String getCity() {
        return city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Location getLocation() {
        return location;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putString(json, "country_code", getCountryCode());
        CommonUtils.putString(json, "city", getCity());
        // Coordinates are written only when a Location is set; a null location yields an object
        // with just the text fields.
        if (getLocation() != null) {
            CommonUtils.putDouble(json, "lat", getLocation().getLatitude());
            CommonUtils.putDouble(json, "lng", getLocation().getLongitude());
        }
        return json;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public void readFrom(JsonParser jsonParser) throws IOException {
        JsonToken jsonToken = jsonParser.getCurrentToken();
        if (jsonToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(jsonParser, "Unexpected token: " + jsonToken, jsonParser.getCurrentLocation());
        }
        // The cast picks the provider-string constructor, since a bare null would also match
        // Location(Location) and not compile.
        Location l = new Location((String)null);
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonToken = jsonParser.nextToken();
            if ("country_code".equals(fieldName)) {
                setCountryCode(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("city".equals(fieldName)) {
                setCity(CommonUtils.readString(jsonParser));
                continue;
            }
            // Latitude and longitude may arrive in either order; both accumulate on the same local
            // Location.
            if ("lat".equals(fieldName)) {
                l.setLatitude(CommonUtils.readDouble(jsonParser));
                continue;
            }
            if ("lng".equals(fieldName)) {
                l.setLongitude(CommonUtils.readDouble(jsonParser));
                continue;
            }
            CommonUtils.skipValue(jsonParser, jsonToken);
        }
        // Set unconditionally: input without "lat" or "lng" still gives a non-null Location with
        // its default coordinates, so a later toJson writes lat and lng that the input lacked.
        setLocation(l);
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
