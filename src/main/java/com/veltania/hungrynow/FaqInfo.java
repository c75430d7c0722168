/*
 * Carries a list of FAQ entries with a version number and converts it to and from JSON under the
 * same "faqs" and "version" keys, following the same read and write pattern as ConfigInfo.
 */
package com.veltania.hungrynow;

import app.model.JsonReadable;
import app.model.JsonWritable;
import app.model2.Survey;
import app.util.CommonUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FaqInfo implements JsonReadable, JsonWritable {
    private List<Survey> faqs;
    private int version;

    public List<Survey> getFaqs() {
        return faqs;
    }

    public int getVersion() {
        return version;
    }

    public void setFaqs(List<Survey> faqs) {
        this.faqs = faqs;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putJsonList(json, "faqs", getFaqs());
        CommonUtils.putInt(json, "version", getVersion());
        return json;
    }

    @Override
    public void readFrom(JsonParser jp) throws IOException {
        final JsonToken current = jp.getCurrentToken();

        if (current != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + current, jp.getCurrentLocation());
        }

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String name = jp.getCurrentName();
            final JsonToken token = jp.nextToken();

            if ("faqs".equals(name)) {
                setFaqs(CommonUtils.readList(jp, Survey.class));
            } else if ("version".equals(name)) {
                setVersion(CommonUtils.readInt(jp));
            } else {
                CommonUtils.skipValue(jp, token);
            }
        }
    }
}
