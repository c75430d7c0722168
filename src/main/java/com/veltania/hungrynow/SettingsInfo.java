/*
 * Server settings section holding the brand list and a version. toJson writes it out, and readFrom
 * reads it back with a streaming Jackson parser. ConfigFetchTask sends its version to the server,
 * reporting 0 when the section is missing.
 */
package com.veltania.hungrynow;

import app.model.JsonReadable;
import app.model.JsonWritable;
import app.util.CommonUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brand definitions from the server settings. AppConfig.getBrandList drops the NOT_DEFINED
 * entries, so this list may still contain them.
 */
public class SettingsInfo implements JsonReadable, JsonWritable {
    private List<com.veltania.hungrynow.place.BrandInfo> brands;
    private int version;

    public List<com.veltania.hungrynow.place.BrandInfo> getBrands() {
        return brands;
    }

    public int getVersion() {
        return version;
    }

    public void setBrands(List<com.veltania.hungrynow.place.BrandInfo> brands) {
        this.brands = brands;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putJsonList(json, "brands", brands);
        CommonUtils.putInt(json, "version", version);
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
            // Each pass reads a field name and then steps onto its value, which the branches below
            // consume.
            final JsonToken token = jp.nextToken();

            if ("brands".equals(name)) {
                setBrands(CommonUtils.readList(jp, com.veltania.hungrynow.place.BrandInfo.class));
            } else if ("version".equals(name)) {
                setVersion(CommonUtils.readInt(jp));
            } else {
                // Unknown fields go to skipValue together with their first token; fields absent
                // from the JSON leave brands and version as they were.
                CommonUtils.skipValue(jp, token);
            }
        }
    }
}
