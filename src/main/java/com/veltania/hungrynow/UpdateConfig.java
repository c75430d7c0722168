/*
 * Holds update information — known applications, platforms, the application version, whether an
 * update is required, and a version number — and maps it to and from JSON through CommonUtils.
 * readFrom walks a Jackson object field by field and, unlike TabConfig, skips keys it does not
 * know, so input with extra keys still loads. Keys missing from the input leave fields at null,
 * false or 0.
 */
package com.veltania.hungrynow;

import app.model.JsonReadable;
import app.model.JsonWritable;
import app.model.Platform;

import app.model2.AppInfo;

import app.util.CommonUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateConfig implements JsonReadable, JsonWritable {
    private List<AppInfo> applications;
    private List<Platform> platforms;
    private String applicationVersion;
    private boolean updateRequired;
    private int version;

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public List<AppInfo> getApplications() {
        return applications;
    }

    public List<Platform> getPlatforms() {
        return platforms;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject answer = new JSONObject();
        CommonUtils.putJsonList(answer, "applications", applications);
        CommonUtils.putEnumList(answer, "platforms", platforms);
        CommonUtils.putString(answer, "application_version", applicationVersion);
        CommonUtils.putBoolean(answer, "is_update_required", updateRequired);
        CommonUtils.putInt(answer, "version", version);
        return answer;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    @Override
    public void readFrom(JsonParser parser) throws IOException {
        // The caller must already have moved the parser onto START_OBJECT; any other token throws.
        JsonToken currentToken = parser.getCurrentToken();
        if (currentToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(parser, "Unexpected token: " + currentToken, parser.getCurrentLocation());
        }
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            // The value token is kept so skipValue knows what kind of value to step over, for
            // example a whole array after START_ARRAY.
            JsonToken t = parser.nextToken();
            if ("applications".equals(name)) {
                // Each AppInfo in the list is read by CommonUtils, starting from the parser's
                // position on the list value.
                setApplications(CommonUtils.readList(parser, AppInfo.class));
                continue;
            }
            if ("platforms".equals(name)) {
                // Platform.NOT_DEFINED is passed to readEnumList as the default value.
                setPlatforms(CommonUtils.readEnumList(parser, Platform.NOT_DEFINED));
                continue;
            }
            if ("application_version".equals(name)) {
                setApplicationVersion(CommonUtils.readString(parser));
                continue;
            }
            if ("is_update_required".equals(name)) {
                setUpdateRequired(CommonUtils.readBoolean(parser));
                continue;
            }
            if ("version".equals(name)) {
                setVersion(CommonUtils.readInt(parser));
                continue;
            }
            // Unknown keys are skipped with their whole value, so reading continues at the next
            // field name.
            CommonUtils.skipValue(parser, t);
        }
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public void setApplications(List<AppInfo> applications) {
        this.applications = applications;
    }

    public void setPlatforms(List<Platform> platforms) {
        this.platforms = platforms;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
