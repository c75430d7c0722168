/*
 * Finds branded food places inside a map rectangle by asking the public Overpass API and turning
 * the answer into Venue objects. doInBackground builds one Overpass QL query from the search types
 * and localized names of the country's brands, posts it, and streams the gzip or plain JSON reply
 * into parseElements. parseElements feeds each element to parseElement, which shares one
 * node-position map so that later ways can borrow the position of their first node. Each kept
 * place is matched to a brand and dropped if the same brand is already listed nearby. Its
 * opening_hours text is turned into schedule entries by OpeningHoursParser. The open connection is
 * held in a field so onCancelled can close it, and failures are stored for getError instead of
 * being thrown.
 */
package com.veltania.hungrynow.network;

import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import app.billing.MapUtils;
import app.model.AdGroup;
import app.model.AdTag;
import app.model2.MarkerState;
import app.model2.PlaceFlag;
import app.model2.Schedule;
import app.util.CommonUtils;
import app.util.Predicate;

import com.veltania.hungrynow.BrandMatcher;
import com.veltania.hungrynow.SearchRequest;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.BrandInfo;
import com.veltania.hungrynow.place.MapProvider;
import com.veltania.hungrynow.place.Venue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class OverpassPlacesTask extends AsyncTask<Void, Void, List<Venue>> {

    /**
     * Built from the request's country code; its brands list drives both the query text and the
     * brand matching of parsed places, and a null list makes the task return null without any
     * request.
     */
    private final BrandMatcher tagResolver;
    /**
     * Six fixed decimals with US symbols, so the formatted text always uses a dot and parses back
     * with Double.valueOf; for example 48.85836789 becomes "48.858368".
     */
    private final DecimalFormat coordinateFormat;

    private SearchRequest query;
    private LatLngBounds bounds;

    /**
     * Kept as a field so onCancelled can disconnect it; both it and the finally block reset it to
     * null after disconnecting.
     */
    private HttpURLConnection connection = null;
    /**
     * Holds the last failure of doInBackground; a null result together with a null error means the
     * request was skipped before it was sent.
     */
    private Exception error;

    protected Exception getError() {
        return error;
    }

    public OverpassPlacesTask(SearchRequest query, LatLngBounds bounds) {
        this.query = query;
        this.bounds = bounds;
        this.tagResolver = new BrandMatcher(query.countryCode);
        coordinateFormat = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
        coordinateFormat.setRoundingMode(RoundingMode.HALF_EVEN);
    }

    // Position of an OSM node, used to locate ways by their first node
    static class GeoPoint {

        public double latitude;
        public double longitude;

        public GeoPoint(long id, double lat, double lng) {
            this.latitude = lat;
            this.longitude = lng;
        }
    }

    @Override
    protected List<Venue> doInBackground(Void... args) {
        // A finished request returns null at once, so no network call is made.
        if (query.finished) {
            return null;
        }
        if (tagResolver.brands == null) {
            return null;
        }
        // Types and name patterns are collected separately for the amenity key and the shop key,
        // each without duplicates, because each key gets its own query clauses.
        List<String> amenityTypes = new ArrayList<>(),
                shopTypes = new ArrayList<>(),
                amenityNamePatterns = new ArrayList<>(),
                shopNamePatterns = new ArrayList<>();
        for (BrandInfo b : tagResolver.brands) {
            boolean isAmenity = false, isShop = false;
            String[] types = b.getSearchTypes();
            for (String i : types) {
                // Only these five values count as amenity types and the two below as shop types;
                // any other search type is ignored for the query.
                if (i.equalsIgnoreCase("fast_food")
                        || i.equalsIgnoreCase("restaurant")
                        || i.equalsIgnoreCase("cafe")
                        || i.equalsIgnoreCase("ice_cream")
                        || i.equalsIgnoreCase("pub")) {
                    if (!amenityTypes.contains(i)) {
                        amenityTypes.add(i);
                    }
                    isAmenity = true;
                } else if (i.equalsIgnoreCase("bakery") || i.equalsIgnoreCase("confectionery")) {
                    if (!shopTypes.contains(i)) {
                        shopTypes.add(i);
                    }
                    isShop = true;
                }
            }
            // Each word of each cleaned localized name becomes a whole-word regex; the doubled
            // backslash in the Java literal leaves an escaped \b in the query string, so "Burger
            // King" yields one pattern for "Burger" and one for "King".
            List<String> namePatterns = new ArrayList<>();
            for (String n : b.getLocalizedSearchNames()) {
                for (String p : cleanName(n).split(" ")) {
                    if (!CommonUtils.isBlank(p)) {
                        String pattern = "\\\\b" + p + "\\\\b";
                        if (!namePatterns.contains(pattern)) {
                            namePatterns.add(pattern);
                        }
                    }
                }
            }
            // A brand's patterns go to the amenity list only if it has an amenity type, and to the
            // shop list only if it has a shop type; a brand with both feeds both lists.
            if (isAmenity) {
                for (String p : namePatterns) {
                    if (!amenityNamePatterns.contains(p)) {
                        amenityNamePatterns.add(p);
                    }
                }
            }
            if (isShop) {
                for (String p : namePatterns) {
                    if (!shopNamePatterns.contains(p)) {
                        shopNamePatterns.add(p);
                    }
                }
            }
        }
        // Each key adds a node clause and a way clause needing both a type match and a
        // case-insensitive name match; the trailing ">;" also pulls in the member nodes of matched
        // ways, which parseElement needs for their positions. With no types or no patterns for a
        // key, that key adds nothing.
        String filters = "";
        if (amenityTypes.size() > 0 && amenityNamePatterns.size() > 0) {
            String s = "node[%1$s~\"%2$s\"][name~\"%3$s\",i];way[%1$s~\"%2$s\"][name~\"%3$s\",i];>;";
            filters += String.format(Locale.ENGLISH, s,
                    "amenity", TextUtils.join("|", amenityTypes), TextUtils.join("|", amenityNamePatterns));
        }
        if (shopTypes.size() > 0 && shopNamePatterns.size() > 0) {
            String s = "node[%1$s~\"%2$s\"][name~\"%3$s\",i];way[%1$s~\"%2$s\"][name~\"%3$s\",i];>;";
            filters += String.format(Locale.ENGLISH, s,
                    "shop", TextUtils.join("|", shopTypes), TextUtils.join("|", shopNamePatterns));
        }
        List<Venue> lst = null;
        try {
            // The bounding box is written south, west, north, east with five decimals; "out 100"
            // caps the reply at 100 elements, and the way member nodes count toward that cap.
            String requestBody = String.format(Locale.ENGLISH,
                    "[out:json][bbox:%1$.5f,%2$.5f,%3$.5f,%4$.5f][timeout:30];(%5$s);out 100;",
                    bounds.southwest.latitude, bounds.southwest.longitude,
                    bounds.northeast.latitude, bounds.northeast.longitude, filters);
            Log.v("OSMRequestTask", "(" + Thread.currentThread().getId() + ") " + requestBody);

            URL url = new URL("https://overpass-api.de/api/interpreter");
            connection = (HttpURLConnection) url.openConnection();
            // Enabling output turns the request into a POST that carries the query as its body.
            connection.setDoOutput(true);
            // Because gzip is requested by hand, the body is unwrapped below whenever the server
            // reports gzip encoding.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            OutputStream out = connection.getOutputStream();
            out.write(requestBody.getBytes("UTF-8"));
            out.close();
            connection.connect();
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                if ("gzip".equals(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                // Only a JSON content type is parsed; any other leaves the result null and records
                // an IOException.
                String contentType = connection.getContentType();
                if (contentType != null
                        && contentType.toLowerCase(Locale.getDefault())
                        .contains("application/json")) {
                    lst = parseElements(in);
                    in.close();
                } else {
                    this.error = new IOException("Invalid content type: " + contentType);
                }
                // After parsing, the thread waits up to 30 seconds for the request's latch; a
                // timeout is ignored and the list is returned anyway, while an interrupt is stored
                // as the error with the already parsed list still returned.
                CountDownLatch readyLatch = query.readyLatch;
                if (readyLatch != null) {
                    readyLatch.await(30, TimeUnit.SECONDS);
                }
            } else {
                this.error = new IOException("Invalid status code: " + statusCode);
            }
        } catch (IOException e) {
            this.error = e;
        } catch (Exception e) {
            this.error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
        // Null when the request was skipped, the status was not 200, the content type was wrong or
        // parsing failed.
        return lst;
    }

    /**
     * Drops apostrophes, so "McDonald's" is searched as "McDonalds", and turns hyphens into spaces.
     */
    private static String cleanName(String name) {
        // Every other character is copied unchanged, so "Dunkin'-Donuts" becomes "Dunkin Donuts".
        String s = "";
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == '-') {
                s += ' ';
            } else if (ch != '\'') {
                s += ch;
            }
        }
        return s;
    }

    @Override
    protected void onCancelled(List<Venue> result) {
        // Disconnects the connection if it is still held; the finally block in doInBackground
        // normally has already cleared it.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        super.onCancelled(result);
    }

    /**
     * The reply must be one JSON object; only its "elements" array is read and every other
     * top-level field is skipped whole.
     */
    private List<Venue> parseElements(InputStream data) throws IOException {
        JsonParser jp = new JsonFactory().createParser(data);
        JsonToken t = jp.nextToken();
        if (t != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + t, jp.getCurrentLocation());
        }
        ArrayList<Venue> result = new ArrayList<>();
        // Positions of nodes seen so far, keyed by node id and shared across all elements of one
        // reply.
        LongSparseArray<GeoPoint> nodes = new LongSparseArray<>();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            // The field name is read first, then the parser is moved onto its value, which the
            // branches below expect as the current token.
            String name = jp.getCurrentName();
            t = jp.nextToken();
            if ("elements".equals(name)) {
                // Each call starts on an element's START_OBJECT and must consume through its
                // END_OBJECT so the next token is the following element or the array end.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    parseElement(jp, nodes, result);
                }
            } else {
                CommonUtils.skipValue(jp, t);
            }
        }
        jp.close();
        return result;
    }

    public void parseElement(JsonParser jp, final LongSparseArray<GeoPoint> nodes,
                             ArrayList<Venue> result) throws IOException {
        JsonToken t = jp.getCurrentToken();
        if (t != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + t, jp.getCurrentLocation());
        }
        String type = null;
        String name = null, street = null, houseNumber = null, postCode = null,
                city = null, phone = null, openingHours = null;
        // Zero stands for a missing coordinate, so a node lying exactly on latitude 0 or longitude
        // 0 is dropped below.
        double lat = 0, lon = 0;
        final List<String> categories = new ArrayList<>();
        // nodeId keeps the first member node of a way; its position becomes the way's position.
        long id = 0, nodeId = 0;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String name2 = jp.getCurrentName();
            t = jp.nextToken();
            if ("type".equals(name2)) {
                type = CommonUtils.readString(jp);
            } else if ("id".equals(name2)) {
                id = CommonUtils.readLong(jp);
            } else if ("lat".equals(name2)) {
                lat = CommonUtils.readDouble(jp);
            } else if ("lon".equals(name2)) {
                lon = CommonUtils.readDouble(jp);
            } else if ("tags".equals(name2)) {
                // Both the amenity and shop tags add to the same category list, and blank values
                // are skipped.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String name3 = jp.getCurrentName();
                    t = jp.nextToken();
                    if ("amenity".equals(name3)) {
                        String str = CommonUtils.readString(jp);
                        if (!CommonUtils.isBlank(str)) {
                            categories.add(str);
                        }
                    } else if ("shop".equals(name3)) {
                        String str = CommonUtils.readString(jp);
                        if (!CommonUtils.isBlank(str)) {
                            categories.add(str);
                        }
                    } else if ("name".equals(name3)) {
                        name = CommonUtils.readString(jp);
                    } else if ("addr:street".equals(name3)) {
                        street = CommonUtils.readString(jp);
                    } else if ("addr:housenumber".equals(name3)) {
                        houseNumber = CommonUtils.readString(jp);
                    } else if ("addr:postcode".equals(name3)) {
                        postCode = CommonUtils.readString(jp);
                    } else if ("addr:city".equals(name3)) {
                        city = CommonUtils.readString(jp);
                    } else if ("phone".equals(name3)) {
                        phone = CommonUtils.readString(jp);
                    } else if ("opening_hours".equals(name3)) {
                        openingHours = CommonUtils.readString(jp);
                    } else {
                        CommonUtils.skipValue(jp, t);
                    }
                }
            } else if ("nodes".equals(name2)) {
                // Every id in the array is still read so the parser ends on END_ARRAY, but only
                // the first non-zero one is kept.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    if (nodeId == 0) {
                        nodeId = CommonUtils.readLong(jp);
                    }
                }
            } else {
                CommonUtils.skipValue(jp, t);
            }
        }
        // An element without a type is ignored.
        if (CommonUtils.isBlank(type)) {
            return;
        }
        if (type.equalsIgnoreCase("node")) {
            if (lat == 0 || lon == 0) {
                return;
            }
            // A node lacking a name or a category is only remembered as a position for later ways;
            // named, categorised nodes are not stored, so a way resolves only through a node of
            // the former kind.
            if (CommonUtils.isBlank(name) || categories.size() == 0) {
                nodes.put(id, new GeoPoint(id, lat, lon));
                return;
            }
        } else if (type.equalsIgnoreCase("way")) {
            // A way needs a name, a category and a first node whose position was already read
            // earlier in the reply; otherwise it is dropped.
            if (CommonUtils.isBlank(name) || categories.size() == 0 || nodeId == 0) {
                return;
            }
            GeoPoint p = nodes.get(nodeId);
            if (p == null) {
                return;
            }
            lat = p.latitude;
            lon = p.longitude;
        } else {
            // Any other element type, such as a relation, is ignored.
            return;
        }
        // Round-tripping through the formatter rounds both coordinates to six decimals.
        lat = Double.valueOf(coordinateFormat.format(lat));
        lon = Double.valueOf(coordinateFormat.format(lon));
        final Location location = new Location((String) null);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The place's name and categories are matched against the country's brands; an unknown or
        // undefined brand drops the place.
        final Brand brand = tagResolver.matchBrand(name,
                categories.toArray(new String[categories.size()]), MapProvider.OPEN_STREET_MAP);
        if (brand == null || brand == Brand.NOT_DEFINED) {
            return;
        }
        // Skip places of the same brand that are already listed nearby
        if (MapUtils
                .anyMatchCollection(result,
                        new Predicate<Venue>() {
                            @Override
                            public boolean test(Venue venue) {
                                // Only venues already added to this reply are compared, so the
                                // first place of a brand in reply order is kept and any later one
                                // under 90 metres from it is dropped.
                                return venue.getBrand() == brand
                                        && CommonUtils.distanceMeters(venue.getLocation(), location) < 90;
                            }
                        })) {
            return;
        }
        Venue venue = new Venue();
        // The note keeps the OSM element id as decimal text.
        venue.setNote(Long.toString(id));
        venue.setLocation(location);
        venue.setBrand(brand);
        // The address reads house number then street, for example "12 Main Street"; a house number
        // without a street gives no address.
        if (!CommonUtils.isBlank(street)) {
            if (!CommonUtils.isBlank(houseNumber)) {
                venue.setAddress(String.format("%s %s", houseNumber, street));
            } else {
                venue.setAddress(street);
            }
        }
        venue.setPostalCode(postCode);
        venue.setCity(city);
        venue.setPhone(phone);
        // Hours stay unset for an empty value, and become null when the text yields no usable
        // rule.
        if (!CommonUtils.isBlank(openingHours)) {
            venue.setHours(parseOpeningHours(openingHours));
        }
        // Every venue from this source starts visible and locked, with no place flags.
        venue.setMarkerStates(EnumSet.of(MarkerState.VISIBLE, MarkerState.LOCKED));
        venue.setStates(EnumSet.noneOf(PlaceFlag.class));
        result.add(venue);
    }

    private static List<AdGroup> parseOpeningHours(String str) {
        return OpeningHoursParser.parseSchedule(str);
    }

    private static class OpeningHoursParser {

        /**
         * Splits the value into ";" rules, appends all their entries to one list and wraps it in a
         * single group; for example "Mo-Fr 09:00-18:00; Sa 10:00-14:00" gives entries for both
         * rules. Any exception is logged and, like an empty result, returns null.
         */
        public static List<AdGroup> parseSchedule(String value) {
            try {
                String[] lines = value.split(";");
                ArrayList<AdTag> tags = new ArrayList<>();
                for (String line : lines) {
                    parseRule(line, tags);
                }
                if (tags.size() > 0) {
                    tags.trimToSize();
                    AdGroup h = new AdGroup();
                    h.setEntries(tags);
                    return Arrays.asList(h);
                }
            } catch (Exception e) {
                Log.v("OSMRequestTask", "Exception: " + e);
            }
            return null;
        }

        // Parses one rule of an OSM opening_hours value into one entry per day group
        private static boolean parseRule(String value, ArrayList<AdTag> tags) {
            value = value.trim();
            if (value.length() == 0) {
                return false;
            }
            // Sunset and sunrise become fixed times, and an open end "+" becomes a range to
            // midnight, so "18:00+" is read as "18:00-24:00".
            value = value.replaceAll("sunset", "21:00");
            value = value.replaceAll("sunrise", "07:00");
            value = value.replaceAll("\\+", "-24:00");
            // iDay and iMon hold the last day or month index seen; sDay and sMon hold the start of
            // a range opened by "-", or -1 when none is pending.
            int iDay = -1, iMon = -1, sDay = -1, sMon = -1;
            boolean[] days = new boolean[7];
            boolean[] months = new boolean[12];
            // A rule of exactly "24/7" adds a single Mo-Su entry covering 0000-2359 and stops
            // there.
            if ("24/7".equals(value)) {
                Arrays.fill(days, true);
                Arrays.fill(months, true);
                AdTag tag = new AdTag();
                tag.setName("Mo-Su");
                tag.setTimes(new String[]{"0000-2359"});
                tags.add(tag);
                return true;
            }
            // The selector part runs up to the first digit or the word "off"; offset is left there
            // and marks where the time part begins.
            int offset = 0;
            for (; offset < value.length(); offset++) {
                char ch = value.charAt(offset);
                if (Character.isDigit(ch)) {
                    break;
                }
                if (offset + 2 < value.length()
                        && value.substring(offset, offset + 3).equals("off")) {
                    break;
                }
                if (Character.isWhitespace(ch) || ch == ',') {
                    continue;
                } else if (ch == '-') {
                    if (iDay != -1) {
                        sDay = iDay;
                    } else if (iMon != -1) {
                        sMon = iMon;
                    } else {
                        return false;
                    }
                } else {
                    // A letter in the last position cannot start a two-letter day name, so the
                    // rule is rejected.
                    if (offset >= value.length() - 1) {
                        return false;
                    }
                    // Two letters are compared with the day names; i ends equal to the list size
                    // when none matches.
                    int i = 0;
                    for (String s : Schedule.DAY_NAMES) {
                        if (s.charAt(0) == ch
                                && s.charAt(1) == value.charAt(offset + 1)) {
                            break;
                        }
                        i++;
                    }
                    // Without a day match, three letters are tried as a month; a character that
                    // matches neither is skipped, so the remaining letters of a name already read
                    // are passed over one by one.
                    if (i >= Schedule.DAY_NAMES.size()) {
                        int j = 0;
                        for (String s : Schedule.MONTH_NAMES) {
                            if (s.charAt(0) == ch && s.charAt(1) == value.charAt(offset + 1)
                                    && s.charAt(2) == value.charAt(offset + 2)) {
                                break;
                            }
                            j++;
                        }
                        if (j >= Schedule.MONTH_NAMES.length) {
                            continue;
                        }
                        // A month range that wraps the year is filled in two parts; with sMon 10
                        // and j 1, the first loop sets nothing and indices 10, 11, 0 and 1 are
                        // set.
                        if (sMon != -1) {
                            for (i = sMon; i <= j; i++) {
                                months[i] = true;
                            }
                            if (sMon > j) {
                                for (i = sMon; i <= 11; i++) {
                                    months[i] = true;
                                }
                                for (i = 0; i <= j; i++) {
                                    months[i] = true;
                                }
                            }
                            sMon = -1;
                        } else {
                            months[j] = true;
                        }
                        iMon = j;
                    } else {
                        // Day ranges work the same way: sDay 5 and i 1 set days 5, 6, 0 and 1,
                        // while sDay 0 and i 4 set days 0 through 4.
                        if (sDay != -1) {
                            for (int j = sDay; j <= i; j++) {
                                days[j] = true;
                            }
                            if (sDay > i) {
                                for (int j = sDay; j <= 6; j++) {
                                    days[j] = true;
                                }
                                for (int j = 0; j <= i; j++) {
                                    days[j] = true;
                                }
                            }
                            sDay = -1;
                        } else {
                            days[i] = true;
                        }
                        iDay = i;
                    }
                }
            }
            // A rule with no day or no month selector applies to every day or every month.
            if (iDay == -1) {
                for (int i = 0; i < 7; i++) {
                    days[i] = true;
                }
            }
            if (iMon == -1) {
                for (int i = 0; i < 12; i++) {
                    months[i] = true;
                }
            }
            // Each comma-separated range, such as a lunch and a dinner opening, is kept.
            List<String> intervals = new ArrayList<>();
            // The time part is split on commas; if no digit or "off" was found, it is empty and
            // the rule ends with no intervals.
            String[] times = value.substring(offset).split(",");
            for (String line : times) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                // Once "off" is reached no further ranges are read, so a rule such as "Su off"
                // adds no entry.
                if (line.equals("off")) {
                    break;
                }
                if (line.equals("24/7")) {
                    intervals.add("0000-2359");
                    break;
                }
                int from = 0, to = 0;
                String fromStr = null, toStr = null;
                // Only a text with exactly one dash is read, and other shapes are skipped; an hour
                // without minutes is multiplied by 100, so "9-17" gives 900 and 1700, and "09:30"
                // gives 930. A number that does not parse rejects the whole rule, including ranges
                // read before it.
                String[] parts = line.split("-");
                if (parts.length == 2) {
                    try {
                        int i = parts[0].indexOf(':');
                        int j = parts[1].indexOf(':');
                        if (i == -1) {
                            from = Integer.parseInt(parts[0].trim()) * 100;
                        } else {
                            fromStr = parts[0].substring(0, i).trim();
                            toStr = parts[0].substring(i + 1).trim();
                            from = Integer.parseInt(fromStr) * 100 + Integer.parseInt(toStr);
                        }
                        if (j == -1) {
                            to = Integer.parseInt(parts[1].trim()) * 100;
                        } else {
                            fromStr = parts[1].substring(0, j).trim();
                            toStr = parts[1].substring(j + 1).trim();
                            to = Integer.parseInt(fromStr) * 100 + Integer.parseInt(toStr);
                        }
                        // An end of 24:00 means the whole day when the start is midnight, giving
                        // 2359, and otherwise midnight, giving 0; so "18:00-24:00" becomes
                        // "1800-0000".
                        if (to == 2400) {
                            if (from == 0) {
                                to = 2359;
                            } else {
                                to = 0;
                            }
                        }
                        // Both times are zero-padded to four digits, so 930 is written as "0930".
                        intervals.add(String.format(Locale.ENGLISH, "%04d-%04d", from, to));
                    } catch (NumberFormatException nfe) {
                        return false;
                    }
                }
            }
            // Every label from dayLabels gets its own entry with the same intervals.
            List<String> result = Schedule.dayLabels(days);
            // Entries are added only when the day labels and the intervals are both non-empty.
            if (result.size() > 0 && !intervals.isEmpty()) {
                for (String schedule : result) {
                    AdTag tag = new AdTag();
                    tag.setName(schedule);
                    tag.setTimes(intervals.toArray(new String[0]));
                    tags.add(tag);
                }
                return true;
            }
            return false;
        }
    }
}
