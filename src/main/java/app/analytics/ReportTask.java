/*
 * Sends one FeedbackRequest to the analytics service on a background thread. The task fills the
 * request with the stored account and device ids, the manager's last location and the cached
 * country code. It then builds a small little-endian binary header, Base64- and URL-encodes it
 * into ApiUrls.serviceUrl, and posts the request itself as JSON. A 200 reply must be a JSON object
 * whose "s" field is "OK". Nothing is returned: any failure is recorded for getError, which
 * callers read after the task ends.
 */
package app.analytics;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Base64;

import app.model.ApiUrls;
import app.model.DeviceInfo;
import app.model.FeedbackRequest;
import app.model.LocationInfo;
import app.model.Subscription;

import app.util.CommonUtils;
import app.util.GeocodeException;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class ReportTask extends AsyncTask<FeedbackRequest, Void, Void> {
    private Exception error;
    private HttpURLConnection urlConnection = null;

    public ReportTask() {
    }

    @Override
    protected Void doInBackground(FeedbackRequest... requests) {
        byte[] data;
        AnalyticsManager manager = AnalyticsManager.getInstance();
        // Without a manager there is no session id or location, so the task stops before touching
        // the network.
        if (manager == null) {
            this.error = new Exception("AnalyticsManager is not initialized!");
            return null;
        }
        FeedbackRequest request = requests[0];
        request.setAccount(new Subscription(Settings.getAccount().getUuid()));
        request.setDevice(new DeviceInfo(Settings.getDevice().getUuid()));
        Location l = manager.getLastLocation();
        // Latitude and longitude stay unset when no fix is known, and the country code stays unset
        // until location info has been stored.
        if (l != null) {
            request.setLatitude(l.getLatitude());
            request.setLongitude(l.getLongitude());
        }
        LocationInfo locationInfo = Settings.getLocationInfo();
        if (locationInfo != null) {
            request.setCountryCode(locationInfo.getCountryCode());
        }
        try {
            data = CommonUtils.getAppVersion().getBytes("UTF-8");
        } catch (Exception e) {
            // A version that cannot be read is sent as zero bytes instead of failing the report.
            data = new byte[0];
        }
        // The buffer is sized as version bytes plus 20: the two shorts take 4 bytes, which leaves
        // 16 for the session id bytes. bb.array() sends the whole backing array, so any unfilled
        // tail would go out as zeros. With version "1.2.3" the buffer is 25 bytes.
        ByteBuffer bb = ByteBuffer.allocate((data.length + 2) + 18);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) 101);
        bb.putShort((short) 2);
        bb.put(CommonUtils.uuidToBytes(manager.getSessionId()));
        bb.put(data);
        // Base64 flag 0 is the default mode, which wraps lines and ends with a newline. The
        // trailing newline is trimmed before the text is URL-encoded into the service URL.
        String postData = CommonUtils.trimTrailing(Base64.encodeToString(bb.array(), 0), '\n');
        try {
            this.urlConnection = (HttpURLConnection) new URL(String.format(Locale.ENGLISH, ApiUrls.serviceUrl, URLEncoder.encode(postData, "UTF-8"))).openConnection();
            this.urlConnection.setDoOutput(true);
            this.urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            this.urlConnection.setRequestProperty("Content-Type", "application/json");
            this.urlConnection.setConnectTimeout(20000);
            this.urlConnection.setReadTimeout(20000);
            // With doOutput set, writing the JSON body through this stream sends the request as a
            // POST before the response code is read.
            OutputStream out = this.urlConnection.getOutputStream();
            out.write(request.toJson().toString().getBytes("UTF-8"));
            out.close();
            this.urlConnection.connect();
            int responseCode = this.urlConnection.getResponseCode();
            if (responseCode == 200) {
                InputStream ins = new BufferedInputStream(this.urlConnection.getInputStream());
                if ("gzip".equals(this.urlConnection.getContentEncoding())) {
                    ins = new GZIPInputStream(ins);
                }
                JsonParser parser = new JsonFactory().createParser(ins);
                JsonToken token = parser.nextToken();
                if (token != JsonToken.START_OBJECT) {
                    throw new JsonParseException(parser, "Unexpected token: " + token, parser.getCurrentLocation());
                }
                // Each pass reads a field name and then advances to its value. Unknown fields are
                // skipped whole, so nested values do not throw the loop out of step. A reply with
                // no "s" field leaves error null.
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String attr = parser.getCurrentName();
                    token = parser.nextToken();
                    if ("s".equals(attr)) {
                        String val = parser.getText();
                        if (val == null || !val.equals("OK")) {
                            this.error = new Exception("Invalid status!");
                        }
                    } else {
                        CommonUtils.skipValue(parser, token);
                    }
                }
                parser.close();
                ins.close();
            } else if (responseCode == 500) {
                this.error = new GeocodeException("Internal server error!");
            } else {
                this.error = new Exception("Invalid status code: " + responseCode);
            }
            if (this.urlConnection != null) {
                this.urlConnection.disconnect();
                this.urlConnection = null;
            }
        } catch (Exception e2) {
            this.error = e2;
            if (this.urlConnection != null) {
                this.urlConnection.disconnect();
                this.urlConnection = null;
            }
        } catch (Throwable th) {
            if (this.urlConnection != null) {
                this.urlConnection.disconnect();
                this.urlConnection = null;
            }
            throw th;
        }
        return null;
    }

    protected Exception getError() {
        return this.error;
    }

    @Override
    protected void onCancelled(Void empty) {
        if (this.urlConnection != null) {
            this.urlConnection.disconnect();
            this.urlConnection = null;
        }
        super.onCancelled(empty);
    }
}
