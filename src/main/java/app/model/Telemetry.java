/*
 * Collects one session's report: an id, network type, coordinates, country and city, account and
 * device objects, start and end times, lists of ad placements and app events, client info and an
 * int of flags. toJson writes these under short keys, with the dates through putIsoDate and the
 * network type through putEnum. readFrom parses the same keys back into the fields. Both methods
 * rely on CommonUtils for every value, so a format change there affects every key, and nested
 * objects and lists are kept by reference.
 */
package app.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

public class Telemetry implements JsonWritable, JsonReadable {
    private List<Placement> adLogs;
    private Subscription account;
    private Date endTime;
    private List<AppVersion> events;
    /**
     * Written as c and read back with readInt; stays 0 when the key is absent.
     */
    private int flags;
    private String city;
    private DeviceInfo info;
    private String countryCode;
    /**
     * lat and lon are primitives, so a missing key leaves 0.0, which cannot be told apart from a
     * real zero coordinate.
     */
    private double lat;
    private double lon;
    private ClientInfo clientInfo;
    private NetworkType networkType;
    private Date startTime;
    private UUID id;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Subscription getAccount() {
        return this.account;
    }

    public List<Placement> getAdLogs() {
        return this.adLogs;
    }

    public String getCity() {
        return this.city;
    }

    public int getFlags() {
        return this.flags;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Writes fourteen keys; each must match a branch in readFrom or it is skipped on read. The
        // keys s and e hold the start and end times.
        JSONObject jSONObject = new JSONObject();
        CommonUtils.putUuid(jSONObject, "i", getId());
        CommonUtils.putEnum(jSONObject, "t", getNetworkType());
        CommonUtils.putDouble(jSONObject, "lat", getLat());
        CommonUtils.putDouble(jSONObject, "lon", getLon());
        CommonUtils.putString(jSONObject, "country_code", getCountryCode());
        CommonUtils.putString(jSONObject, "city", getCity());
        CommonUtils.putJson(jSONObject, "a", getAccount());
        CommonUtils.putJson(jSONObject, "d", getInfo());
        CommonUtils.putIsoDate(jSONObject, "s", getStartTime());
        CommonUtils.putIsoDate(jSONObject, "e", getEndTime());
        CommonUtils.putJsonList(jSONObject, "ad_logs", getAdLogs());
        CommonUtils.putJsonList(jSONObject, "events", getEvents());
        CommonUtils.putJson(jSONObject, "l", getClientInfo());
        // Key order in the output does not affect readFrom, which matches each value by its key
        // name.
        CommonUtils.putInt(jSONObject, "c", getFlags());
        return jSONObject;
    }

    public NetworkType getNetworkType() {
        return this.networkType;
    }

    @Override
    public void readFrom(JsonParser jsonParser) throws IOException {
        // Throws JsonParseException naming the token unless the parser starts on START_OBJECT; on
        // success it is left on this object's END_OBJECT.
        if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (true) {
                while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jsonParser.getCurrentName();
                    // nextToken now points at the key's value; readers consume from there, and
                    // skipValue is handed this token for any key it skips.
                    JsonToken nextToken = jsonParser.nextToken();
                    if ("i".equals(fieldName)) {
                        setId(CommonUtils.readUuid(jsonParser));
                    } else if ("t".equals(fieldName)) {
                        // UNKNOWN is passed to readEnumValue as the fallback constant for the
                        // network type.
                        setNetworkType(CommonUtils.readEnumValue(jsonParser, NetworkType.UNKNOWN));
                    } else if ("lat".equals(fieldName)) {
                        setLat(CommonUtils.readDouble(jsonParser));
                    } else if ("lon".equals(fieldName)) {
                        setLon(CommonUtils.readDouble(jsonParser));
                    } else if ("country_code".equals(fieldName)) {
                        setCountryCode(CommonUtils.readString(jsonParser));
                    } else if ("city".equals(fieldName)) {
                        setCity(CommonUtils.readString(jsonParser));
                    } else if ("a".equals(fieldName)) {
                        // Nested objects and lists are parsed by their own readFrom via readObject
                        // and readList.
                        setAccount(CommonUtils.readObject(jsonParser, Subscription.class));
                    } else if ("d".equals(fieldName)) {
                        setInfo(CommonUtils.readObject(jsonParser, DeviceInfo.class));
                    } else if ("s".equals(fieldName)) {
                        setStartTime(CommonUtils.readDate(jsonParser));
                    } else if ("e".equals(fieldName)) {
                        setEndTime(CommonUtils.readDate(jsonParser));
                    } else if ("ad_logs".equals(fieldName)) {
                        setAdLogs(CommonUtils.readList(jsonParser, Placement.class));
                    } else if ("events".equals(fieldName)) {
                        setEvents(CommonUtils.readList(jsonParser, AppVersion.class));
                    } else if ("l".equals(fieldName)) {
                        // the client info is not read back, only skipped
                        CommonUtils.skipValue(jsonParser, nextToken);
                    } else if ("c".equals(fieldName)) {
                        setFlags(CommonUtils.readInt(jsonParser));
                    } else {
                        CommonUtils.skipValue(jsonParser, nextToken);
                    }
                }
                // The outer while runs once, so this return ends reading.
                return;
            }
        }
        throw new JsonParseException(jsonParser, "Unexpected token: " + jsonParser.getCurrentToken(), jsonParser.getCurrentLocation());
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public DeviceInfo getInfo() {
        return this.info;
    }

    public Date getEndTime() {
        return this.endTime;
    }

    public List<AppVersion> getEvents() {
        return this.events;
    }

    public UUID getId() {
        return this.id;
    }

    public double getLat() {
        return this.lat;
    }

    public ClientInfo getClientInfo() {
        return this.clientInfo;
    }

    public double getLon() {
        return this.lon;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public void setAccount(Subscription subscription) {
        this.account = subscription;
    }

    public void setAdLogs(List<Placement> list) {
        this.adLogs = list;
    }

    public void setCity(String str) {
        this.city = str;
    }

    public void setFlags(int i) {
        this.flags = i;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public void setCountryCode(String str) {
        this.countryCode = str;
    }

    public void setInfo(DeviceInfo deviceInfo) {
        this.info = deviceInfo;
    }

    public void setEndTime(Date date) {
        this.endTime = date;
    }

    public void setEvents(List<AppVersion> list) {
        this.events = list;
    }

    public void setId(UUID uuid) {
        this.id = uuid;
    }

}
