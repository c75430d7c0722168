/*
 * Holds one ad payload: a status code, device and app UUIDs, three lists of Ad for small, big and
 * band slots, and a DateRange under key i. toJson and readFrom are the two directions of one
 * short-key JSON format, and CommonUtils converts each value. A key renamed in one method must be
 * renamed in the other, or the value is dropped on read without error. Getters and setters store
 * and return references as given, so callers share the lists with the bundle.
 */
package app.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

public class AdBundle implements JsonReadable, JsonWritable {
    private DateRange info;
    private List<Ad> bigAds;
    private List<Ad> bandAds;
    private UUID appId;
    /**
     * Stays 0 when readFrom finds no s key, since int fields default to zero.
     */
    private int status;
    private UUID deviceId;
    private List<Ad> smallAds;

    public UUID getAppId() {
        return this.appId;
    }

    public List<Ad> getBandAds() {
        return this.bandAds;
    }

    public List<Ad> getBigAds() {
        return this.bigAds;
    }

    public UUID getDeviceId() {
        return this.deviceId;
    }

    /**
     * All three ad lists hold Ad and differ only by key. Swapping small_ads, big_ads or
     * band_ads between writer and reader moves ads between lists without any error.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        CommonUtils.putInt(jSONObject, "s", getStatus());
        CommonUtils.putUuid(jSONObject, "d", getDeviceId());
        CommonUtils.putUuid(jSONObject, "a", getAppId());
        CommonUtils.putJsonList(jSONObject, "small_ads", getSmallAds());
        CommonUtils.putJsonList(jSONObject, "big_ads", getBigAds());
        CommonUtils.putJsonList(jSONObject, "band_ads", getBandAds());
        CommonUtils.putJson(jSONObject, "i", getInfo());
        return jSONObject;
    }

    public DateRange getInfo() {
        return this.info;
    }

    @Override
    public void readFrom(JsonParser jsonParser) throws IOException {
        // The parser must already sit on this object's START_OBJECT; any other token falls through
        // to the JsonParseException below, which names that token.
        if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (true) {
                // Each pass reads one key: the first nextToken lands on the FIELD_NAME, the second
                // on its value, which the matching reader consumes. The loop stops on this
                // bundle's END_OBJECT and leaves the parser there for the caller.
                while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jsonParser.getCurrentName();
                    JsonToken nextToken = jsonParser.nextToken();
                    if ("s".equals(fieldName)) {
                        setStatus(CommonUtils.readInt(jsonParser));
                    } else if ("d".equals(fieldName)) {
                        setDeviceId(CommonUtils.readUuid(jsonParser));
                    } else if ("a".equals(fieldName)) {
                        setAppId(CommonUtils.readUuid(jsonParser));
                    } else if ("small_ads".equals(fieldName)) {
                        setSmallAds(CommonUtils.readList(jsonParser, Ad.class));
                    } else if ("big_ads".equals(fieldName)) {
                        setBigAds(CommonUtils.readList(jsonParser, Ad.class));
                    } else if ("band_ads".equals(fieldName)) {
                        setBandAds(CommonUtils.readList(jsonParser, Ad.class));
                    } else if ("i".equals(fieldName)) {
                        setInfo(CommonUtils.readObject(jsonParser, DateRange.class));
                    } else {
                        // Unknown keys are skipped using their value token, so extra keys do not
                        // stop the read; keys that never appear leave their field at its prior
                        // value.
                        CommonUtils.skipValue(jsonParser, nextToken);
                    }
                }
                // Returns after the first END_OBJECT, so the outer while never makes a second
                // pass.
                return;
            }
        }
        throw new JsonParseException(jsonParser, "Unexpected token: " + jsonParser.getCurrentToken(), jsonParser.getCurrentLocation());
    }

    public List<Ad> getSmallAds() {
        return this.smallAds;
    }

    public int getStatus() {
        return this.status;
    }

    public void setAppId(UUID uuid) {
        this.appId = uuid;
    }

    public void setBandAds(List<Ad> list) {
        this.bandAds = list;
    }

    public void setBigAds(List<Ad> list) {
        this.bigAds = list;
    }

    public void setDeviceId(UUID uuid) {
        this.deviceId = uuid;
    }

    public void setInfo(DateRange dateRange) {
        this.info = dateRange;
    }

    public void setSmallAds(List<Ad> list) {
        this.smallAds = list;
    }

    public void setStatus(int i) {
        this.status = i;
    }
}
