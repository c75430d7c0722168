/*
 * Reverse-geocodes a latitude and longitude into an Address through the Google Geocoding web API
 * on a background thread. doInBackground opens an HTTPS request that asks for gzip and passes the
 * stream to parseResponse, which checks status and hands the first result to parseAddress.
 * parseAddress walks address_components and lets parseComponent copy each short name into the
 * Address fields its types name. Failures are not thrown: the exception goes into error and the
 * task yields null.
 */
package app.util;

import android.location.Address;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.analytics.AnalyticsManager;

public class GoogleGeocodeTask extends AsyncTask<Double, Void, Address> {
    private HttpsURLConnection connection;
    private Exception error;
    private String status;

    /**
     * Reads one result object into an Address in the default locale, using only
     * address_components.
     */
    private static Address parseAddress(JsonParser jsonParser) throws IOException {
        if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            Address address = new Address(Locale.getDefault());
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();
                JsonToken nextToken = jsonParser.nextToken();
                if ("address_components".equals(fieldName)) {
                    // Each step lands on one component's START_OBJECT, which parseComponent
                    // consumes up to its END_OBJECT.
                    for (JsonToken nextToken2 = jsonParser.nextToken(); nextToken2 != JsonToken.END_ARRAY; nextToken2 = jsonParser.nextToken()) {
                        parseComponent(jsonParser, address);
                    }
                } else {
                    CommonUtils.skipValue(jsonParser, nextToken);
                }
            }
            return address;
        }
        throw new JsonParseException(jsonParser, "Unexpected token: " + jsonParser.getCurrentToken(), jsonParser.getCurrentLocation());
    }

    private static void parseComponent(JsonParser jsonParser, Address address) throws IOException {
        if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            // The types loop applies whatever short_name was read before it, so a types array that
            // comes first stores null.
            String str = null;
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();
                JsonToken nextToken = jsonParser.nextToken();
                if ("short_name".equals(fieldName)) {
                    str = jsonParser.getText();
                } else if ("types".equals(fieldName)) {
                    // each type of the component says which address field the short name fills
                    JsonToken typeToken;
                    // For instance, short_name US with types country and political sets the
                    // country code to US, and political matches no case.
                    while ((typeToken = jsonParser.nextToken()) != JsonToken.END_ARRAY) {
                        String text = jsonParser.getText();
                        if (text.equals("street_number")) {
                            address.setSubThoroughfare(str);
                        } else if (text.equals("route")) {
                            address.setThoroughfare(str);
                        } else if (text.equals("postal_code")) {
                            address.setPostalCode(str);
                        } else if (text.equals("locality")) {
                            address.setLocality(str);
                        } else if (text.equals("country")) {
                            address.setCountryCode(str);
                        } else {
                            CommonUtils.skipValue(jsonParser, typeToken);
                        }
                    }
                } else {
                    CommonUtils.skipValue(jsonParser, nextToken);
                }
            }
            return;
        }
        throw new JsonParseException(jsonParser, "Unexpected token: " + jsonParser.getCurrentToken(), jsonParser.getCurrentLocation());
    }

    private Address parseResponse(InputStream inputStream) throws Exception {
        JsonParser jsonParser = new JsonFactory().createParser(inputStream);
        JsonToken jsonToken = jsonParser.nextToken();
        if (jsonToken == JsonToken.START_OBJECT) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();
                JsonToken nextToken = jsonParser.nextToken();
                if ("results".equals(fieldName)) {
                    // Only the first result is used; returning here leaves later keys unread,
                    // including a status that comes after results.
                    if (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        Address parseAddress = parseAddress(jsonParser);
                        jsonParser.close();
                        return parseAddress;
                    }
                } else if ("status".equals(fieldName)) {
                    this.status = jsonParser.getText();
                    if (this.status != null) {
                        // ZERO_RESULTS is let through so that an empty results array yields null
                        // rather than an error; any other status becomes an exception that
                        // doInBackground keeps.
                        if (!(this.status.equals("OK") || this.status.equals("ZERO_RESULTS"))) {
                            throw new Exception("Status: " + this.status);
                        }
                    }
                } else {
                    CommonUtils.skipValue(jsonParser, nextToken);
                }
            }
            jsonParser.close();
            return null;
        }
        throw new JsonParseException(jsonParser, "Unexpected token: " + jsonToken, jsonParser.getCurrentLocation());
    }

    @Override
    protected Address doInBackground(Double... dArr) {
        double latitude = dArr[0].doubleValue();
        double longitude = dArr[1].doubleValue();
        Address parseResponse = null;
        try {
            // Locale.US keeps a dot as the decimal point on any device; %f prints six decimals, so
            // 48.8566 goes out as 48.856600.
            this.connection = (HttpsURLConnection) new URL(String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&key=%3$s", Double.valueOf(latitude), Double.valueOf(longitude), AnalyticsManager.googleApiKey)).openConnection();
            this.connection.setRequestProperty("Accept-Encoding", "gzip");
            InputStream inputStream = new BufferedInputStream(this.connection.getInputStream());
            // Unzips only when the server actually reports gzip encoding.
            if ("gzip".equals(this.connection.getContentEncoding())) {
                inputStream = new GZIPInputStream(inputStream);
            }
            parseResponse = parseResponse(inputStream);
            inputStream.close();
        } catch (UnknownHostException e) {
            this.error = e;
        } catch (Exception e2) {
            this.error = e2;
        } finally {
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }
        }
        return parseResponse;
    }

    /**
     * Null after success; a null result with a null error means the service found no address, not
     * that the call failed.
     */
    protected Exception getError() {
        return this.error;
    }

    @Override
    protected void onCancelled(Address address) {
        // Cancelling disconnects a request that is still open and clears the field, so the finally
        // block does not disconnect it again.
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
        super.onCancelled(address);
    }
}
