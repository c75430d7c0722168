/*
 * Holds a survey with an id and per-language question and answer maps. readFrom fills it from a
 * streaming Jackson parser, and toJson writes the same three keys to an org.json object.
 * getLocalizedQuestion picks the question for the current language and falls back to another
 * entry.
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

public class Survey implements JsonReadable, JsonWritable {

    private int id;

    private Map<String, String> localeQuestions;

    private Map<String, String> localeAnswers;

    public int getId() {
        return id;
    }

    public Map<String, String> getLocaleQuestions() {
        return localeQuestions;
    }

    public void setId(int value) {
        id = value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        CommonUtils.putInt(data, "id", id);
        CommonUtils.putStringMap(data, "locale_questions", localeQuestions);
        CommonUtils.putStringMap(data, "locale_answers", localeAnswers);

        return data;
    }

    public void setLocaleAnswers(Map<String, String> value) {
        localeAnswers = value;
    }

    @Override
    public void readFrom(JsonParser reader) throws IOException {
        // Requires the parser to be positioned on START_OBJECT. The loop reads each name, steps to
        // its value and skips unknown keys whole, leaving absent fields unchanged.
        JsonToken currentToken = reader.getCurrentToken();
        if (currentToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(reader, "Unexpected token: " + currentToken, reader.getCurrentLocation());
        }

        while (reader.nextToken() != JsonToken.END_OBJECT) {
            String name = reader.getCurrentName();
            JsonToken token = reader.nextToken();

            if ("id".equals(name)) {
                setId(CommonUtils.readInt(reader));
            } else if ("locale_questions".equals(name)) {
                setLocaleQuestions(CommonUtils.readStringMap(reader));
            } else if ("locale_answers".equals(name)) {
                setLocaleAnswers(CommonUtils.readStringMap(reader));
            } else {
                CommonUtils.skipValue(reader, token);
            }
        }
    }

    public void setLocaleQuestions(Map<String, String> value) {
        localeQuestions = value;
    }

    /**
     * Returns the question in the current language, or the first available one.
     */
    public String getLocalizedQuestion() {
        // A null or empty map yields null.
        if (getLocaleQuestions() == null || getLocaleQuestions().size() <= 0) {
            return null;
        }
        // The language code is upper-cased, so "fr" looks up "FR". A missing or blank entry falls
        // back to the first value the map's iterator yields, which is not itself checked.
        String language = CommonUtils.getLanguage().toUpperCase(Locale.getDefault());
        String text = getLocaleQuestions().get(language);
        if (!CommonUtils.isBlank(text)) {
            return text;
        }
        return getLocaleQuestions().values().iterator().next();
    }
}
