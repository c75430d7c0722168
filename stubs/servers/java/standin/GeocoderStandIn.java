// Stand-in for the phone's geocoder service behind android.location.Geocoder: a Robolectric shadow,
// registered for every run by `shadows=` in src/test/resources/robolectric.properties. It asks the
// Google reverse-geocode stand-in (StandInServer, maps.googleapis.com/maps/api/geocode/json) over
// HTTPS, so both geocoders give the same nearest known address. Its requests carry the header
// X-Standin-Client: device, so failWith(GOOGLE + "/maps/api/geocode/json#device", status) makes it
// alone fail, while failWith on the path makes both fail.
package standin;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStandIn {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The nearest known address, or none; IOException when the service can't be reached. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(String.format(Locale.US,
                "https://%s/maps/api/geocode/json?latlng=%f,%f", StandInServer.GOOGLE, latitude, longitude)).openConnection();
        connection.setRequestProperty("X-Standin-Client", "device");
        Object answer;
        try (InputStream in = connection.getInputStream()) {
            answer = Json.parse(in.readAllBytes());
        } finally {
            connection.disconnect();
        }
        if (!List.of("OK", "ZERO_RESULTS").contains(Json.str(answer, "status"))) {
            throw new IOException("Geocoder: " + Json.str(answer, "status"));
        }
        List<Address> addresses = new ArrayList<>();
        for (Object result : Json.list(answer, "results")) {
            if (addresses.size() < maxResults) {
                addresses.add(address(result));
            }
        }
        return addresses;
    }

    private static Address address(Object result) {
        Address address = new Address(Locale.getDefault());
        for (Object component : Json.list(result, "address_components")) {
            String name = Json.str(component, "short_name");
            List<Object> types = Json.list(component, "types");
            if (types.contains("street_number")) {
                address.setSubThoroughfare(name);
            } else if (types.contains("route")) {
                address.setThoroughfare(name);
            } else if (types.contains("postal_code")) {
                address.setPostalCode(name);
            } else if (types.contains("locality")) {
                address.setLocality(name);
            } else if (types.contains("country")) {
                address.setCountryCode(name);
                address.setCountryName(Json.str(component, "long_name"));
            }
        }
        address.setAddressLine(0, Json.str(result, "formatted_address"));
        Map<String, Object> location = Json.obj(Json.obj(result, "geometry"), "location");
        address.setLatitude(Json.num(location, "lat", 0));
        address.setLongitude(Json.num(location, "lng", 0));
        return address;
    }
}
