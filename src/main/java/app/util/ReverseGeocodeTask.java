/*
 * Looks up an Address for a latitude and longitude with the platform Geocoder on a background
 * thread, asking for at most one result. It yields null when nothing is found or the lookup fails,
 * and on failure it keeps the exception for getError.
 */
package app.util;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.List;
import java.util.Locale;

public class ReverseGeocodeTask extends AsyncTask<Double, Void, Address> {
    private Exception error;

    @Override
    protected Address doInBackground(Double... dArr) {
        double latitude = dArr[0].doubleValue();
        double longitude = dArr[1].doubleValue();
        Address address = null;
        try {
            List<Address> fromLocation = new Geocoder(CommonUtils.getContext(), Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (fromLocation != null) {
                if (fromLocation.size() > 0) {
                    address = fromLocation.get(0);
                }
            }
        } catch (Exception e) {
            this.error = e;
        }
        return address;
    }

    protected Exception getError() {
        return this.error;
    }
}
