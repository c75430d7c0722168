/*
 * Uploads stored session telemetry and returns the AdBundle the service answers with.
 * doInBackground builds a little-endian binary header from the first SessionInfo, Base64-encodes
 * it into ApiUrls.serviceUrl, and posts the sessions as a JSON array. A 200 reply is parsed into
 * an AdBundle. Any other status or exception leaves the result null and sets the error read
 * through getError. getRequest returns the SessionInfo taken at the start of doInBackground.
 */
package app.analytics;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import app.model.AdBundle;
import app.model.ApiUrls;
import app.model.Platform;
import app.model.LocationInfo;

import app.util.CommonUtils;
import app.util.GeocodeException;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class SessionUploadTask extends AsyncTask<SessionInfo, Void, AdBundle> {
    private static final String TAG = SessionUploadTask.class.getSimpleName();
    private HttpURLConnection connection;
    private Exception error;
    private SessionInfo request;

    public SessionUploadTask() {
        this.connection = null;
    }

    @Override
    protected AdBundle doInBackground(SessionInfo... params) {
        JsonParser parser;
        this.request = params[0];
        String version = CommonUtils.getAppVersion();
        // 50 bytes plus room for the version's UTF-8 bytes; only the bytes up to the final position
        // are sent. Two shorts, 8 tick bytes, the session id, a length byte and the version come
        // before the optional block.
        ByteBuffer bb = ByteBuffer.allocate(50 + 3 * version.length());
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) 100);
        bb.putShort((short) 3);
        bb.putLong(CommonUtils.toTicks(new Date()));
        bb.put(CommonUtils.uuidToBytes(this.request.sessionId));
        // The length byte comes before the version text so its end can be found. It counts
        // characters, which matches the UTF-8 byte count only for ASCII versions.
        bb.put((byte) version.length());
        try {
            bb.put(version.getBytes("UTF-8"));
            // The optional block is appended only when at least one tracking flag is on; otherwise
            // the header ends after the version. Language bytes follow the two flag bytes, and a
            // country code is added only when it is exactly two characters long.
            if (this.request.adTracking || this.request.locationTracking) {
                bb.putShort((short) Platform.ANDROID.getValue());
                bb.put((byte) (this.request.adTracking ? 1 : 0));
                bb.put((byte) (this.request.locationTracking ? 1 : 0));
                bb.put(CommonUtils.getLanguage().getBytes("UTF-8"));
                LocationInfo locationInfo = Settings.getLocationInfo();
                if (!(locationInfo == null || locationInfo.getCountryCode() == null || locationInfo.getCountryCode().length() != 2)) {
                    bb.put(locationInfo.getCountryCode().getBytes("UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only the written prefix is sent, not the whole backing array. With version "1.0" and
        // both flags off, that is 16 bytes plus the session id bytes. The optional block adds 4
        // bytes plus the language and country bytes.
        int size = bb.position();
        byte[] tmp = new byte[size];
        ((Buffer) bb).rewind();
        // The rewind above is called through Buffer, whose rewind exists on every Java version;
        // ByteBuffer declares its own override only from Java 9.
        bb.get(tmp, 0, size);
        // Flag 2 is Base64.NO_WRAP, so the output has no line breaks to trim before URL-encoding.
        String postData = Base64.encodeToString(tmp, 2);
        AdBundle result = null;
        try {
            String url = String.format(Locale.ENGLISH, ApiUrls.serviceUrl, URLEncoder.encode(postData, "UTF-8"));
            // The full URL, including the encoded header, goes to the verbose log, and the session
            // JSON is serialized a second time below just for logging.
            Log.v(TAG, url);
            this.connection = (HttpURLConnection) new URL(url).openConnection();
            this.connection.setDoOutput(true);
            this.connection.setRequestProperty("Accept-Encoding", "gzip");
            this.connection.setRequestProperty("Content-Type", "application/json");
            this.connection.setConnectTimeout(20000);
            this.connection.setReadTimeout(20000);
            OutputStream out = this.connection.getOutputStream();
            out.write(CommonUtils.toJsonArrayString(this.request.sessions).getBytes("UTF-8"));
            out.close();
            Log.v(TAG, "Session: " + CommonUtils.toJsonArrayString(this.request.sessions));
            this.connection.connect();
            int responseCode = this.connection.getResponseCode();
            if (responseCode == 200) {
                InputStream ins = new BufferedInputStream(this.connection.getInputStream());
                if ("gzip".equals(this.connection.getContentEncoding())) {
                    ins = new GZIPInputStream(ins);
                }
                parser = new JsonFactory().createParser(ins);
                // Moves the parser onto the first token so that AdBundle.readFrom starts at the
                // reply's top-level value.
                parser.nextToken();
                result = new AdBundle();
                result.readFrom(parser);
                parser.close();
                ins.close();
            } else {
                // A 500 becomes GeocodeException and any other code becomes a plain Exception; in
                // both cases result stays null.
                if (responseCode == 500) {
                    this.error = new GeocodeException("Internal server error!");
                } else {
                    this.error = new Exception("Invalid status code: " + responseCode);
                }
            }
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }
        } catch (Exception e2) {
            this.error = e2;
            // A failure after the AdBundle was created, such as while closing the parser, still
            // discards it.
            result = null;
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }
        } catch (Throwable th) {
            // Errors are rethrown without being recorded, after the connection is released.
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }
            throw th;
        }
        return result;
    }

    protected Exception getError() {
        return this.error;
    }

    protected SessionInfo getRequest() {
        return this.request;
    }

    @Override
    protected void onCancelled(AdBundle adBundle) {
        // Releases any connection still held at cancel time before the AsyncTask cancel handling
        // runs.
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
        super.onCancelled(adBundle);
    }
}
