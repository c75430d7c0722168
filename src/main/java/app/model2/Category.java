/*
 * Describes a category with an id, a target, a use count and per-language title and description
 * maps. readFrom fills it field by field from a streaming Jackson parser, and toJson writes the
 * same five keys to an org.json object. getLocalizedTitle and getLocalizedDescription pick the
 * entry for the current language code and fall back to another entry when that one is missing or
 * blank.
 */
package app.model2;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.JsonReadable;
import app.model.JsonWritable;
import app.util.CommonUtils;

public class Category implements JsonReadable, JsonWritable {

    private int id;

    private Map<String, String> titles;

    private Map<String, String> descriptions;

    private int target;

    private int useCount;

    /**
     * Returns the description in the current language, or the first available one.
     */
    public String getLocalizedDescription() {
        // A null or empty map yields null; otherwise the method returns an entry taken from the
        // map.
        if (getDescriptions() == null || getDescriptions().size() <= 0) {
            return null;
        }
        // The language code is upper-cased before the lookup, so a code "de" reads the key "DE";
        // map keys must be stored in upper case to match.
        String language = CommonUtils.getLanguage().toUpperCase(Locale.getDefault());
        String text = getDescriptions().get(language);
        if (!CommonUtils.isBlank(text)) {
            return text;
        }
        // The fallback is whichever value the map's iterator yields first, and that entry is not
        // checked for blankness.
        return getDescriptions().values().iterator().next();
    }

    public int getId() {
        return id;
    }

    public Map<String, String> getDescriptions() {
        return descriptions;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        CommonUtils.putInt(data, "id", this.getId());
        CommonUtils.putInt(data, "target", this.getTarget());
        CommonUtils.putInt(data, "use_count", this.getUseCount());
        CommonUtils.putStringMap(data, "locale_titles", this.getTitles());
        CommonUtils.putStringMap(data, "locale_descriptions", this.getDescriptions());

        return data;
    }

    public int getTarget() {
        return target;
    }

    @Override
    public void readFrom(JsonParser reader) throws IOException {
        // The parser must already sit on START_OBJECT when this is called; any other token raises
        // JsonParseException.
        JsonToken currentToken = reader.getCurrentToken();
        if (currentToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(reader, "Unexpected token: " + currentToken, reader.getCurrentLocation());
        }

        // Each pass reads a field name and then advances to its value. The read helpers consume
        // that value, so the next nextToken lands on the following name or on END_OBJECT.
        while (reader.nextToken() != JsonToken.END_OBJECT) {
            String name = reader.getCurrentName();
            JsonToken token = reader.nextToken();

            if ("id".equals(name)) {
                setId(CommonUtils.readInt(reader));
            } else if ("target".equals(name)) {
                setTarget(CommonUtils.readInt(reader));
            } else if ("use_count".equals(name)) {
                setUseCount(CommonUtils.readInt(reader));
            } else if ("locale_titles".equals(name)) {
                setTitles(CommonUtils.readStringMap(reader));
            } else if ("locale_descriptions".equals(name)) {
                setDescriptions(CommonUtils.readStringMap(reader));
            } else {
                // Unknown keys are skipped together with their whole value, so extra fields in the
                // input do not break parsing; absent keys leave the current field values in place.
                CommonUtils.skipValue(reader, token);
            }
        }
    }

    /**
     * Returns the title in the current language, or the first available one.
     */
    public String getLocalizedTitle() {
        // Same lookup and fallback as getLocalizedDescription, applied to the titles map.
        if (getTitles() == null || getTitles().size() <= 0) {
            return null;
        }
        String language = CommonUtils.getLanguage().toUpperCase(Locale.getDefault());
        String text = getTitles().get(language);
        if (!CommonUtils.isBlank(text)) {
            return text;
        }
        return getTitles().values().iterator().next();
    }

    public int getUseCount() {
        return useCount;
    }

    public void setId(int i) {
        this.id = i;
    }

    public void setDescriptions(Map<String, String> map) {
        this.descriptions = map;
    }

    public void setTitles(Map<String, String> map) {
        this.titles = map;
    }

    public void setTarget(int i) {
        this.target = i;
    }

    public void setUseCount(int i) {
        this.useCount = i;
    }
}
