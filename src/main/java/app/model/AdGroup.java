/*
 * Carries a titled message with a list of AdTag entries, and converts it to and from JSON under
 * the keys t, m and e. readFrom mirrors toJson key by key and hands the entries to AdTag's own
 * readFrom through CommonUtils.readList.
 */
package app.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

public class AdGroup implements JsonReadable, JsonWritable {
    private String title;
    private String message;
    private List<AdTag> entries;

    public String getMessage() {
        return this.message;
    }

    public List<AdTag> getEntries() {
        return this.entries;
    }

    public String getTitle() {
        return this.title;
    }

    public void setMessage(String str) {
        this.message = str;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        CommonUtils.putString(jSONObject, "t", getTitle());
        CommonUtils.putString(jSONObject, "m", getMessage());
        // Entries are written as a JSON array built from each AdTag's toJson.
        CommonUtils.putJsonList(jSONObject, "e", getEntries());
        return jSONObject;
    }

    public void setEntries(List<AdTag> list) {
        this.entries = list;
    }

    @Override
    public void readFrom(JsonParser jsonParser) throws IOException {
        // Any token but START_OBJECT throws; on success the parser is left on the matching
        // END_OBJECT. Keys absent from the input leave title, message and entries unchanged.
        if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();
                JsonToken nextToken = jsonParser.nextToken();
                if ("t".equals(fieldName)) {
                    setTitle(CommonUtils.readString(jsonParser));
                } else if ("m".equals(fieldName)) {
                    setMessage(CommonUtils.readString(jsonParser));
                } else if ("e".equals(fieldName)) {
                    setEntries(CommonUtils.readList(jsonParser, AdTag.class));
                } else {
                    // Any other key is skipped, so extra data in stored or received JSON does not
                    // break reading.
                    CommonUtils.skipValue(jsonParser, nextToken);
                }
            }
            return;
        }
        throw new JsonParseException(jsonParser, "Unexpected token: " + jsonParser.getCurrentToken(), jsonParser.getCurrentLocation());
    }

    public void setTitle(String str) {
        this.title = str;
    }
}
