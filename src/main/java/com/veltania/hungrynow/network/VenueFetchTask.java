/*
 * Builds one encoded venue search request from a SearchRequest, sends it on the AsyncTask
 * background thread, and returns the parsed venues. doInBackground packs the request fields into a
 * little-endian byte record and Base64-encodes it into the service URL. It derives a byte key from
 * that URL and the rounded coordinates, and reads the octet-stream response through XorInputStream
 * with that key before parsing it with Jackson. Failures are not thrown: they are kept in the
 * error field and read back through getError(), and a content-type mismatch also keeps the URL for
 * getLastUrl(). The connection field is shared with onCancelled so that a cancel can disconnect a
 * request that is still running.
 */
package com.veltania.hungrynow.network;

import android.os.AsyncTask;
import android.util.Base64;

import app.analytics.AnalyticsManager;
import app.util.CommonUtils;
import app.util.GeocodeException;
import app.util.UrlEncoder;
import app.billing.XorInputStream;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.SearchRequest;
import com.veltania.hungrynow.place.ApiEndpoints;
import com.veltania.hungrynow.place.PlaceType;
import com.veltania.hungrynow.place.Venue;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class VenueFetchTask extends AsyncTask<Void, Void, List<Venue>> {
    private final SearchRequest request;
    /**
     * Set only when a 200 response has the wrong content type, so callers can report which URL
     * failed.
     */
    private String lastUrl;
    /**
     * Holds the failure from the last run; a null list with a null error means the request was
     * skipped for a blank country code.
     */
    private Exception error;
    /**
     * Written on the background thread and cleared by both the finally block and onCancelled,
     * whichever runs first.
     */
    private HttpURLConnection connection = null;

    public VenueFetchTask(SearchRequest request) {
        this.request = request;
    }

    /**
     * Accepts only a top-level JSON array and lets CommonUtils.readList map its elements to Venue;
     * any other first token fails with a JsonParseException.
     */
    private List<Venue> parseVenues(final InputStream is) throws IOException {
        final JsonFactory jsonFactory = new JsonFactory();
        final JsonParser jp = jsonFactory.createParser(is);

        final JsonToken token = jp.nextToken();
        if (token != JsonToken.START_ARRAY)
            throw new JsonParseException(jp, "Unexpected token: " + token, jp.getCurrentLocation());

        final List<Venue> list = CommonUtils.readList(jp, Venue.class);

        jp.close();
        return list;
    }

    @SuppressWarnings("resource")
    @Override
    protected List<Venue> doInBackground(final Void... params) {
        // A blank country code returns null without setting error, so this case looks different
        // from a failure to callers.
        if (CommonUtils.isBlank(request.countryCode)) {
            return null;
        }

        List<Venue> list = null;
        try {
            // Locale.US keeps '.' as the decimal separator so Double.valueOf can parse the
            // formatted text back; six decimals with HALF_EVEN rounding fixes the coordinates used
            // both in the payload and in the key.
            final DecimalFormat decf = new DecimalFormat("#.000000",
                    new DecimalFormatSymbols(Locale.US));
            decf.setRoundingMode(RoundingMode.HALF_EVEN);
            final double reqLat = request.location.getLatitude();
            final double reqLng = request.location.getLongitude();
            final double offsetLat = Double.valueOf(decf.format(reqLat));
            final double offsetLng = Double.valueOf(decf.format(reqLng));
            // Offsets are stored as integer millionths, e.g. latitude 48.123456789 formats to
            // 48.123457, and (48.123457 - 48.8674) * 1E06 rounds to -743943.
            final int lat = (int) Math.round((offsetLat - 48.8674) * 1E06);
            final int lng = (int) Math.round((offsetLng - 2.3521) * 1E06);
            // All fields must fit in 40 bytes; if they don't, put throws BufferOverflowException
            // and the general catch records it as the error.
            final ByteBuffer bb = ByteBuffer.allocate(40);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putShort((short) PlaceType.PLACE.getCode());      // 2 bytes
            bb.putShort((short) 5);                             // 2 bytes
            bb.putInt(lat);                                     // 4 bytes
            bb.putInt(lng);                                     // 4 bytes
            bb.put(CommonUtils.uuidToBytes(AnalyticsManager.getInstallId()));
            bb.put(request.countryCode.getBytes("UTF-8"));
            bb.putShort((short) AppConfig.getSearchRadius());   // 2 bytes
            // Copies only the bytes written so far (position), not the whole 40-byte buffer.
            final byte[] data = new byte[bb.position()];
            bb.rewind();
            bb.get(data, 0, data.length);
            // Base64.DEFAULT ends its output with a newline, which is stripped before the code is
            // URL-encoded into the endpoint template.
            final String code = CommonUtils.trimTrailing(Base64.encodeToString(data, Base64.DEFAULT), '\n');
            final String reqUrl = String.format(Locale.ENGLISH, ApiEndpoints.serviceUrl, UrlEncoder.encode(code));
            // Two little-endian doubles give a 16-byte key made from the same rounded values sent
            // in the request.
            final ByteBuffer keyBuffer = ByteBuffer.allocate(16);
            keyBuffer.order(ByteOrder.LITTLE_ENDIAN);
            keyBuffer.putDouble(offsetLat);
            keyBuffer.putDouble(offsetLng);
            final byte[] keyArray = keyBuffer.array();
            // The response key is the request URL XOR-ed with the rounded coordinates
            final byte[] clear = reqUrl.getBytes("UTF-8");
            // The key repeats every 16 bytes, e.g. URL byte 17 is XOR-ed with keyArray[1].
            for (int i = 0; i < clear.length; ++i) {
                clear[i] ^= keyArray[i % keyArray.length];
            }
            final URL url = new URL(reqUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept-Encoding", "gzip");
            // A message body is optional; when present it is written before the timeouts and
            // connect() are set.
            if (request.message != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/text");
                final OutputStream os = connection.getOutputStream();
                os.write(request.message.getBytes("UTF-8"));
                os.close();
            }

            connection.setConnectTimeout(20000);    // 20 seconds
            connection.setReadTimeout(20000);       // 20 seconds

            connection.connect();

            final int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream is = new BufferedInputStream(connection.getInputStream());
                if ("gzip".equals(connection.getContentEncoding())) {
                    is = new GZIPInputStream(is);
                }

                final String contentType = connection.getContentType();
                if (contentType != null && contentType.toLowerCase(Locale.getDefault())
                        .contains("application/octet-stream")) {
                    is = new XorInputStream(is, clear);
                    list = parseVenues(is);

                    // With 80 or more results, the distance to the last venue becomes the new
                    // radius if it is smaller, e.g. 100 venues with the last at 650 m shrink a
                    // 1000 m radius to 650. This changes the shared request object.
                    if (list != null && list.size() >= 80) {
                        final Venue venue = list.get(list.size() - 1);
                        final long distance = CommonUtils.distanceMeters(request.location, venue.getLocation());
                        if (distance < request.radiusMeters) {
                            request.radiusMeters = (int) distance;
                        }
                    }

                    // Iterates over an array copy so removing venues without a brand name does not
                    // modify the list being iterated.
                    for (final Venue v : list.toArray(new Venue[0])) {
                        if (v.getBrandName() == null) {
                            list.remove(v);
                        }
                    }
                } else {
                    lastUrl = reqUrl;
                    error = new IOException("Invalid content type: " + contentType);
                }

                is.close();
            } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // Status 500 is reported as a GeocodeException; every other non-200 status becomes
                // an IOException carrying the code.
                error = new GeocodeException("Internal server error!");
            } else {
                error = new IOException("Invalid status code: " + statusCode);
            }
        }
        catch (IOException ioe) {
            error = ioe;
        }
        catch (Exception ex) {
            error = ex;
        }
        finally {
            // Disconnects on every path and clears the field so a later onCancelled does not
            // disconnect it again.
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }

        return list;
    }

    protected String getLastUrl() {
        return lastUrl;
    }

    protected Exception getError() {
        return error;
    }

    @Override
    protected void onCancelled(final List<Venue> o) {
        // Runs on the UI thread after cancel; disconnecting here abandons a request that
        // doInBackground may still be waiting on.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        super.onCancelled(o);
    }
}
