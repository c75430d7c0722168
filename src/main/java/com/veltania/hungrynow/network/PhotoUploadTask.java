/*
 * Uploads a photo on a background thread. doInBackground builds the header from the photo place
 * type, a constant 1, the service type and the client id, and puts it Base64- and URL-encoded into
 * the service URL. It then posts the payload and reads a JSON reply that may only hold the status
 * field "s". Every failure, from a missing AnalyticsManager to an unexpected reply, is stored in
 * the error field instead of being thrown.
 */
package com.veltania.hungrynow.network;

import android.os.AsyncTask;
import android.util.Base64;

import app.analytics.AnalyticsManager;

import app.model2.ServiceType;

import app.util.CommonUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import com.veltania.hungrynow.place.ApiEndpoints;
import com.veltania.hungrynow.place.PlaceType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Posts one photo, with a 22-byte header sent as Base64 in the URL and the payload as the JSON body.
 * The outcome is exposed only through getError; doInBackground always returns null.
 */
public class PhotoUploadTask extends AsyncTask<PhotoUpload, Void, Void> {

    /**
     * Kept in a field so onCancelled can reach it; the finally block clears it after each run.
     */
    private HttpURLConnection connection = null;
    private Exception error;

    @Override
    protected Void doInBackground(PhotoUpload... array) {
        // Without an AnalyticsManager nothing is sent and the task ends with that error.
        if (AnalyticsManager.getInstance() == null) {
            error = new Exception("AnalyticsManager is not initialized!");
            return null;
        }

        // => Header: place type | marker type | service type | client id

        PhotoUpload request = array[0];

        // The header is 2 + 2 + 2 + 16 = 22 bytes, with little-endian shorts. The client id must
        // give exactly 16 bytes: more overflows the buffer, fewer leaves trailing zeros.
        ByteBuffer buffer = ByteBuffer.allocate(22);
        // Byte order only affects the three shorts; the 16 client id bytes are written as
        // uuidToBytes returns them.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Codes are cast to short, so only their low 16 bits reach the header.
        buffer.putShort((short) PlaceType.MARKER_PHOTO.getCode()); // 2
        buffer.putShort((short) 1); // 2
        buffer.putShort((short) ServiceType.HUNGRY_NOW.getValue()); // 2
        // 16 bytes; client id
        buffer.put(CommonUtils.uuidToBytes(request.clientId));

        // 22 bytes encode to 32 Base64 characters ending in "==". DEFAULT appends a newline, which
        // is trimmed here; URL encoding then escapes '+', '/' and '='.
        String base64 = CommonUtils.trimTrailing(Base64.encodeToString(buffer.array(), Base64.DEFAULT), '\n');
        try {
            // serviceUrl is used as a format string that takes the encoded header as its only
            // argument.
            String urlTemplate = ApiEndpoints.serviceUrl;
            final String url = String.format(Locale.ENGLISH,
                    urlTemplate,
                    URLEncoder.encode(base64, "UTF-8"));

            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            // setDoOutput makes this a POST. getOutputStream already connects, so the connect()
            // call below has no further effect.
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Content-Type", "application/json");
            // 20 * 1000 ms is 20 seconds, for connecting and for reading each.
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(20 * 1000);
            // => Write payload!
            OutputStream os = connection.getOutputStream();
            // The payload bytes are written unchanged; a null payload throws here and ends up as
            // the error.
            os.write(request.payload);
            os.close();

            connection.connect();
            // Any status other than 200 becomes an IOException, and the body is left unread.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                if ("gzip".equals(connection.getContentEncoding())) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                JsonFactory jsonFactory = new JsonFactory();
                JsonParser jp = jsonFactory.createParser(inputStream);
                JsonToken nt = jp.nextToken();
                // A reply that is not a JSON object throws JsonParseException, which the catch
                // below stores as the error.
                if (nt == JsonToken.START_OBJECT) {
                    // An empty object {} leaves error null, so it counts as success.
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String name = jp.getCurrentName();
                        jp.nextToken();

                        // Any field other than "s" throws and becomes the error, and the status
                        // must be exactly OK.
                        if ("s".equals(name)) {
                            String status = jp.getText();
                            // A bad status sets the error but the loop goes on; a later unknown
                            // field then replaces it, so {"s":"FAIL","x":1} ends with the
                            // IllegalStateException.
                            if (status == null || !status.equals("OK")) {
                                error = new Exception("Invalid status!");
                            }
                        } else
                            throw new IllegalStateException("Unrecognized name: '" + name + "'!");
                    }
                } else {
                    throw new JsonParseException(jp, "Unexprected token: " + nt, jp.getCurrentLocation());
                }
                jp.close();
                inputStream.close();
            } else
                error = new IOException("Invalid status code: " + code);
        } catch (IOException ex) {
            // Both catches just store the exception, so the most recent failure is the one
            // getError returns.
            error = ex;
        } catch (Exception ex) {
            error = ex;
        } finally {
            // Runs on success and failure alike, so the connection is always released before the
            // task returns.
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }

        return null;
    }

    /**
     * Null after a successful upload; read it once doInBackground has finished, for example in
     * onPostExecute.
     */
    protected Exception getError() {
        return error;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        super.onCancelled(aVoid);
    }
}
