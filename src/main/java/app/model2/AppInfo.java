/*
 * Holds the description of one service app and converts it to and from JSON: toJson writes the
 * same keys that readFrom accepts, so an instance survives a round trip. readFrom uses a Jackson
 * streaming parser placed on the opening brace and fills fields through the setters.
 * getLocalizedTitle chooses a title for the device language, and getCacheKey builds a key from the
 * type number and that language.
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

public class AppInfo implements JsonReadable, JsonWritable
{
	private String version;
	private Map<String, String> titles;
	private String[] countryCodes;
	private String textColor;
	private ServiceType type;
	private String appId;

	public String getAppId() {
		return appId;
	}

	public ServiceType getType() {
		return type;
	}

	public String[] getCountryCodes() {
		return countryCodes;
	}

	/**
	 * With type GAS_NOW (value 2) and an English locale this yields "Application_2_en"; "**"
	 * stands in when no default locale is set.
	 */
	public String getCacheKey()
	{
		return String.format(Locale.US, "Application_%d_%s",
			getType().getValue(),
			Locale.getDefault() != null ?
				Locale.getDefault().getLanguage() : "**");
	}

	@Override public JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();

		CommonUtils.putEnum(json, "type", type);
		CommonUtils.putString(json, "app_id", appId);
		CommonUtils.putString(json, "version", version);
		CommonUtils.putStringMap(json, "titles", titles);
		CommonUtils.putStringArray(json, "country_codes", countryCodes);
		CommonUtils.putString(json, "text_color", textColor);

		return json;
	}

	public String getTextColor()
	{
		return textColor;
	}

	/**
	 * The parser must sit on START_OBJECT, or a JsonParseException is thrown; on return it sits on
	 * the matching END_OBJECT.
	 */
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
			// Steps from the field name onto its value, so each reader below starts on the value
			// token.
			parser.nextToken();

			if ("type".equals(name)) {
				// NOT_DEFINED is handed to the reader as the fallback type.
				setType(CommonUtils.readEnumValue(parser, ServiceType.NOT_DEFINED));
			}
			else if ("app_id".equals(name)) {
				setAppId(CommonUtils.readString(parser));
			}
			else if ("version".equals(name)) {
				setVersion(CommonUtils.readString(parser));
			}
			else if ("titles".equals(name)) {
				setTitles(CommonUtils.readStringMap(parser));
			}
			else if ("country_codes".equals(name)) {
				setCountryCodes(CommonUtils.readStringArray(parser));
			}
			else if ("text_color".equals(name)) {
				setTextColor(CommonUtils.readString(parser));
			}
			else {
				// Unknown keys are skipped, so new fields from the server do not break reading.
				CommonUtils.skipValue(parser, token);
			}
		}
	}

	/**
	 * Titles are keyed by upper-case language code, e.g. "en" looks up "EN", and "**" is the
	 * fallback entry; the result is null when titles is null or neither key is present.
	 */
	public String getLocalizedTitle()
	{
		String title = null;

		if (titles != null)
		{
			Locale locale = Locale.getDefault();

			if (locale != null)
			{
				String lang = locale.getLanguage();

				if (lang != null) {
					title = titles.get(lang.toUpperCase(locale));
				}

				if (title == null) {
					title = titles.get("**");
				}
			}
		}

		return title;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setType(ServiceType type) {
		this.type = type;
	}

	public void setCountryCodes(String[] countryCodes) {
		this.countryCodes = countryCodes;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public void setTitles(Map<String, String> titles) {
		this.titles = titles;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
