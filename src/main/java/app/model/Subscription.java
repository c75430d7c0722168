/*
 * Holds a subscription's uuid, enabled flag, code, email and date, serialized by toJson and
 * readFrom with the same keys "i", "t", "c", "e" and "d". DeviceInfo uses "i", "t" and "c" too,
 * for its uuid, active flag and device id, so the object type, not the key, decides meaning.
 */
package app.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

public class Subscription implements JsonReadable, JsonWritable {
    private String code;
    private String email;
    private Date date;
    private UUID uuid;
    /**
     * Primitive; if "t" is missing, readFrom keeps the current value, false for an instance made
     * with the no-argument constructor.
     */
    private boolean enabled;

    /**
     * Required by JsonReader, which creates instances reflectively through the no-argument
     * constructor.
     */
    public Subscription() {}

    public String getCode() {
        return code;
    }

    public Date getDate() {
        return date;
    }

    public String getEmail() {
        return email;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putUuid(json, "i", getUuid());
        CommonUtils.putBoolean(json, "t", getEnabled());
        CommonUtils.putString(json, "c", getCode());
        CommonUtils.putString(json, "e", getEmail());
        CommonUtils.putIsoDate(json, "d", getDate());
        return json;
    }

    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public void readFrom(JsonParser jsonParser) throws IOException {
        JsonToken jsonToken = jsonParser.getCurrentToken();
        if (jsonToken != JsonToken.START_OBJECT) {
            // Throws unless the parser's current token is this object's START_OBJECT.
            throw new JsonParseException(jsonParser, "Unexpected token: " + jsonToken, jsonParser.getCurrentLocation());
        }
        // Each pass moves to a key and then onto its value; the loop stops with the parser on
        // END_OBJECT, ready for the enclosing reader.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonToken = jsonParser.nextToken();
            if ("i".equals(fieldName)) {
                setUuid(CommonUtils.readUuid(jsonParser));
                continue;
            }
            if ("t".equals(fieldName)) {
                setEnabled(CommonUtils.readBoolean(jsonParser));
                continue;
            }
            if ("c".equals(fieldName)) {
                setCode(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("e".equals(fieldName)) {
                setEmail(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("d".equals(fieldName)) {
                setDate(CommonUtils.readDate(jsonParser));
                continue;
            }
            // Values under unknown keys are skipped using the token saved above, so only the five
            // known keys change state.
            CommonUtils.skipValue(jsonParser, jsonToken);
        }
    }

    public void setCode(String code) {
        this.code = code;
    }


    public void setDate(Date date) {
        this.date = date;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Subscription(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Lets a caller set the flag up front; toJson then writes it under "t".
     */
    public Subscription(UUID uuid, boolean enabled) {
        this.uuid = uuid;
        this.enabled = enabled;
    }
}
