package app.model2;

import com.fasterxml.jackson.core.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.JsonReadable;
import app.model.JsonWritable;

/**
 * An EditSession passes a report to MapPlace.attachReport when reporting a place.
 */
public class Report implements JsonReadable, JsonWritable {

    @Override
    public JSONObject toJson() throws JSONException {
        return null;
    }

    @Override
    public void readFrom(final JsonParser p) {
    }
}
