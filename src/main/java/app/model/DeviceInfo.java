/*
 * Describes one device, from identifiers and platform to locale, screen, OS, carrier and an active
 * flag, and converts it to and from compact JSON. toJson writes every field; readFrom walks a
 * Jackson parser field by field and calls the matching setter, so output and input share one set
 * of single-letter keys. A no-argument constructor lets JsonReader create instances reflectively
 * before readFrom fills them.
 */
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
 * Key letters do not follow field names: "c" is the device id, "l" language, "n" manufacturer,
 * "r" screen size, "v" OS version, "o" operator name and "t" the active flag. Keep toJson and
 * readFrom in step.
 */
public class DeviceInfo implements JsonReadable, JsonWritable {
    /**
     * Primitive, so a device read from JSON without "t" stays false.
     */
    private boolean active;
    private String deviceId;
    private Platform platform;
    private String model;
    private String manufacturer;
    private String screenSize;
    private String osVersion;
    private String language;
    private String operatorName;
    /**
     * Typed identifier under "i", separate from the string deviceId.
     */
    private UUID uuid;

    /**
     * Needed by JsonReader, whose reflective newInstance call requires a no-argument constructor;
     * without it read would return null.
     */
    public DeviceInfo() {}

    public String getDeviceId() {
        return deviceId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getLanguage() {
        return language;
    }

    public String getModel() {
        return model;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putUuid(json, "i", getUuid());
        CommonUtils.putBoolean(json, "t", getActive());
        CommonUtils.putString(json, "c", getDeviceId());
        CommonUtils.putEnum(json, "p", getPlatform());
        CommonUtils.putString(json, "m", getModel());
        CommonUtils.putString(json, "n", getManufacturer());
        CommonUtils.putString(json, "r", getScreenSize());
        CommonUtils.putString(json, "v", getOsVersion());
        CommonUtils.putString(json, "l", getLanguage());
        CommonUtils.putString(json, "o", getOperatorName());
        return json;
    }

    public String getOperatorName() {
        return operatorName;
    }

    @Override
    public void readFrom(JsonParser jsonParser) throws IOException {
        JsonToken jsonToken = jsonParser.getCurrentToken();
        // Precondition: the parser's current token is the object's START_OBJECT, not the field
        // name before it; otherwise a parse error is thrown.
        if (jsonToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(jsonParser, "Unexpected token: " + jsonToken, jsonParser.getCurrentLocation());
        }
        // Every iteration advances to a field name and then to its value, so each branch must
        // consume exactly that value; the loop ends with the parser on this object's END_OBJECT.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            // jsonToken now holds the value's first token, kept for skipValue in case the key is
            // unknown.
            jsonToken = jsonParser.nextToken();
            // A repeated key simply calls the setter again, so the last occurrence wins; keys
            // absent from the input leave the field at its current value.
            if ("i".equals(fieldName)) {
                setUuid(CommonUtils.readUuid(jsonParser));
                continue;
            }
            if ("t".equals(fieldName)) {
                setActive(CommonUtils.readBoolean(jsonParser));
                continue;
            }
            if ("c".equals(fieldName)) {
                setDeviceId(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("p".equals(fieldName)) {
                // Platform.NOT_DEFINED, the constant with value 0, is handed to readEnumValue
                // together with the parser.
                setPlatform(CommonUtils.readEnumValue(jsonParser, Platform.NOT_DEFINED));
                continue;
            }
            if ("m".equals(fieldName)) {
                setModel(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("n".equals(fieldName)) {
                setManufacturer(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("r".equals(fieldName)) {
                setScreenSize(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("v".equals(fieldName)) {
                setOsVersion(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("l".equals(fieldName)) {
                setLanguage(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("o".equals(fieldName)) {
                setOperatorName(CommonUtils.readString(jsonParser));
                continue;
            }
            // Unrecognized keys are skipped, value and all, so extra fields don't derail the loop.
            CommonUtils.skipValue(jsonParser, jsonToken);
        }
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public Platform getPlatform() {
        return platform;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public boolean getActive() {
        return active;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Sets only the uuid; every other field keeps its default, including active as false.
     */
    public DeviceInfo(UUID uuid) {
        this.uuid = uuid;
    }
}
