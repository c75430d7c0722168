/*
 * Fetches a route between two locations from a directions web service in the background. It
 * returns the encoded overview polyline of the first route, or null. doInBackground builds the
 * URL, reads the JSON response, which may be gzip-compressed, and streams it through parseRoutes,
 * parseRoute and readEncodedPoints. Any failure is kept for getError, and decodePolyline turns the
 * returned string into coordinates.
 */
package c.c.b.route;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import app.model2.Urls;
import app.util.CommonUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class RouteTask extends AsyncTask<Location, Void, String> {

  private HttpsURLConnection connection = null;
  private Exception error;
  private final String language;
  private final String apiKey;

  public RouteTask(String apiKey, String language) {
    this.apiKey = apiKey;
    this.language = language;
  }

  /**
   * Each value is a run of characters minus 63 that gives 5-bit groups, lowest first, where 0x20
   * means another group follows. The low bit of the joined value is the sign, and values are
   * deltas from the previous point in units of 1e-5 degrees. For example, 'A' is 2 and gives +1,
   * '@' is 1 and gives ~0 = -1, and '?' is 0, so "A?" gives one point (0.00001, 0). An empty
   * string gives an empty list, and a string that ends mid-pair throws
   * StringIndexOutOfBoundsException.
   */
  public static List<LatLng> decodePolyline(String encoded) {
    List<LatLng> poly = new ArrayList<LatLng>();
    int index = 0, len = encoded.length();
    int lat = 0, lng = 0;

    while (index < len) {
      int b, shift = 0, result = 0;

      do {
        b = encoded.charAt(index++) - 63;
        result |= (b & 0x1f) << shift;
        shift += 5;
      } while (b >= 0x20);

      int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
      lat += dlat;
      shift = 0;
      result = 0;

      do {
        b = encoded.charAt(index++) - 63;
        result |= (b & 0x1f) << shift;
        shift += 5;
      } while (b >= 0x20);

      int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
      lng += dlng;

      LatLng p = new LatLng(
          lat / 1E5,
          lng / 1E5
      );

      poly.add(p);
    }

    return poly;
  }

  /**
   * Called with the parser on the START_OBJECT of overview_polyline; it returns the text of the
   * points field, or null if that field is absent.
   */
  private static String readEncodedPoints(JsonParser jp) throws IOException {
    final JsonToken current = jp.getCurrentToken();

    if (current != JsonToken.START_OBJECT) {
      throw new JsonParseException(jp,
          "Unexpected token: " + current,
          jp.getCurrentLocation());
    }

    String result = null;

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      JsonToken token = jp.nextToken();

      if ("points".equals(name)) {
        result = jp.getText();
        // Breaking leaves the rest of the object unread, which works because each caller also
        // stops reading once a value is found.
        break;
      }

      CommonUtils.skipValue(jp, token);
    }

    return result;
  }

  private String parseRoutes(InputStream in) throws IOException {
    String result = null;
    JsonParser jp = new JsonFactory().createParser(in);
    jp.nextToken();

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      JsonToken token = jp.nextToken();

      if ("routes".equals(name)) {
        // This moves from START_ARRAY to the first route, and only that route is parsed; an empty
        // array leaves result null and the field loop continues.
        if (jp.nextToken() != JsonToken.END_ARRAY) {
          result = parseRoute(jp);
          break;
        }
      } else if ("status".equals(name)) {
        jp.getText();
      } else {
        CommonUtils.skipValue(jp, token);
      }
    }

    jp.close();
    return result;
  }

  private static String parseRoute(JsonParser jp) throws IOException {
    String result = null;
    String name;

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      name = jp.getCurrentName();
      JsonToken token = jp.nextToken();

      if ("overview_polyline".equals(name)) {
        result = readEncodedPoints(jp);
        break;
      }

      CommonUtils.skipValue(jp, token);
    }

    return result;
  }

  @Override
  protected String doInBackground(Location... value) {
    String result = null;
    Location origin = value[0];
    Location destination = value[1];

    try {
      // Locale.ENGLISH keeps a dot as the decimal separator on any device locale. The format takes
      // origin latitude and longitude, then destination latitude and longitude, then the API key
      // and language.
      String urlString = String.format(Locale.ENGLISH, Urls.directionsUrl,
          origin.getLatitude(),
          origin.getLongitude(),
          destination.getLatitude(),
          destination.getLongitude(),
          apiKey,
          language);

      Log.v("RouteRequestTask", urlString);
      URL url = new URL(urlString);

      connection = (HttpsURLConnection)url.openConnection();
      // Requesting gzip explicitly means the stream is not decompressed automatically, so it is
      // wrapped below only when the server reports gzip.
      connection.setRequestProperty("Accept-Encoding", "gzip");
      connection.setConnectTimeout(CONNECT_TIMEOUT);
      connection.setReadTimeout(READ_TIMEOUT);
      connection.connect();

      int responseCode = connection.getResponseCode();

      if (responseCode == HttpsURLConnection.HTTP_OK) {
        InputStream in = new BufferedInputStream(connection.getInputStream());

        if ("gzip".equals(connection.getContentEncoding())) {
          in = new GZIPInputStream(in);
        }

        result = parseRoutes(in);
        in.close();
      } else {
        // A non-200 response is not read, so result stays null with error set; a 200 response
        // without a polyline also gives null, but with no error.
        error = new IOException("Invalid status code: " + responseCode);
      }
    } catch (MalformedURLException e) {
      error = e;
    } catch (IOException e) {
      // JsonParseException is an IOException, so malformed JSON also ends up here.
      error = e;
    } finally {
      if (connection != null) {
        connection.disconnect();
        connection = null;
      }
    }

    return result;
  }

  protected Exception getError() {
    return error;
  }

  /**
   * Both timeouts are in milliseconds, 20 seconds each.
   */
  private static final int CONNECT_TIMEOUT = 20 * 1000;
  private static final int READ_TIMEOUT = 20 * 1000;
}
