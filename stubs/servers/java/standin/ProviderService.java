// Stand-in for the app's own service, https://api.provider.example/Service.ashx and Resource.ashx
// (configuration, place search, pin reports, photos, application icons, tab buttons), and for its
// ad service, https://api.adservice.example/Service.ashx and Resource.ashx (session uploads with
// the ads they ask for, feedback, ad images, the splash ad). Answers are computed from the request
// and the data files; what is posted is kept in StandInServer's records.
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

final class ProviderService {
    private static final int CREATED = 1, UPDATED = 2, DELETED = 4, VALIDATED = 8, INVALIDATED = 16,
            PENDING = 32, EXCLUDED = 64;
    private static final int SMALL = 1, BIG = 2, SPLASH = 3, BAND = 4;

    private final Data data;

    ProviderService(Data data) {
        this.data = data;
    }

    /** Decodes p (URL-encoded Base64 of little-endian bytes) and notes its request type. */
    void readType(Request request) {
        String p = request.param("p");
        if (!request.path.endsWith("/Service.ashx") || p == null) {
            return;
        }
        try {
            byte[] header = Base64.getMimeDecoder().decode(p.trim());
            if (header.length >= 2) {
                request.header = header;
                request.type = " #" + le(header).getShort(0);
            }
        } catch (IllegalArgumentException e) {
            // not Base64: answered as a bad request
        }
    }

    Response answer(Request request) throws IOException {
        boolean ads = request.host.equals(StandInServer.ADSERVICE);
        if (request.path.endsWith("/Resource.ashx")) {
            String t = request.param("t");
            if (ads && "1".equals(t)) {
                return adImage(request);
            } else if (!ads && "2".equals(t)) {
                return appIcon(request);
            } else if (!ads && "4".equals(t)) {
                return tabButton(request);
            }
            return Response.status(404);
        }
        if (!request.path.endsWith("/Service.ashx") || request.header == null) {
            return Response.status(request.path.endsWith("/Service.ashx") ? 400 : 404);
        }
        int type = le(request.header).getShort(0);
        switch (ads ? -type : type) {
            case 1: return configuration(request);
            case 2: return search(request);
            case 102: return pinReport(request);
            case 103: return photo(request);
            case -100: return sessionUpload(request);
            case -101: return feedback(request);
            default: return Response.status(400);
        }
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String uuid(byte[] bytes, int offset) {
        ByteBuffer bb = ByteBuffer.wrap(bytes, offset, 16); // big-endian, as the app writes UUIDs
        return new UUID(bb.getLong(), bb.getLong()).toString();
    }

    private static Response ok() {
        return Response.json(Json.map("s", "OK"));
    }

    // ---- 1: configuration ----

    /** The configuration, leaving out the versioned sections the app already holds. */
    private Response configuration(Request request) {
        ByteBuffer header = le(request.header);
        int[] held = {header.getInt(8), header.getInt(12), header.getInt(16)};
        String[] versioned = {"application_info", "settings_info", "ad_info"};
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.config.entrySet()) {
            int index = List.of(versioned).indexOf(e.getKey());
            if (index >= 0 && Json.num(e.getValue(), "version", 0) <= held[index] && held[index] != 0) {
                continue;
            }
            answer.put(e.getKey(), e.getValue());
        }
        answer.put("date", Instant.now().toEpochMilli());
        Response response = Response.json(answer);
        response.gzip = true;
        return response;
    }

    // ---- 2: place search ----

