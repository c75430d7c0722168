/*
 * Ad carries a dated, positioned entry with a photo, link, action type, timeframe list and tag
 * array, and converts itself to and from JSON under short keys. toJson builds an org.json object
 * through the CommonUtils put helpers, which leave null fields out. readFrom streams the same keys
 * back from a Jackson parser, so a key added to one method must also be added to the other. Nested
 * timeframes are written and read as AdTag objects, and every field is plain mutable state with no
 * checks.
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

/**
 * Ad location. Keys are per class, so "e" here is the end date, not an email as in Subscription,
 * and "f" holds the tags.
 */
public class Ad implements JsonReadable, JsonWritable {
    private ActionType actionType;
    private String photo;
    private Date startDate;
    private Date endDate;
    /**
     * Written under "tf" as an array of AdTag objects; null leaves the key out, while an empty
     * list writes [].
     */
    private List<AdTag> timeframes;
    private double latitude;
    private double longitude;
    private String[] tags;
    /**
     * Written as canonical UUID text under "i"; a null id leaves the key out.
     */
    private UUID uuid;
    private String link;

    public Ad() {}

    public Date getEndDate() {
        return endDate;
    }

    public String[] getTags() {
        return tags;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getLink() {
        return link;
    }

    /**
     * Example: new Ad(id, "x").toJson() holds only "i", "l", "lat" 0.0 and "lon" 0.0, since every
     * null field is dropped. A NaN or infinite coordinate is rejected by org.json, and putDouble
     * then throws IllegalArgumentException.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putUuid(json, "i", getUuid());
        CommonUtils.putEnum(json, "t", getActionType());
        CommonUtils.putString(json, "p", getPhoto());
        CommonUtils.putString(json, "l", getLink());
        CommonUtils.putIsoDate(json, "s", getStartDate());
        CommonUtils.putIsoDate(json, "e", getEndDate());
        CommonUtils.putJsonList(json, "tf", getTimeframes());
        // Coordinates are primitives, so a place never given a position carries 0.0, 0.0 rather
        // than no value.
        CommonUtils.putDouble(json, "lat", getLatitude());
        CommonUtils.putDouble(json, "lon", getLongitude());
        CommonUtils.putStringArray(json, "f", getTags());
        return json;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * The caller must already have moved the parser onto this object's START_OBJECT, or a
     * JsonParseException is thrown. Keys that are absent leave their fields untouched, so reading
     * into a reused instance mixes old and new values.
     */
    @Override
    public void readFrom(JsonParser jsonParser) throws IOException {
        JsonToken jsonToken = jsonParser.getCurrentToken();
        if (jsonToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(jsonParser, "Unexpected token: " + jsonToken, jsonParser.getCurrentLocation());
        }
        // Each pass reads a FIELD_NAME and then steps onto its value. Every reader below consumes
        // exactly that value and leaves the parser on its last token, so the next nextToken lands
        // on the following name or on END_OBJECT.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonToken = jsonParser.nextToken();
            if ("i".equals(fieldName)) {
                // Null or blank text gives null; malformed text throws IllegalArgumentException
                // from UUID.fromString, which is not an IOException.
                setUuid(CommonUtils.readUuid(jsonParser));
                continue;
            }
            if ("t".equals(fieldName)) {
                // Passes ActionType.NOT_DEFINED, the constant that enum reserves for
                // deserialization.
                setActionType(CommonUtils.readEnumValue(jsonParser, ActionType.NOT_DEFINED));
                continue;
            }
            if ("p".equals(fieldName)) {
                setPhoto(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("l".equals(fieldName)) {
                setLink(CommonUtils.readString(jsonParser));
                continue;
            }
            if ("s".equals(fieldName)) {
                // The text must match the full ISO pattern in CommonUtils, milliseconds and
                // trailing Z included; anything else throws IllegalArgumentException.
                setStartDate(CommonUtils.readDate(jsonParser));
                continue;
            }
            if ("e".equals(fieldName)) {
                setEndDate(CommonUtils.readDate(jsonParser));
                continue;
            }
            if ("tf".equals(fieldName)) {
                // A value that is not an array, such as null, yields a null list rather than an
                // empty one.
                setTimeframes(CommonUtils.readList(jsonParser, AdTag.class));
                continue;
            }
            if ("lat".equals(fieldName)) {
                // A value Jackson cannot turn into a number, such as a non-numeric string, reads
                // as 0.0.
                setLatitude(CommonUtils.readDouble(jsonParser));
                continue;
            }
            if ("lon".equals(fieldName)) {
                setLongitude(CommonUtils.readDouble(jsonParser));
                continue;
            }
            if ("f".equals(fieldName)) {
                setTags(CommonUtils.readStringArray(jsonParser));
                continue;
            }
            // Unknown keys are skipped whole: skipChildren jumps past a nested object or array and
            // leaves a scalar as it is, which keeps the loop aligned on field names.
            CommonUtils.skipValue(jsonParser, jsonToken);
        }
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPhoto() {
        return photo;
    }

    public Date getStartDate() {
        return startDate;
    }

    public List<AdTag> getTimeframes() {
        return timeframes;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setTimeframes(List<AdTag> timeframes) {
        this.timeframes = timeframes;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    /**
     * Convenience constructor; the no-argument one above must stay for reflective creation.
     */
    public Ad(UUID uuid, String link) {
        // The remaining fields keep their defaults: null references and 0.0 coordinates.
        this.uuid = uuid;
        this.link = link;
    }
}
