/*
 * Pairs a name with an array of time strings and converts them to and from JSON, with the name
 * under d and the times as a string array under h.
 */
package app.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

public class AdTag implements JsonReadable, JsonWritable {
    private String name;
    private String[] times;

    public String getName() {
        return this.name;
    }

    public String[] getTimes() {
        return this.times;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setTimes(String[] strArr) {
        this.times = strArr;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The keys d and h must stay in step with readFrom, which maps them back to name and
        // times.
        JSONObject jSONObject = new JSONObject();
        CommonUtils.putString(jSONObject, "d", getName());
        CommonUtils.putStringArray(jSONObject, "h", getTimes());
        return jSONObject;
    }

    /**
     * Requires START_OBJECT as the current token. Unknown keys are skipped, and absent keys leave
     * name and times as they were.
     */
    @Override
    public void readFrom(JsonParser jsonParser) throws IOException {
        if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (true) {
                // Two nextToken calls per key: one lands on the FIELD_NAME, the other on its
                // value, which readString or readStringArray then consumes.
                while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jsonParser.getCurrentName();
                    JsonToken nextToken = jsonParser.nextToken();
                    if ("d".equals(fieldName)) {
                        setName(CommonUtils.readString(jsonParser));
                    } else if ("h".equals(fieldName)) {
                        setTimes(CommonUtils.readStringArray(jsonParser));
                    } else {
                        CommonUtils.skipValue(jsonParser, nextToken);
                    }
                }
                // The outer while never loops again, so reading ends at this object's END_OBJECT.
                return;
            }
        }
        throw new JsonParseException(jsonParser, "Unexpected token: " + jsonParser.getCurrentToken(), jsonParser.getCurrentLocation());
    }
}