    private Response search(Request request) throws IOException {
        byte[] header = request.header;
        ByteBuffer bb = le(header);
        double lat = new BigDecimal("48.8674").add(BigDecimal.valueOf(bb.getInt(4), 6)).doubleValue();
        double lng = new BigDecimal("2.3521").add(BigDecimal.valueOf(bb.getInt(8), 6)).doubleValue();
        String installId = uuid(header, 12);
        String country = new String(header, 28, header.length - 30, StandardCharsets.UTF_8);
        int radius = bb.getShort(header.length - 2) * 1000;

        if (StandInServer.flag("searchWebPage") || !data.serviceCountries.contains(country)) {
            Response page = new Response();
            page.contentType = "text/html; charset=UTF-8";
            page.body = ("<html><head><title>HungryNow</title></head><body><h1>HungryNow</h1><p>"
                    + "The place search is not available in " + data.countryName(country)
                    + " yet.</p></body></html>").getBytes(StandardCharsets.UTF_8);
            return page;
        }

        List<double[]> route = "POST".equals(request.method) && request.body.length > 0
                ? Data.decodePolyline(request.bodyText().trim()) : null;
        List<Map<String, Object>> venues = new ArrayList<>();
        for (Map<String, Object> venue : venuesFor(installId)) {
            double[] at = Data.parseLatLng(Json.str(venue, "l"));
            if (at == null) {
                continue;
            }
            double distance = Data.distance(lat, lng, at[0], at[1]);
            if (route != null && route.size() > 1) {
                distance = Double.MAX_VALUE;
                for (int i = 1; i < route.size(); i++) {
                    distance = Math.min(distance, Data.distanceToSegment(at[0], at[1], route.get(i - 1), route.get(i)));
                }
            }
            if (distance <= radius) {
                venue.put("_distance", distance);
                venues.add(venue);
            }
        }
        venues.sort(Comparator.comparingDouble(v -> (Double) v.get("_distance")));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> v : venues.subList(0, Math.min(100, venues.size()))) {
            v.remove("_distance");
            list.add(v);
        }

