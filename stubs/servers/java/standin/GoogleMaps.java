// Stand-in for Google's Maps web services at https://maps.googleapis.com: Places nearby search
// (with next_page_token pages) and details, reverse geocoding and directions, computed from the
// places of the data that Google knows (those with a place_id).
package standin;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

final class GoogleMaps {
    private static final double MAX_NEARBY = 50000;   // rankby=distance reach, metres
    private static final double MAX_GEOCODE = 2000;   // farther than this from any address: nothing
    private static final int MAX_RESULTS = 60;

    private final Data data;

    GoogleMaps(Data data) {
        this.data = data;
    }

    /**
     * The key parameter is never read here, so a request with a missing or wrong key still gets an
     * answer, whereas Google's service replies REQUEST_DENIED.
     */
    Response answer(Request request) {
        switch (request.path) {
            case "/maps/api/place/nearbysearch/json": return nearby(request);
            case "/maps/api/place/details/json": return details(request);
            case "/maps/api/geocode/json": return geocode(request);
            case "/maps/api/directions/json": return directions(request);
            default: return Response.status(404);
        }
    }

    private static Response status(String status) {
        return Response.json(Json.map("html_attributions", List.of(), "results", List.of(), "status", status));
    }

    /** Lower case, no accents, no spaces, hyphens or apostrophes: "Burger King" -> "burgerking". */
    private static String squeeze(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("[\\s'\u2019-]", "");
    }

    private static boolean nameMatches(String name, String wanted) {
        if (wanted == null || wanted.isEmpty()) {
            return true;
        }
        for (String w : wanted.split("\\|")) {
            if (!w.isBlank() && squeeze(name).contains(squeeze(w))) {
                return true;
            }
        }
        return false;
    }

    // ---- place/nearbysearch ----

    private Response nearby(Request request) {
        String token = request.param("pagetoken");
        String query = token != null ? (String) StandInServer.sharedMap("pageTokens").get(token) : request.query;
        if (query == null) {
            return status("INVALID_REQUEST");
        }
        int offset = 0;
        if (token != null) {
            offset = Integer.parseInt(query.substring(0, query.indexOf(' ')));
            query = query.substring(query.indexOf(' ') + 1);
        }
        Map<String, String> params = new LinkedHashMap<>();
        StandInServer.parseQuery(query, params);
        double[] origin = Data.parseLatLng(params.get("location"));
        String name = params.get("name"), keyword = params.get("keyword"), type = params.get("type");
        boolean byDistance = "distance".equals(params.get("rankby"));
        // With rankby=distance any radius given is ignored and the 50 km reach is used instead,
        // whereas Google's service rejects a request that has both as INVALID_REQUEST.
        double radius = byDistance ? MAX_NEARBY : parse(params.get("radius"), -1);
        if (origin == null || radius <= 0 || radius > MAX_NEARBY
                || (byDistance && name == null && keyword == null && type == null)) {
            return status("INVALID_REQUEST");
        }

        List<Data.Place> found = new ArrayList<>();
        for (Data.Place p : data.places) {
            // The keyword is matched here only against the name and the type list, whereas
            // Google's service matches it against all the content it holds for a place, reviews
            // included.
            if (p.google != null && Data.distance(origin[0], origin[1], p.lat, p.lng) <= radius
                    && (type == null || p.types.contains(type))
                    && nameMatches(p.name, name)
                    && (keyword == null || nameMatches(p.name + " " + p.types, keyword))) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingDouble(p -> Data.distance(origin[0], origin[1], p.lat, p.lng)));
        found = found.subList(0, Math.min(found.size(), MAX_RESULTS));

        int pageSize = StandInServer.setting("googlePageSize", 20);
        List<Object> results = new ArrayList<>();
        for (Data.Place p : found.subList(Math.min(offset, found.size()), Math.min(offset + pageSize, found.size()))) {
            Map<String, Object> result = Json.map(
                    "geometry", Json.map("location", Json.map("lat", p.lat, "lng", p.lng)),
                    "name", p.name,
                    "place_id", p.google,
                    "vicinity", p.address() + ", " + p.city,
                    "types", p.types);
            Boolean open = Data.openNow(p);
            if (open != null) {
                result.put("opening_hours", Json.map("open_now", open));
            }
            results.add(result);
        }
        Map<String, Object> answer = Json.map("html_attributions", List.of());
        if (offset + pageSize < found.size()) {
            // The token works at once and is never dropped from the shared map, whereas Google's
            // page tokens only become valid after a short delay and later expire.
            String next = UUID.randomUUID().toString().replace("-", "");
            StandInServer.sharedMap("pageTokens").put(next, (offset + pageSize) + " " + query);
            answer.put("next_page_token", next);
        }
        answer.put("results", results);
        answer.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return Response.json(answer);
    }

