/*
 * Holds a version string and its date and moves them through JSON under the one-letter keys "d"
 * and "v". toJson builds an org.json object, while readFrom consumes a streaming Jackson parser
 * already placed on the object's opening brace.
 */
package app.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

public class AppVersion implements JsonReadable, JsonWritable {
    private Date date;
    private String version;

    public Date getDate() {
        return date;
    }

    public String getVersion() {
        return version;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putIsoDate(json, "d", getDate());
        CommonUtils.putString(json, "v", getVersion());
        return json;
    }

    @Override
    public void readFrom(JsonParser jsonParser) throws IOException {
        JsonToken jsonToken = jsonParser.getCurrentToken();
        // The caller must have advanced the parser to START_OBJECT; any other current token aborts
        // with a parse error.
        if (jsonToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(jsonParser, "Unexpected token: " + jsonToken, jsonParser.getCurrentLocation());
        }
        // Each pass steps to a field name and then onto its value; the loop leaves the parser on
        // this object's END_OBJECT.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonToken = jsonParser.nextToken();
            if ("d".equals(fieldName)) {
                setDate(CommonUtils.readDate(jsonParser));
                continue;
            }
            if ("v".equals(fieldName)) {
                setVersion(CommonUtils.readString(jsonParser));
                continue;
            }
            // Values under unrecognized keys are skipped, so extra keys are ignored rather than
            // failing the read.
            CommonUtils.skipValue(jsonParser, jsonToken);
        }
    }
}