        // The app reads the answer through an XOR stream keyed by its request URL, itself XOR-ed
        // with the little-endian doubles of the rounded coordinates.
        ByteBuffer coordinates = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putDouble(lat).putDouble(lng);
        byte[] key = ("https://" + request.host + request.target).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < key.length; i++) {
            key[i] ^= coordinates.array()[i % 16];
        }
        byte[] body = Json.write(list).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < body.length; i++) {
            body[i] ^= key[i % key.length];
        }
        Response response = new Response();
        response.contentType = "application/octet-stream";
        response.body = body;
        return response;
    }

    /** The own service's places, with the pins reported so far as this install sees them. */
    private List<Map<String, Object>> venuesFor(String installId) throws IOException {
        Map<String, Reported> reported = reports();
        List<Map<String, Object>> venues = new ArrayList<>();
        for (Data.Place p : data.places) {
            if (p.service == null) {
                continue;
            }
            Reported r = reported.remove(p.service.toLowerCase(Locale.US));
            if (r == null || r.state == INVALIDATED) {
                venues.add(venue(p));
            } else {
                Map<String, Object> v = r.kind == DELETED || r.venue.get("l") == null ? venue(p) : r.venue;
                addAsSeen(venues, v, r, installId);
            }
        }
        for (Reported r : reported.values()) {
            if (r.state != INVALIDATED && r.venue.get("l") != null && r.venue.get("t") != null) {
                addAsSeen(venues, r.venue, r, installId);
            }
        }
        return venues;
    }

    private static void addAsSeen(List<Map<String, Object>> venues, Map<String, Object> venue, Reported r, String installId) {
        Map<String, Object> v = new LinkedHashMap<>(venue);
        if (r.state == VALIDATED) {
            // a confirmed removal stays listed, excluded, so the other sources' copy is dropped too
            v.put("as", r.kind == DELETED ? EXCLUDED : 0);
        } else {
            v.put("as", r.reporter.equals(installId) || r.voters.contains(installId) ? PENDING : r.kind);
        }
        venues.add(v);
    }

    /** Venue JSON as the app reads it (Venue.readFrom). */
    private Map<String, Object> venue(Data.Place p) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("i", p.service);
        v.put("a", p.address());
        v.put("z", p.postcode);
        v.put("c", p.city);
        v.put("l", Data.formatLatLng(p.lat, p.lng));
        if (p.google != null) {
            v.put("uc", p.google);
        } else if (p.osm != 0 || p.osmWay != 0) {
            v.put("uc", Long.toString(p.osm != 0 ? p.osm : p.osmWay));
        }
        v.put("as", 0);
        v.put("t", data.brandOrdinal(p.brand));
        if (p.phone != null) {
            v.put("p", p.phone);
        }
        if (p.hours != null) {
            v.put("o", Data.venueHours(p.hours));
        }
        return v;
    }

    /** A reported pin: what was reported, by whom, and the votes since. */
    private static final class Reported {
        Map<String, Object> venue;
        int kind;           // CREATED, UPDATED or DELETED
        String reporter;
        int state;          // 0 pending, VALIDATED or INVALIDATED
        final Set<String> voters = new HashSet<>();
    }

    /** Replays the pin reports in order: reports open a change, votes of others settle it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Reported> reports() throws IOException {
        Map<String, Reported> reported = new LinkedHashMap<>();
        List<Object> records = StandInServer.list("reports");
        synchronized (records) {
            records = new ArrayList<>(records);
        }
        for (Object record : records) {
            String installId = ((String[]) record)[0];
            Map<String, Object> pin = Json.obj(Json.parse(((String[]) record)[1]), "push_pin");
            String id = Json.str(pin, "i");
            if (id == null) {
                continue;
            }
            id = id.toLowerCase(Locale.US);
            int flags = (int) Json.num(pin, "as", 0);
            Reported r = reported.get(id);
            if ((flags & (CREATED | UPDATED | DELETED)) != 0) {
                r = new Reported();
                r.venue = new LinkedHashMap<>(pin);
                r.kind = (flags & CREATED) != 0 ? CREATED : (flags & UPDATED) != 0 ? UPDATED : DELETED;
                r.reporter = installId;
                reported.put(id, r);
            } else if ((flags & (VALIDATED | INVALIDATED)) != 0 && r != null && !r.reporter.equals(installId)) {
                r.voters.add(installId);
                if (r.state == 0) {
                    r.state = (flags & VALIDATED) != 0 ? VALIDATED : INVALIDATED;
                }
            }
        }
        return reported;
    }

    // ---- 102 / 103: pin reports and photos ----

    private Response pinReport(Request request) throws IOException {
        Json.parse(request.body); // must be JSON
        StandInServer.list("reports").add(new String[] {uuid(request.header, 6), request.bodyText()});
        return ok();
    }

    @SuppressWarnings("unchecked")
    private Response photo(Request request) {
        if (request.body.length == 0) {
            return Response.status(400);
        }
        Map<String, byte[]> photos = (Map<String, byte[]>) StandInServer.state().computeIfAbsent("photos",
                k -> Collections.synchronizedMap(new LinkedHashMap<String, byte[]>()));
        photos.put(uuid(request.header, 6), request.body);
        return ok();
    }

    // ---- ad service: 100 sessions, 101 feedback ----

    @SuppressWarnings("unchecked")
    private Response sessionUpload(Request request) throws IOException {
        byte[] header = request.header;
        ByteBuffer bb = le(header);
        String session = uuid(header, 12);
        int versionLength = header[28] & 0xff;
        String version = new String(header, 29, versionLength, StandardCharsets.UTF_8);
        int at = 29 + versionLength;
        boolean needSmall = false, needBig = false;
        String language = null, country = null;
        if (header.length >= at + 4) {
            needSmall = header[at + 2] != 0;
            needBig = header[at + 3] != 0;
            String rest = new String(header, at + 4, header.length - at - 4, StandardCharsets.UTF_8);
            language = rest.length() >= 2 ? rest.substring(0, 2) : rest;
            country = rest.length() >= 4 ? rest.substring(2, 4) : null;
        }
        List<Object> sessions = (List<Object>) Json.parse(request.body);
        for (Object s : sessions) {
            StandInServer.list("sessions").add(Json.write(s));
        }
        StandInServer.list("sessionHeaders").add(Json.write(Json.map("session", session, "version", version,
                "ticks", bb.getLong(4), "needSmall", needSmall, "needBig", needBig, "language", language,
                "country", country)));

        Map<String, Object> bundle = new LinkedHashMap<>();
        bundle.put("s", 1); // sessions taken; no account, device or date bits
        if (needSmall) {
            bundle.put("small_ads", ads(SMALL, country));
        }
        if (needBig) {
            bundle.put("big_ads", ads(BIG, country));
            bundle.put("band_ads", ads(BAND, country));
        }
        return Response.json(bundle);
    }

    private Response feedback(Request request) throws IOException {
        Json.parse(request.body);
        StandInServer.list("feedback").add(request.bodyText());
        return ok();
    }

    // ---- ads ----

    private static int size(Map<String, Object> ad) {
        return List.of("", "small", "big", "splash", "band").indexOf(Json.str(ad, "size"));
    }

    private static boolean current(Map<String, Object> ad, String country) {
        Instant now = Instant.now();
        List<Object> countries = Json.list(ad, "countries");
        return !Boolean.TRUE.equals(ad.get("withdrawn"))
                && (country == null || country.isEmpty() || countries == null || countries.contains(country))
                && (Json.str(ad, "s") == null || Instant.parse(Json.str(ad, "s")).isBefore(now))
                && (Json.str(ad, "e") == null || Instant.parse(Json.str(ad, "e")).isAfter(now));
    }

    /** The ad as the app reads it (app.model.Ad), without the data's own keys. */
    private static Map<String, Object> adJson(Map<String, Object> ad) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (String key : new String[] {"i", "t", "p", "l", "s", "e", "tf", "lat", "lon", "f"}) {
            if (ad.containsKey(key)) {
                json.put(key, ad.get(key));
            }
        }
        return json;
    }

    private List<Object> ads(int size, String country) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> ad : data.ads) {
            if (size(ad) == size && current(ad, country)) {
                list.add(adJson(ad));
            }
        }
        return list;
    }

    private Map<String, Object> ad(String uuid) {
        for (Map<String, Object> ad : data.ads) {
            if (uuid != null && uuid.equalsIgnoreCase(Json.str(ad, "i"))) {
                return ad;
            }
        }
        return null;
    }

    private static Response image(int size, String colour) {
        int[][] dimensions = {{}, {160, 160}, {600, 250}, {480, 800}, {640, 100}};
        Response r = new Response();
        r.contentType = "image/png";
        r.body = Data.png(dimensions[size][0], dimensions[size][1], colour);
        return r;
    }

    /** t=1: an ad image, or the splash ad (chosen with an "ad" header, or withdrawn with "remove"). */
    private Response adImage(Request request) {
        int size;
        try {
            size = Integer.parseInt(request.param("f"));
        } catch (NumberFormatException e) {
            return Response.status(400);
        }
        String id = request.param("i");
        String country = request.param("c");
        if (size == SPLASH) {
            if (id == null || id.isEmpty()) {
                for (Map<String, Object> ad : data.ads) {
                    if (size(ad) == SPLASH && current(ad, country)) {
                        return image(SPLASH, Json.str(ad, "colour")).header("ad", Json.write(adJson(ad)));
                    }
                }
                return new Response(); // no splash for now
            }
            Map<String, Object> held = ad(id);
            if (held != null && size(held) == SPLASH && current(held, null)) {
                return image(SPLASH, Json.str(held, "colour"));
            }
            return new Response().header("remove", "1");
        }
        Map<String, Object> ad = ad(id);
        if (ad == null || size < SMALL || size > BAND) {
            return Response.status(404);
        }
        return image(size, Json.str(ad, "colour"));
    }

    /** t=2: the icon of one of the applications the configuration lists, a=its service type. */
    private Response appIcon(Request request) {
        for (Object app : Json.list(Json.obj(data.config, "application_info"), "applications")) {
            if (String.valueOf((int) Json.num(app, "type", -1)).equals(request.param("a"))) {
                Response r = new Response();
                r.contentType = "image/png";
                r.body = Data.png(96, 96, Json.str(app, "text_color"));
                r.gzip = true;
                return r;
            }
        }
        return Response.status(404);
    }

    /** t=4: the sponsor tab's button images, n=Button_<name> or DisabledButton_<name>. */
    private Response tabButton(Request request) {
        String name = Json.str(Json.obj(data.config, "ad_info"), "tab_image_name");
        String n = request.param("n");
        if (name == null || n == null || !(n.equals("Button_" + name) || n.equals("DisabledButton_" + name))) {
            return Response.status(404);
        }
        Response r = new Response();
        r.contentType = "image/png";
        r.body = Data.png(96, 192, n.startsWith("Disabled") ? "#9E9E9E" : "#C62828");
        return r;
    }
}
