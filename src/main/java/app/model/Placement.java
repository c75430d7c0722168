/*
 * Records one ad placement: the ad, its size, the kind of interaction and when it happened, under
 * one-letter JSON keys. toJson nests the ad under "a" through its own serialization; readFrom
 * hands that value to CommonUtils.readObject with Ad.class while the parser is on the ad value's
 * first token.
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

public class Placement implements JsonReadable, JsonWritable {
    private Ad ad;
    private AdSize adSize;
    private InteractionType interactionType;
    private Date date;

    public Ad getAd() {
        return ad;
    }

    public Date getDate() {
        return date;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public InteractionType getInteractionType() {
        return interactionType;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putJson(json, "a", getAd());
        CommonUtils.putEnum(json, "f", getAdSize());
        CommonUtils.putEnum(json, "t", getInteractionType());
        CommonUtils.putIsoDate(json, "d", getDate());
        return json;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    @Override
    public void readFrom(JsonParser jsonParser) throws IOException {
        JsonToken jsonToken = jsonParser.getCurrentToken();
        if (jsonToken != JsonToken.START_OBJECT) {
            // The current token must already be START_OBJECT; readFrom never advances onto it
            // itself.
            throw new JsonParseException(jsonParser, "Unexpected token: " + jsonToken, jsonParser.getCurrentLocation());
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            // The parser now sits on the value; each reader below is called from here, and
            // skipValue receives this token for unknown keys.
            jsonToken = jsonParser.nextToken();
            if ("a".equals(fieldName)) {
                setAd(CommonUtils.readObject(jsonParser, Ad.class));
                continue;
            }
            if ("f".equals(fieldName)) {
                // Size and interaction type are read back as enums, each passing its NOT_DEFINED
                // constant (value 0) to readEnumValue.
                setAdSize(CommonUtils.readEnumValue(jsonParser, AdSize.NOT_DEFINED));
                continue;
            }
            if ("t".equals(fieldName)) {
                setInteractionType(CommonUtils.readEnumValue(jsonParser, InteractionType.NOT_DEFINED));
                continue;
            }
            if ("d".equals(fieldName)) {
                // Written with putIsoDate and read with readDate under the same "d" key; the two
                // must stay paired.
                setDate(CommonUtils.readDate(jsonParser));
                continue;
            }
            CommonUtils.skipValue(jsonParser, jsonToken);
        }
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setInteractionType(InteractionType interactionType) {
        this.interactionType = interactionType;
    }
}
