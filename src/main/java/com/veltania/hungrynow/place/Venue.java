/*
 * Extends MapPlace with a brand, a phone number and opening hours. readFrom fills the object from
 * a Jackson stream keyed by short codes, and toJson adds brand, phone and hours under t, p and o,
 * the keys readFrom reads back. The brand's display name and the open-now flag are computed on
 * first request and cached; setBrand clears the name cache, while a cached flag changes only
 * through setOpenNow. equals and hashCode extend the MapPlace versions with the brand name.
 */
package com.veltania.hungrynow.place;

import app.billing.MapUtils;

import app.model.AdGroup;
import app.model.JsonReadable;
import app.model2.OpeningStatus;
import app.model2.MapPlace;
import app.model2.PlaceFlag;
import app.model2.Schedule;
import app.model2.TimeRange;

import app.util.CommonUtils;
import app.util.Predicate;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Venue extends MapPlace implements JsonReadable {

    /**
     * A named null, passed as the third argument to Schedule.getOpenStateFor.
     */
    public static final String NONE = null;

    private String brandName = null;

    private Brand brand = Brand.NOT_DEFINED;
    private Boolean openNow;
    private List<AdGroup> hours;
    private String phone;

    private String displayText;

    public Brand getBrand() {
        return brand;
    }

    public String getBrandName() {

        if (brandName == null) {
            brandName = brand.getLocalizedName();
        }

        return brandName;
    }

    public List<AdGroup> getHours() {
        return hours;
    }

    public String getPhone() {
        return phone;
    }

    public String getDisplayText() {
        // Without explicit text, joins address and city as "1 Main St, Springfield"; with only an
        // address returns it, and otherwise returns the city, which may be blank or null.
        if(CommonUtils.isBlank(displayText)) {
            if(!CommonUtils.isBlank(getAddress()) && !CommonUtils.isBlank(getCity())) {
                return String.format("%s, %s", getAddress(), getCity());
            } else if(!CommonUtils.isBlank(getAddress())) {
                return getAddress();
            } else {
                return getCity();
            }
        }
        else {
            return displayText;
        }
    }

    public Boolean getOpenNow() {
        // Evaluated only while nothing is cached and hours exist. OPEN and OPEN_24_HOURS give true
        // and CLOSED gives false; any other status leaves null, so the next call evaluates again.
        // A later setHours does not clear a cached result.
        if (openNow == null && hours != null) {
            OpeningStatus openStateFor = Schedule.getOpenStateFor(hours, new TimeRange(), NONE);
            switch (openStateFor) {
                case OPEN:
                case OPEN_24_HOURS: {
                    openNow = true;
                    break;
                }
                case CLOSED: {
                    openNow = false;
                    break;
                }
                default: {
                    openNow = null;
                }
            }
        }

        return openNow;
    }

    public void setBrand(final Brand brand) {

        // Compares by getValue, the ordinal, so the argument is stored when some constant shares
        // its ordinal, and NOT_DEFINED is stored otherwise.
        if (MapUtils.anyMatchArray(Brand.values(), new Predicate<Brand>() {
            @Override
            public boolean test(Brand brandMatch) {
                return brandMatch.getValue() == brand.getValue();
            }
        })) {
            this.brand = brand;
        } else {
            this.brand = Brand.NOT_DEFINED;
        }

        brandName = null; // Cached name is looked up again on demand by getBrandName
    }

    public void setOpenNow(Boolean openNow) {
        this.openNow = openNow;
    }

    public void setHours(List<AdGroup> hours) {
        this.hours = hours;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject json = super.toJson();

        CommonUtils.putEnum(json, "t", getBrand());
        CommonUtils.putString(json, "p", getPhone());
        CommonUtils.putJsonList(json, "o", getHours());

        return json;
    }

    @Override
    public boolean equals(Object o) {
        // getBrandName on both sides may fill their name caches by calling Brand.getLocalizedName.
        return super.equals(o) && MapUtils.objectsEqual(getBrandName(), ((Venue) o).getBrandName());
    }

    @Override
    public void readFrom(JsonParser jParser) throws IOException {

        JsonToken token = jParser.getCurrentToken();
        if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException(jParser, "Unexpected token: " + token, jParser.getCurrentLocation());
        }

        while (jParser.nextToken() != JsonToken.END_OBJECT) {

            String fieldName = jParser.getCurrentName();
            token = jParser.nextToken();

            if ("i".equals(fieldName)) {
                setUuid(CommonUtils.readUuid(jParser));
            } else if ("a".equals(fieldName)) {
                setAddress(CommonUtils.readString(jParser));
            } else if ("z".equals(fieldName)) {
                setPostalCode(CommonUtils.readString(jParser));
            } else if ("c".equals(fieldName)) {
                setCity(CommonUtils.readString(jParser));
            } else if ("l".equals(fieldName)) {
                setLocation(CommonUtils.readLocation(jParser));
            } else if ("uc".equals(fieldName)) {
                setNote(CommonUtils.readString(jParser));
            } else if ("as".equals(fieldName)) {
                // Flags decoded from the integer mask are added to the existing states, and
                // earlier states stay in place.
                getStates().addAll(PlaceFlag.fromMask(jParser.getIntValue()));
            } else if ("t".equals(fieldName)) {
                // Goes through setBrand, so the cached brand name is reset.
                setBrand(CommonUtils.readEnumValue(jParser, Brand.NOT_DEFINED));
            } else if ("p".equals(fieldName)) {
                setPhone(CommonUtils.readString(jParser));
            } else if ("o".equals(fieldName)) {
                setHours(CommonUtils.readList(jParser, AdGroup.class));
            } else { CommonUtils.skipValue(jParser, token); }
        }
    }

    @Override
    public int hashCode() {
        // Mixes in the brand name's hash when present, matching equals, which also compares brand
        // names.
        int hashCode = super.hashCode();
        if(getBrandName() != null) {
            return hashCode ^ getBrandName().hashCode();
        }
        else {
            return hashCode;
        }
    }

    @Override
    public MapPlace clone() {
        // Copies through setters, so setBrand runs its check again; calling getOpenNow here may
        // compute and cache the flag on this object before it is copied.
        Venue clone = new Venue();
        clone.setUuid(getUuid());
        clone.setNote(getNote());
        clone.setLocation(getLocation());
        clone.setAddress(getAddress());
        clone.setCity(getCity());
        clone.setPostalCode(getPostalCode());
        clone.setStates(getStates());
        clone.setBrand(getBrand());
        clone.setPhone(getPhone());
        clone.setHours(getHours());
        clone.setOpenNow(getOpenNow());
        return clone;
    }
}
