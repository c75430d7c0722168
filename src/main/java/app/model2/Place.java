/*
 * Holds a named place with an optional location and converts it to and from compact JSON with the
 * one-letter keys i (id), t (name) and l (location). readFrom requires the parser to be on the
 * object's opening brace and reads until the closing one, sending each known key to a setter and
 * skipping the rest. The location is written as a single text value of latitude and longitude.
 */
package app.model2;

import android.location.Location;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

import app.model.JsonReadable;
import app.model.JsonWritable;
import app.util.CommonUtils;

public class Place implements JsonReadable, JsonWritable
{
	private String id;
	private String name;
	private Location location;

	// ---- accessing ---- //

	public Location getLocation() {
		return location;
	}


	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	// ---- modifying ---- //

	public void setLocation(Location location) {
		this.location = location;
	}

	@Override public JSONObject toJson()
	{
		JSONObject json = new JSONObject();

		CommonUtils.putString(json, "i", getId());
		CommonUtils.putString(json, "t", getName());

		if (getLocation() != null)
		{
			// Locale.US keeps the decimal point a dot on any device, e.g. "48.858370,2.294481",
			// with six decimals each.
			String text = String.format(Locale.US, "%.6f,%.6f",
						getLocation().getLatitude(),
						getLocation().getLongitude());
			CommonUtils.putString(json, "l", text);
		}

		return json;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override public void readFrom(JsonParser parser)
		throws IOException
	{
		JsonToken token = parser.getCurrentToken();

		if (token != JsonToken.START_OBJECT)
		{
			throw new JsonParseException(parser,
					"Unexpected token: " + token,
					parser.getCurrentLocation());
		}

		while (parser.nextToken() != JsonToken.END_OBJECT)
		{
			String name = parser.getCurrentName();
			// The value token is kept so that skipValue receives the token of the value being
			// skipped.
			token = parser.nextToken();

			if ("i".equals(name)) {
				setId(CommonUtils.readString(parser));
			}
			else if ("t".equals(name)) {
				setName(CommonUtils.readString(parser));
			}
			else if ("l".equals(name)) {
				setLocation(CommonUtils.readLocation(parser));
			}
			else {
				CommonUtils.skipValue(parser, token);
			}
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the name, so a place without a name prints as null.
	 */
	@Override public String toString() {
		return getName();
	}
}
