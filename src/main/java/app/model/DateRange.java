/*
 * Holds a start and end date and moves them through JSON as six-digit day strings under "d" and
 * "e". Both directions use one yyMMdd formatter kept per thread, so the time of day is dropped on
 * write and days are counted in UTC.
 */
package app.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

public class DateRange implements JsonReadable, JsonWritable {
    /**
     * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance instead of
     * sharing one static formatter.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.US);
            // Fixing UTC keeps the day independent of the device's zone; in zones west of UTC, a
            // late-evening local time falls on the next UTC day.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat;
        }
    };

    /**
     * Returns the calling thread's shared instance; altering its pattern or zone would affect
     * every later use on that thread.
     */
    public static SimpleDateFormat getDateFormat() {
        return dateFormatHolder.get();
    }

    private Date startDate;
    private Date endDate;

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        CommonUtils.putDate(json, "d", getStartDate(), getDateFormat());
        CommonUtils.putDate(json, "e", getEndDate(), getDateFormat());
        return json;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public void readFrom(JsonParser jsonParser) throws IOException {
        JsonToken jsonToken = jsonParser.getCurrentToken();
        if (jsonToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(jsonParser, "Unexpected token: " + jsonToken, jsonParser.getCurrentLocation());
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonToken = jsonParser.nextToken();
            if ("d".equals(fieldName)) {
                // Reads with the same per-thread formatter and pattern that toJson writes with, so
                // the two keys stay in one format.
                setStartDate(CommonUtils.readDateFormatted(jsonParser, getDateFormat()));
                continue;
            }
            if ("e".equals(fieldName)) {
                setEndDate(CommonUtils.readDateFormatted(jsonParser, getDateFormat()));
                continue;
            }
            CommonUtils.skipValue(jsonParser, jsonToken);
        }
    }
}
