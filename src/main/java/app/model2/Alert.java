/*
 * Holds two counters, a date and a list of integer ids, and converts them to and from a compact
 * JSON object. fromJson builds an instance from a JSON string, and toJson writes the same four
 * keys back, so its output can be read again by fromJson. The short keys "t" and "u" map to
 * showCount and showsSinceDismissal.
 */
package app.model2;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.JsonWritable;
import app.util.CommonUtils;

public class Alert implements JsonWritable {

    private int showsSinceDismissal;

    private int showCount;

    private Date date;

    private ArrayList<Integer> ids;

    public static Alert fromJson(String value) throws JSONException {
        // A null or blank input yields null instead of an instance, so callers must check the
        // result before using it.
        if (CommonUtils.isBlank(value)) {
            return null;
        }
        JSONObject data = new JSONObject(value);
        Alert result = new Alert();
        // Each key is read through a CommonUtils opt helper, and these key names must stay in step
        // with the ones toJson writes.
        result.setShowCount(CommonUtils.optInt(data, "t"));
        result.setShowsSinceDismissal(CommonUtils.optInt(data, "u"));
        result.setDate(CommonUtils.optDate(data, "d"));
        result.setIds(CommonUtils.optIntList(data, "ids"));
        return result;
    }

    public Date getDate() {
        return date;
    }

    public ArrayList<Integer> getIds() {
        return ids;
    }

    public int getShowCount() {
        return showCount;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        CommonUtils.putInt(data, "t", getShowCount());
        CommonUtils.putInt(data, "u", getShowsSinceDismissal());
        CommonUtils.putIsoDate(data, "d", getDate());
        CommonUtils.putIntList(data, "ids", getIds());

        return data;
    }

    public int getShowsSinceDismissal() {
        return showsSinceDismissal;
    }

    public void setDate(Date value) {
        date = value;
    }

    public void setIds(ArrayList<Integer> value) {
        ids = value;
    }

    public void setShowCount(int value) {
        showCount = value;
    }

    public void setShowsSinceDismissal(int value) {
        showsSinceDismissal = value;
    }
}
