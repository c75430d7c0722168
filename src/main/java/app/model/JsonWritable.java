/*
 * Contract for models that serialize themselves into a new org.json JSONObject.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonWritable {
    JSONObject toJson() throws JSONException;
}
