/*
 * Holds one tab's configuration and converts it to and from JSON. toJson writes each field through
 * CommonUtils under a snake_case key, and readFrom reads the same keys back from a Jackson parser
 * that is positioned on the object's start, so the two key sets must stay in step. Arrays are
 * stored and returned as the same references, not copies. Keys absent from the input leave fields
 * at null, false or 0.
 */
package com.veltania.hungrynow;

import app.model.JsonReadable;
import app.model.JsonWritable;

import app.util.CommonUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import com.veltania.hungrynow.place.TabState;

import org.json.JSONException;
import org.json.JSONObject;

public class TabConfig implements JsonReadable, JsonWritable {
    private String[] countryCodes;
    private String tabImageName;
    private boolean externalImage;
    private String[] filters;
    private TabState tabState;
    private boolean closePopup;
    private int version;

    public String[] getCountryCodes() {
        return countryCodes;
    }

    public String[] getFilters() {
        return filters;
    }

    public String getTabImageName() {
        return tabImageName;
    }

    public TabState getTabState() {
        return tabState;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject answer = new JSONObject();
        CommonUtils.putStringArray(answer, "country_codes", countryCodes);
        CommonUtils.putString(answer, "tab_image_name", tabImageName);
        CommonUtils.putBoolean(answer, "is_external_image", externalImage);
        CommonUtils.putStringArray(answer, "filters", filters);
        CommonUtils.putEnum(answer, "tab_state", tabState);
        CommonUtils.putBoolean(answer, "close_popup", closePopup);
        CommonUtils.putInt(answer, "version", version);
        return answer;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void readFrom(JsonParser parser) throws IOException {
        // The caller must already have moved the parser onto START_OBJECT; any other token fails
        // at once.
        JsonToken currentToken = parser.getCurrentToken();
        if (currentToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(parser, "Unexpected token: " + currentToken, parser.getCurrentLocation());
        }
        // Each pass reads a field name, then advances onto its value so the read helpers start on
        // it; the loop ends at the object's closing brace.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            parser.nextToken();
            if ("country_codes".equals(name)) {
                setCountryCodes(CommonUtils.readStringArray(parser));
                continue;
            }
            if ("tab_image_name".equals(name)) {
                setTabImageName(CommonUtils.readString(parser));
                continue;
            }
            if ("is_external_image".equals(name)) {
                setExternalImage(CommonUtils.readBoolean(parser));
                continue;
            }
            if ("filters".equals(name)) {
                setFilters(CommonUtils.readStringArray(parser));
                continue;
            }
            if ("tab_state".equals(name)) {
                // TabState.NOT_DEFINED is passed to readEnumValue as the default value.
                setTabState(CommonUtils.readEnumValue(parser, TabState.NOT_DEFINED));
                continue;
            }
            if ("close_popup".equals(name)) {
                setClosePopup(CommonUtils.readBoolean(parser));
                continue;
            }
            if ("version".equals(name)) {
                setVersion(CommonUtils.readInt(parser));
                continue;
            }
            // Any key not listed stops reading with an exception, so every key added to toJson
            // needs a branch here; UpdateConfig skips unknown keys instead.
            throw new IllegalStateException("Unrecognized name: '" + name + "'!");
        }
    }

    public boolean isExternalImage() {
        return externalImage;
    }

    public void setClosePopup(boolean closePopup) {
        this.closePopup = closePopup;
    }

    public void setCountryCodes(String[] countryCodes) {
        this.countryCodes = countryCodes;
    }

    public void setExternalImage(boolean externalImage) {
        this.externalImage = externalImage;
    }

    public void setFilters(String[] filters) {
        this.filters = filters;
    }

    public void setTabImageName(String tabImageName) {
        this.tabImageName = tabImageName;
    }

    public void setTabState(TabState tabState) {
        this.tabState = tabState;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
