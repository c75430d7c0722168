package app.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

/**
 * Key letters do not follow field names: "c" is manufacturer, "l" carrier, "n" OS version, "r"
 * locale, "v" timezone, "o" app id and "t" the active flag. Keep toJson and readFrom in step.
 */
public class DeviceInfo implements JsonReadable, JsonWritable {
    private boolean active;
    private String manufacturer;
    private Platform platform;
    private String model;
    private String osVersion;
    private String locale;
    private String timezone;
    private String carrier;
    private String appId;
    private UUID uuid;

    /**
     * Required by JsonReader, which creates instances reflectively.
     */
    public DeviceInfo() {}

    public String getManufacturer() {
        return manufacturer;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getModel() {
        return model;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putUuid(json, "i", getUuid());
        CommonUtils.putBoolean(json, "t", getActive());
        CommonUtils.putString(json, "c", getManufacturer());
        CommonUtils.putEnum(json, "p", getPlatform());
        CommonUtils.putString(json, "m", getModel());
        CommonUtils.putString(json, "n", getOsVersion());
        CommonUtils.putString(json, "r", getLocale());
        CommonUtils.putString(json, "v", getTimezone());
        CommonUtils.putString(json, "l", getCarrier());
        CommonUtils.putString(json, "o", getAppId());
        return json;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public void readFrom(JsonParser jsonParser) throws IOException {
        JsonToken jsonToken = jsonParser.getCurrentToken();
        if (jsonToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(jsonParser, "Unexpected token: " + jsonToken, jsonParser.getCurrentLocation());
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            // Move from the field name onto its value; the readers and skipValue expect to start
            // there.
            jsonToken = jsonParser.nextToken();
            if ("i".equals(fieldName)) {
                setUuid(CommonUtils.readUuid(jsonParser));
                continue;
            }
            if ("t".equals(fieldName)) {
                setActive(CommonUtils.readBoolean(jsonParser));
                continue;
            }
            if ("c".equals(fieldName)) {
                setManufacturer(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("p".equals(fieldName)) {
                // Passes Platform.NOT_DEFINED, the constant reserved for deserialization.
                setPlatform(CommonUtils.readEnumValue(jsonParser, Platform.NOT_DEFINED));
                continue;
            }
            if ("m".equals(fieldName)) {
                setModel(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("n".equals(fieldName)) {
                setOsVersion(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("r".equals(fieldName)) {
                setLocale(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("v".equals(fieldName)) {
                setTimezone(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("l".equals(fieldName)) {
                setCarrier(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("o".equals(fieldName)) {
                setAppId(CommonUtils.readString(jsonParser));
                continue;
            }
            CommonUtils.skipValue(jsonParser, jsonToken);
        }
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Platform getPlatform() {
        return platform;
    }

    public String getLocale() {
        return locale;
    }

    public String getTimezone() {
        return timezone;
    }

    public boolean getActive() {
        return active;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Convenience constructor; the no-argument one above must stay for reflective creation.
     */
    public DeviceInfo(UUID uuid) {
        this.uuid = uuid;
    }
}
