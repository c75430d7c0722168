/*
 * One catalog record: a cache key and its expiry date. It is written to JSON as fields "n" and "e"
 * and read back with a streaming Jackson parser in parse.
 */
package app.adcache;

import app.model.JsonWritable;

import app.util.CommonUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogEntry implements JsonWritable{

    private String cacheKey;
    private Date expiry;

    public Date getExpiry() {
        return expiry;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putString(json, "n", getCacheKey());
        CommonUtils.putIsoDate(json, "e", getExpiry());
        return json;
    }

    /**
     * Must be called with the parser on START_OBJECT and returns with it on the matching
     * END_OBJECT. Unknown fields are passed to skipValue so their nested content is consumed, and
     * a missing field leaves its value null.
     */
    public static CatalogEntry parse(JsonParser parser) throws IOException {
        JsonToken t = parser.getCurrentToken();
        if (t != JsonToken.START_OBJECT) {
            throw new JsonParseException(parser, "Unexpected token: " +
                    t, parser.getCurrentLocation());
        }
        CatalogEntry entry = new CatalogEntry();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String prop = parser.getCurrentName();
            // Moves from the FIELD_NAME token to its value before that value is read.
            t = parser.nextToken();
            if ("n".equals(prop)) {
                entry.setCacheKey(CommonUtils.readString(parser));
            } else if ("e".equals(prop)) {
                entry.setExpiry(CommonUtils.readDate(parser));
            } else {
                CommonUtils.skipValue(parser, t);
            }
        }
        return entry;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public CatalogEntry(String cacheKey, Date expiry) {
        this.cacheKey = cacheKey;
        this.expiry = expiry;
    }

    /**
     * Used by parse, which fills the fields through setters.
     */
    public CatalogEntry() {
    }
}