    private static double parse(String text, double fallback) {
        try {
            return text != null ? Double.parseDouble(text) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private Data.Place byPlaceId(String id) {
        for (Data.Place p : data.places) {
            if (id != null && id.equals(p.google)) {
                return p;
            }
        }
        return null;
    }

    // ---- place/details ----

    private Response details(Request request) {
        String id = request.param("placeid") != null ? request.param("placeid") : request.param("place_id");
        Data.Place p = byPlaceId(id);
        if (p == null) {
            return Response.json(Json.map("html_attributions", List.of(), "status", id == null ? "INVALID_REQUEST" : "NOT_FOUND"));
        }
        Map<String, Object> result = Json.map(
                "name", p.name,
                "place_id", p.google,
                "formatted_address", p.address() + ", " + p.postcode + " " + p.city + ", " + data.countryName(p.country),
                "formatted_phone_number", p.phone,
                "geometry", Json.map("location", Json.map("lat", p.lat, "lng", p.lng)),
                "types", p.types);
        if (p.hours != null) {
            result.put("opening_hours", Json.map("open_now", Data.openNow(p), "periods", Data.googlePeriods(p.hours)));
        }
        return Response.json(Json.map("html_attributions", List.of(), "result", result, "status", "OK"));
    }

    // ---- geocode (reverse) ----

    private Response geocode(Request request) {
        double[] at = Data.parseLatLng(request.param("latlng"));
        if (at == null) {
            return Response.json(Json.map("results", List.of(), "status", "INVALID_REQUEST"));
        }
        Data.Place nearest = null;
        double best = MAX_GEOCODE;
        for (Data.Place p : data.places) {
            double d = Data.distance(at[0], at[1], p.lat, p.lng);
            if (p.street != null && d <= best) {
                best = d;
                nearest = p;
            }
        }
        // At most one result comes back, a street address within 2 km, whereas Google's reverse
        // geocoding usually returns several results, ranging from the street address down to the
        // country.
        if (nearest == null) {
            return Response.json(Json.map("results", List.of(), "status", "ZERO_RESULTS"));
        }
        List<Object> components = new ArrayList<>();
        components.add(component(nearest.number, nearest.number, "street_number"));
        components.add(component(nearest.street, nearest.street, "route"));
        components.add(component(nearest.postcode, nearest.postcode, "postal_code"));
        components.add(component(nearest.city, nearest.city, "locality"));
        components.add(component(data.countryName(nearest.country), nearest.country, "country"));
        components.removeIf(c -> c == null);
        Map<String, Object> result = Json.map(
                "address_components", components,
                "formatted_address", nearest.address() + ", " + nearest.postcode + " " + nearest.city + ", "
                        + data.countryName(nearest.country),
                "geometry", Json.map("location", Json.map("lat", nearest.lat, "lng", nearest.lng)),
                "types", List.of("street_address"));
        return Response.json(Json.map("results", List.of(result), "status", "OK"));
    }

    private static Map<String, Object> component(String longName, String shortName, String type) {
        return shortName == null ? null : Json.map("long_name", longName, "short_name", shortName, "types", List.of(type));
    }

    // ---- directions ----

    /**
     * A route as a few interpolated points: straight on foot, along one parallel then one meridian
     * by car. No route across an ocean (over 1000 km).
     */
    private Response directions(Request request) {
        double[] from = Data.parseLatLng(request.param("origin"));
        double[] to = Data.parseLatLng(request.param("destination"));
        String mode = request.param("mode") != null ? request.param("mode") : "driving";
        if (from == null || to == null || !List.of("driving", "walking", "bicycling", "transit").contains(mode)) {
            return Response.json(Json.map("geocoded_waypoints", List.of(), "routes", List.of(), "status", "INVALID_REQUEST"));
        }
        double length = Data.distance(from[0], from[1], to[0], to[1]);
        if (length > 1000000) {
            return Response.json(Json.map("geocoded_waypoints", List.of(), "routes", List.of(), "status", "ZERO_RESULTS"));
        }
        List<double[]> points = new ArrayList<>();
        if (mode.equals("walking")) {
            interpolate(points, from, to, true);
        } else {
            double[] corner = {from[0], to[1]};
            interpolate(points, from, corner, true);
            interpolate(points, corner, to, false);
        }
        double metres = mode.equals("walking") ? length : Data.distance(from[0], from[1], from[0], to[1])
                + Data.distance(from[0], to[1], to[0], to[1]);
        // Transit is timed here like driving, at a fixed 9 m/s, whereas Google's service times
        // transit from timetables and times driving from the roads.
        double speed = mode.equals("walking") ? 1.4 : mode.equals("bicycling") ? 4.5 : 9;
        // The duration text always ends in "mins", so a one-minute trip reads "1 mins", whereas
        // Google's service writes "1 min".
        Map<String, Object> leg = Json.map(
                "distance", Json.map("text", String.format(Locale.US, "%.1f km", metres / 1000), "value", Math.round(metres)),
                "duration", Json.map("text", Math.max(1, Math.round(metres / speed / 60)) + " mins", "value", Math.round(metres / speed)),
                "start_location", Json.map("lat", from[0], "lng", from[1]),
                "end_location", Json.map("lat", to[0], "lng", to[1]));
        Map<String, Object> route = Json.map(
                "legs", List.of(leg),
                "overview_polyline", Json.map("points", Data.encodePolyline(points)),
                "summary", mode);
        return Response.json(Json.map("geocoded_waypoints", List.of(), "routes", List.of(route), "status", "OK"));
    }

    private static void interpolate(List<double[]> points, double[] a, double[] b, boolean withStart) {
        int steps = 5;
        for (int i = withStart ? 0 : 1; i <= steps; i++) {
            double t = (double) i / steps;
            points.add(new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
        }
    }
}
