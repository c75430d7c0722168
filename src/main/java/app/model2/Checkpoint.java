/*
 * Holds a count, a label, and created and modified dates, and maps them to and from a JSON object
 * under one-letter keys. parse reads exactly the keys that toJson writes, so any key change must
 * be made in both places.
 */
package app.model2;

import app.model.JsonWritable;
import app.util.CommonUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Checkpoint implements JsonWritable {
  public static Checkpoint parse(String value) throws JSONException {
    // Blank text gives null rather than an empty Checkpoint, while text that is not a JSON object
    // makes the JSONObject constructor throw JSONException.
    if (CommonUtils.isBlank(value)) {
      return null;
    }

    JSONObject jo = new JSONObject(value);

    Checkpoint r = new Checkpoint();
    r.setCount(CommonUtils.optInt(jo, "u"));
    r.setCreated(CommonUtils.optDate(jo, "r"));
    r.setLabel(CommonUtils.optString(jo, "v"));
    r.setModified(CommonUtils.optDate(jo, "d"));

    return r;
  }

  private int count;
  private Date created;
  private String label;
  private Date modified;

  public Date getModified() {
    return modified;
  }

  public Date getCreated() {
    return created;
  }

  public int getCount() {
    return count;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject jo = new JSONObject();

    CommonUtils.putInt(jo, "u", getCount());
    CommonUtils.putIsoDate(jo, "r", getCreated());
    CommonUtils.putString(jo, "v", getLabel());
    CommonUtils.putIsoDate(jo, "d", getModified());

    return jo;
  }

  public String getLabel() {
    return label;
  }

  public void setModified(Date modified) {
    this.modified = modified;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setLabel(String label) {
    this.label = label;
  }
}
