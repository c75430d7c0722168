/*
 * Tracks one edit of a map place: the action, the place being edited, an optional photo, address
 * and location, and a push pin built on demand that wraps the place. The constructor prepares
 * place from the given MapPlace according to the action. The street and house-number accessors
 * keep place's address string in step with those two parsed parts. A single session can be shared
 * through the static instance accessors.
 */
package app.model2;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.UUID;

import app.analytics.AnalyticsManager;
import app.analytics.Settings;
import app.util.CommonUtils;

public class EditSession {

    public static EditSession getInstance() {
        return EditSession.instance;
    }

    public static void setInstance(EditSession value) {
        EditSession.instance = value;
    }

    private EditAction action;

    private Address address;

    private Bitmap photo;

    private MapPlace original;

    private MapPlace place;

    private PushPin pushPin;

    public boolean sent;

    private static volatile EditSession instance;

    public EditAction getAction() {
        return action;
    }

    public Address getAddress() {
        return address;
    }

    public MapPlace getOriginal() {
        return original;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    /**
     * Returns the photo encoded as JPEG, or null if there is none.
     */
    public byte[] getPhotoBytes() {
        if (photo != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            return stream.toByteArray();
        }
        return null;
    }

    /**
     * House number and street are cached parts of place's address; both being null means the
     * address has not been parsed yet.
     */
    private String houseNumber;

    private String street;

    public String getStreet() {
        // Parses place's address only while both parts are null. If parsing leaves both null, as
        // for a line that is only "12", parsing runs again on the next call.
        if (this.houseNumber == null && this.street == null) {
            parseAddressLine(this.place.getAddress());
        }
        return this.street;
    }

    public String getHouseNumber() {
        if (this.houseNumber == null && this.street == null) {
            parseAddressLine(this.place.getAddress());
        }
        return this.houseNumber;
    }

    public boolean isSent() {
        return sent;
    }

    /**
     * Splits an address line into a leading house number (if the first word
     * starts with a digit) and the street name.
     */
    public void parseAddressLine(final String value) {

        if (!CommonUtils.isBlank(value)) {

            // The line is split on single spaces. "12 Main Street" gives houseNumber "12" and
            // street "Main Street", while "Main Street" gives no house number. A leading space
            // makes the first part empty, so no house number is taken.
            String[] parts = value.split(" ");

            houseNumber = null;

            int i = 0;

            if (parts.length > 0 && !parts[0].isEmpty() && Character.isDigit(parts[0].charAt(0)))
            {
                houseNumber = parts[0];
                i = 1;
            }

            if (i < parts.length) {
                street = TextUtils.join(" ", Arrays.copyOfRange(parts, i, parts.length));
            } else {
                houseNumber = null;
            }
        } else {
            houseNumber = null;
            street = null;
        }
    }

    public void setAddress(Address value) {
        address = value;
    }

    public void setLocation(Location value) {
        // Also moves place itself, so place must already have been set by the constructor.
        location = value;
        this.place.setLocation(value);
    }

    public void setSent(boolean value) {
        sent = value;
    }

    public void setPhoto(Bitmap value) {
        photo = value;
    }

    public void setStreet(String value) {
        // Rebuilds place's address from the parts: with house number "12", the value "Elm Rd"
        // gives "12 Elm Rd"; without a house number the street stands alone.
        if (!CommonUtils.isBlank(houseNumber)) {
            place.setAddress(String.format("%s %s", houseNumber, value));
        } else {
            place.setAddress(value);
        }
        street = value;
    }

    public void setHouseNumber(String value) {
        // A blank house number leaves place's address untouched, but it is still stored below.
        if (!CommonUtils.isBlank(value)) {
            if (!CommonUtils.isBlank(street)) {
                place.setAddress(String.format("%s %s", value, street));
            } else {
                place.setAddress(value);
            }
        }
        houseNumber = value;
    }

    public EditSession(EditAction action, final MapPlace original) {
        this(action, original, null);
    }

    public EditSession(EditAction action, final MapPlace original, final Report report) {
        this.action = action;

        // NOT_DEFINED matches no case, which leaves place and original null.
        switch (action) {
            case ADD:
                // ADD edits the given object directly and always gives it a fresh UUID with only
                // the CREATED flag.
                this.place = original;
                this.place.setUuid(UUID.randomUUID());
                this.place.setStates(EnumSet.of(PlaceFlag.CREATED));
                break;
            case MODIFY:
                // MODIFY and REPORT keep the given place as original and edit the result of
                // clone(). They keep any existing UUID and generate one only when it is absent.
                this.original = original;
                this.place = original.clone();
                if (this.place.getUuid() == null) {
                    this.place.setUuid(UUID.randomUUID());
                }
                this.place.setStates(EnumSet.of(PlaceFlag.UPDATED));
                break;
            case REPORT:
                this.original = original;
                this.place = original.clone();
                if (this.place.getUuid() == null) {
                    this.place.setUuid(UUID.randomUUID());
                }
                this.place.attachReport(report);
                this.place.setStates(EnumSet.of(PlaceFlag.DELETED));
                break;
        }
    }

    /**
     * Lazily builds the push pin for this session from the last known location
     * and the resolved address.
     */
    public PushPin getPushPin() {
        // The pin is built once and cached, so later changes to address or location do not reach
        // an existing pin. Address fields come from the resolved Address when one is set;
        // otherwise only the country is taken from the Settings location info.
        if (pushPin == null) {
            Location location = AnalyticsManager.getInstance().getLastLocation();

            pushPin = new PushPin(location);
            pushPin.setId(UUID.randomUUID());
            pushPin.setPlace(this.place);

            if (this.address != null) {
                pushPin.setAddress(this.address.getAddressLine(0));
                pushPin.setPostalCode(this.address.getPostalCode());
                pushPin.setCity(this.address.getLocality());
                pushPin.setCountry(this.address.getCountryCode());
            } else if (Settings.getLocationInfo() != null){
                pushPin.setCountry(Settings.getLocationInfo().getCountryCode());
            }

            pushPin.setEmail(AnalyticsManager.getInstance().getCustomId());
        }
        return pushPin;
    }

    private Location location;

    public Location getLocation() {
        return location;
    }

    public MapPlace getPlace() {
        return place;
    }
}
