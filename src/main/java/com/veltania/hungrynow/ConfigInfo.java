/*
 * Holds the remote configuration sections (update info, settings, FAQs, messages, ad tab, API key,
 * refresh frequency and fetch date) and converts them both ways: toJson builds an org.json object
 * for storage and readFrom fills the fields from a Jackson streaming parser. Both use the same
 * keys, so a stored object reads back into the same fields, with the date kept as epoch
 * milliseconds.
 */
package com.veltania.hungrynow;

import app.model.JsonReadable;
import app.model.JsonWritable;
import app.model2.Category;
import app.util.CommonUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigInfo implements JsonReadable, JsonWritable {
    private List<Category> messages;
    private UpdateConfig applicationInfo;
    private SettingsInfo settingsInfo;
    private FaqInfo faqInfo;
    private TabConfig adInfo;
    private String apiKey;
    /**
     * Minimum age in days before AppConfig fetches again, compared with the days between date and
     * now.
     */
    private int frequency;
    /**
     * Starts at the epoch so a new instance is already old enough to trigger a fetch.
     */
    private Date date = new Date(0);

    public TabConfig getAdInfo() {
        return adInfo;
    }

    public String getApiKey() {
        return apiKey;
    }

    public UpdateConfig getApplicationInfo() {
        return applicationInfo;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putJson(json, "application_info", applicationInfo);
        CommonUtils.putJson(json, "settings_info", settingsInfo);
        CommonUtils.putJson(json, "faqs_info", getFaqInfo());
        CommonUtils.putJsonList(json, "messages", getMessages());
        CommonUtils.putJson(json, "ad_info", adInfo);
        CommonUtils.putString(json, "api_key", apiKey);
        CommonUtils.putInt(json, "frequency", frequency);
        CommonUtils.putLong(json, "date", date.getTime());
        return json;
    }

    public FaqInfo getFaqInfo() {
        return faqInfo;
    }

    @Override
    public void readFrom(JsonParser jp) throws IOException {
        final JsonToken current = jp.getCurrentToken();

        if (current != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + current, jp.getCurrentLocation());
        }

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String name = jp.getCurrentName();
            final JsonToken token = jp.nextToken();

            if ("application_info".equals(name)) {
                setApplicationInfo(CommonUtils.readObject(jp, UpdateConfig.class));
            } else if ("settings_info".equals(name)) {
                setSettingsInfo(CommonUtils.readObject(jp, SettingsInfo.class));
            } else if ("faqs_info".equals(name)) {
                setFaqInfo(CommonUtils.readObject(jp, FaqInfo.class));
            } else if ("messages".equals(name)) {
                setMessages(CommonUtils.readList(jp, Category.class));
            } else if ("ad_info".equals(name)) {
                setAdInfo(CommonUtils.readObject(jp, TabConfig.class));
            } else if ("api_key".equals(name)) {
                setApiKey(CommonUtils.readString(jp));
            } else if ("frequency".equals(name)) {
                setFrequency(CommonUtils.readInt(jp));
            } else if ("date".equals(name)) {
                // Read back from the milliseconds that toJson writes.
                setDate(new Date(CommonUtils.readLong(jp)));
            } else {
                CommonUtils.skipValue(jp, token);
            }
        }
    }

    public int getFrequency() {
        return frequency;
    }

    public List<Category> getMessages() {
        return messages;
    }

    public SettingsInfo getSettingsInfo() {
        return settingsInfo;
    }

    public void setAdInfo(TabConfig adInfo) {
        this.adInfo = adInfo;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setApplicationInfo(UpdateConfig applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFaqInfo(FaqInfo faqInfo) {
        this.faqInfo = faqInfo;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setMessages(List<Category> messages) {
        this.messages = messages;
    }

    public void setSettingsInfo(SettingsInfo settingsInfo) {
        this.settingsInfo = settingsInfo;
    }
}
