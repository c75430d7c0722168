// Stand-in helper: the data files of stubs/servers/data (the app configuration, the places known
// to the own service, Google and OpenStreetMap, the cities, the ads) and what the stand-in servers
// compute from them: distances, opening hours in each service's notation, placeholder images.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Data {
    static final List<String> DAY_NAMES = List.of("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa");

    /** One place of places.json. service, google and osm/osmWay say which sources know it. */
    static final class Place {
        String service;     // own-service uuid, or null
        String google;      // Google place_id, or null
        long osm;           // OSM node id, or 0
        long osmWay;        // OSM way id, or 0
        String name;
        String brand;       // brand config id, or null for a place of no configured brand
        String number;
        String street;
        String postcode;
        String city;
        String country;
        double lat;
        double lng;
        String phone;
        String amenity;
        List<Object> types;
        Map<String, Object> hours; // "Mo-Fr" -> "0700-2300" or "1100-1430,1800-2300"

        String address() {
            return number != null ? number + " " + street : street;
        }

        ZoneId zone() {
            return Data.zone(country);
        }
    }

    final Map<String, Object> config;
    final List<Place> places = new ArrayList<>();
    final List<Map<String, Object>> cities = new ArrayList<>();
    final List<Map<String, Object>> ads = new ArrayList<>();
    final Map<String, Object> countryNames;
    final List<Object> serviceCountries;
    private final Map<String, Integer> brandOrdinals = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    Data(Path dir) throws IOException {
        config = (Map<String, Object>) Json.parse(Files.readAllBytes(dir.resolve("config.json")));
        for (Object b : Json.list(Json.obj(config, "settings_info"), "brands")) {
            brandOrdinals.put(Json.str(b, "id"), (int) Json.num(b, "brand", 0));
        }
        Map<String, Object> root = (Map<String, Object>) Json.parse(Files.readAllBytes(dir.resolve("places.json")));
        Map<String, Object> schedules = Json.obj(root, "schedules");
        Map<String, Object> brandTypes = Json.obj(root, "google_types");
        Map<String, Object> brandAmenity = Json.obj(root, "osm_amenity");
        countryNames = Json.obj(root, "countries");
        serviceCountries = Json.list(root, "service_countries");
        for (Object c : Json.list(root, "cities")) {
            cities.add((Map<String, Object>) c);
        }
        for (Object o : Json.list(root, "places")) {
            Place p = new Place();
            p.service = Json.str(o, "service");
            p.google = Json.str(o, "google");
            p.osm = (long) Json.num(o, "osm", 0);
            p.osmWay = (long) Json.num(o, "osm_way", 0);
            p.name = Json.str(o, "name");
            p.brand = Json.str(o, "brand");
            p.number = Json.str(o, "number");
            p.street = Json.str(o, "street");
            p.postcode = Json.str(o, "postcode");
            p.city = Json.str(o, "city");
            p.country = Json.str(o, "country");
            p.lat = Json.num(o, "lat", 0);
            p.lng = Json.num(o, "lng", 0);
            p.phone = Json.str(o, "phone");
            String key = p.brand != null ? p.brand : Json.str(o, "kind");
            p.amenity = Json.str(o, "amenity") != null ? Json.str(o, "amenity") : Json.str(brandAmenity, key);
            p.types = Json.list(o, "types") != null ? Json.list(o, "types") : Json.list(brandTypes, key);
            p.hours = Json.obj(schedules, Json.str(o, "hours"));
            places.add(p);
        }
        for (Object a : (List<Object>) Json.parse(Files.readAllBytes(dir.resolve("ads.json")))) {
            ads.add((Map<String, Object>) a);
        }
    }

    static Path defaultDir() {
        return Paths.get(System.getProperty("standin.dir", "stubs/servers"), "data");
    }

    /** The Brand ordinal of a brand config id, or 0 (NOT_DEFINED). */
    int brandOrdinal(String brandId) {
        Integer value = brandId != null ? brandOrdinals.get(brandId) : null;
        return value != null ? value : 0;
    }

    String countryName(String code) {
        String name = Json.str(countryNames, code);
        return name != null ? name : code;
    }

    Place byService(String uuid) {
        for (Place p : places) {
            if (uuid != null && uuid.equalsIgnoreCase(p.service)) {
                return p;
            }
        }
        return null;
    }

    static ZoneId zone(String country) {
        // Only these three countries have a zone: any US place is on New York time and every other
        // country on UTC, whereas Google's and OpenStreetMap's hours hold in each place's own
        // local time.
        switch (country == null ? "" : country) {
            case "FR": return ZoneId.of("Europe/Paris");
            case "GB": return ZoneId.of("Europe/London");
            case "US": return ZoneId.of("America/New_York");
            default: return ZoneId.of("UTC");
        }
    }

    // ---- geometry ----

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371008.8;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Distance from a point to the segment a-b, on a local flat projection. */
    static double distanceToSegment(double lat, double lng, double[] a, double[] b) {
        double kx = Math.cos(Math.toRadians(lat)) * 111320, ky = 110540;
        double ax = (a[1] - lng) * kx, ay = (a[0] - lat) * ky;
        double bx = (b[1] - lng) * kx, by = (b[0] - lat) * ky;
        double dx = bx - ax, dy = by - ay;
        double len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
        return Math.hypot(ax + t * dx, ay + t * dy);
    }

    /** "lat,lng" as the app writes locations. */
    static double[] parseLatLng(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String formatLatLng(double lat, double lng) {
        return String.format(Locale.US, "%.6f,%.6f", lat, lng);
    }

    /** Google's encoded polyline algorithm, 1e5 precision. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(out, lat - lastLat);
            encodeValue(out, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    static List<double[]> decodePolyline(String encoded) {
        List<double[]> points = new ArrayList<>();
        int index = 0;
        long lat = 0, lng = 0;
        while (index < encoded.length()) {
            long[] result = new long[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, b;
                long value = 0;
                do {
                    if (index >= encoded.length()) {
                        return points;
                    }
                    b = encoded.charAt(index++) - 63;
                    value |= (long) (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                result[k] = (value & 1) != 0 ? ~(value >> 1) : value >> 1;
            }
            lat += result[0];
            lng += result[1];
            points.add(new double[] {lat / 1e5, lng / 1e5});
        }
        return points;
    }

    // ---- opening hours ----

    /** Day indices (Su=0 .. Sa=6) of a "Mo-Fr" style range; wraps past Saturday. */
    static List<Integer> days(String range) {
        List<Integer> days = new ArrayList<>();
        String[] ends = range.split("-");
        int from = DAY_NAMES.indexOf(ends[0]);
        int to = DAY_NAMES.indexOf(ends.length > 1 ? ends[1] : ends[0]);
        for (int d = from; ; d = (d + 1) % 7) {
            days.add(d);
            if (d == to) {
                break;
            }
        }
        return days;
    }

    static String[] ranges(Object value) {
        return value.toString().split(",");
    }

    static boolean isAlwaysOpen(Map<String, Object> hours) {
        boolean[] covered = new boolean[7];
        for (Map.Entry<String, Object> e : hours.entrySet()) {
            if (!value(e).equals("0000-2359")) {
                return false;
            }
            for (int d : days(e.getKey())) {
                covered[d] = true;
            }
        }
        for (boolean b : covered) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    private static String value(Map.Entry<String, Object> e) {
        return e.getValue().toString();
    }

    /** The app's own notation (Venue "o"): one untitled group of {d:"Mo-Fr", h:["0700-2300"]}. */
    static List<Object> venueHours(Map<String, Object> hours) {
        List<Object> entries = new ArrayList<>();
        for (Map.Entry<String, Object> e : hours.entrySet()) {
            entries.add(Json.map("d", e.getKey(), "h", List.of(ranges(e.getValue()))));
        }
        List<Object> groups = new ArrayList<>();
        groups.add(Json.map("e", entries));
        return groups;
    }

    /** OpenStreetMap's opening_hours syntax: "Mo-Fr 07:00-23:00; Sa-Su 09:00-23:00". */
    static String osmHours(Map<String, Object> hours) {
        if (isAlwaysOpen(hours)) {
            return "24/7";
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Object> e : hours.entrySet()) {
            if (out.length() > 0) {
                out.append("; ");
            }
            String[] ends = e.getKey().split("-");
            out.append(ends[0].equals(ends[1]) ? ends[0] : e.getKey()).append(' ');
            String[] ranges = ranges(e.getValue());
            for (int i = 0; i < ranges.length; i++) {
                String r = ranges[i];
                out.append(i > 0 ? "," : "").append(r, 0, 2).append(':').append(r, 2, 7)
                        .append(':').append(r, 7, 9);
            }
        }
        return out.toString();
    }

    /** Google's opening_hours.periods, times as "HHMM" strings; one open-only period for 24/7. */
    static List<Object> googlePeriods(Map<String, Object> hours) {
        List<Object> periods = new ArrayList<>();
        if (isAlwaysOpen(hours)) {
            periods.add(Json.map("open", Json.map("day", 0, "time", "0000")));
            return periods;
        }
        for (int day = 0; day < 7; day++) {
            for (Map.Entry<String, Object> e : hours.entrySet()) {
                if (!days(e.getKey()).contains(day)) {
                    continue;
                }
                for (String r : ranges(e.getValue())) {
                    String open = r.substring(0, 4), close = r.substring(5, 9);
                    int closeDay = close.compareTo(open) <= 0 ? (day + 1) % 7 : day;
                    periods.add(Json.map("open", Json.map("day", day, "time", open),
                            "close", Json.map("day", closeDay, "time", close)));
                }
            }
        }
        return periods;
    }

    /** Whether the place is open now, in its own time zone; null when its hours are unknown. */
    static Boolean openNow(Place place) {
        if (place.hours == null) {
            return null;
        }
        ZonedDateTime now = ZonedDateTime.now(place.zone());
        int today = now.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : now.getDayOfWeek().getValue();
        int yesterday = (today + 6) % 7;
        String time = String.format(Locale.US, "%02d%02d", now.getHour(), now.getMinute());
        for (Map.Entry<String, Object> e : place.hours.entrySet()) {
            List<Integer> days = days(e.getKey());
            for (String r : ranges(e.getValue())) {
                String open = r.substring(0, 4), close = r.substring(5, 9);
                boolean overnight = close.compareTo(open) <= 0;
                if (days.contains(today) && time.compareTo(open) >= 0 && (overnight || time.compareTo(close) <= 0)) {
                    return true;
                }
                if (overnight && days.contains(yesterday) && time.compareTo(close) < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- placeholder images ----

    /** A solid-colour PNG of w x h pixels; colour "#RRGGBB". */
    static byte[] png(int w, int h, String colour) {
        int rgb = Integer.parseInt(colour.replace("#", ""), 16);
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int y = 0; y < h; y++) {
            deflater.setInput(row);
            while (!deflater.needsInput()) {
                compressed.write(buffer, 0, deflater.deflate(buffer));
            }
        }
        deflater.finish();
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
