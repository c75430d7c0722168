// Stand-in for the Overpass API, https://overpass-api.de/api/interpreter: reads the query's
// [bbox:S,W,N,E] and its node/way statements with their tag filters ([key~"regex",i], [key="v"],
// [key]) and ">;" (a way's nodes), and answers the OpenStreetMap-known places of the data inside
// the box as elements: nodes first, then ways, as [out:json] does.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

final class Overpass {
    private static final Pattern BBOX = Pattern.compile("\\[bbox:([-\\d.]+),([-\\d.]+),([-\\d.]+),([-\\d.]+)\\]");
    private static final Pattern OUT = Pattern.compile("out(?:\\s+\\w+)*?(?:\\s+(\\d+))?\\s*;\\s*$");
    private static final Pattern FILTER = Pattern.compile(
            "\\[\\s*\"?([\\w:]+)\"?\\s*(?:(=|!=|~|!~)\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*(,\\s*i)?)?\\s*\\]");

    private final Data data;

    Overpass(Data data) {
        this.data = data;
    }

    Response answer(Request request) {
        if (!request.path.equals("/api/interpreter")) {
            return Response.status(404);
        }
        String query = request.param("data") != null ? request.param("data") : request.bodyText();
        Matcher box = BBOX.matcher(query);
        int open = query.indexOf('('), close = query.lastIndexOf(')');
        if (!box.find() || open < 0 || close < open) {
            return error(query);
        }
        double s = Double.parseDouble(box.group(1)), w = Double.parseDouble(box.group(2));
        double n = Double.parseDouble(box.group(3)), e = Double.parseDouble(box.group(4));
        Matcher out = OUT.matcher(query.substring(close + 1).trim().replaceFirst("^;", "").trim());
        int limit = out.find() && out.group(1) != null ? Integer.parseInt(out.group(1)) : Integer.MAX_VALUE;

        TreeMap<Long, Map<String, Object>> nodes = new TreeMap<>();
        TreeMap<Long, Map<String, Object>> ways = new TreeMap<>();
        for (String statement : query.substring(open + 1, close).split(";")) {
            statement = statement.trim();
            if (statement.equals(">")) {
                for (Map<String, Object> way : ways.values()) {
                    Data.Place p = (Data.Place) way.remove("_place");
                    if (p != null) {
                        List<Object> ids = Json.list(way, "nodes");
                        for (int k = 0; k < ids.size(); k++) {
                            long id = (Long) ids.get(k);
                            // the outline's first node is the place itself, the others a few metres off
                            double lat = p.lat + (k == 1 || k == 2 ? 0.0001 : 0), lon = p.lng + (k >= 2 ? 0.00015 : 0);
                            nodes.putIfAbsent(id, Json.map("type", "node", "id", id,
                                    "lat", Math.round(lat * 1e7) / 1e7, "lon", Math.round(lon * 1e7) / 1e7));
                        }
                    }
                }
                continue;
            }
            boolean node = statement.startsWith("node"), way = statement.startsWith("way");
            if (!node && !way) {
                continue;
            }
            List<String[]> filters = new ArrayList<>();
            Matcher f = FILTER.matcher(statement);
            while (f.find()) {
                filters.add(new String[] {f.group(1), f.group(2), f.group(3), f.group(4)});
            }
            for (Data.Place p : data.places) {
                long id = node ? p.osm : p.osmWay;
                if (id == 0 || p.lat < s || p.lat > n || p.lng < w || p.lng > e) {
                    continue;
                }
                Map<String, Object> tags = tags(p);
                if (!matches(tags, filters)) {
                    continue;
                }
                if (node) {
                    nodes.put(id, Json.map("type", "node", "id", id, "lat", p.lat, "lon", p.lng, "tags", tags));
                } else {
                    List<Object> ids = new ArrayList<>();
                    for (int k = 1; k <= 4; k++) {
                        ids.add(id * 10 + k);
                    }
                    ids.add(id * 10 + 1); // closed outline
                    ways.put(id, Json.map("type", "way", "id", id, "nodes", ids, "tags", tags, "_place", p));
                }
            }
        }
        List<Object> elements = new ArrayList<>();
        for (Map<String, Object> node : nodes.values()) {
            elements.add(node);
        }
        for (Map<String, Object> way : ways.values()) {
            way.remove("_place");
            elements.add(way);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("version", 0.6);
        answer.put("generator", "Overpass API stand-in");
        answer.put("elements", elements.subList(0, Math.min(limit, elements.size())));
        return Response.json(answer);
    }

    private static Response error(String query) {
        Response r = Response.status(400);
        r.contentType = "text/html; charset=utf-8";
        r.body = ("<html><body><p><strong style=\"color:#FF0000\">Error</strong>: static error: could not parse "
                + "the query: " + query.replace("<", "&lt;") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Map<String, Object> tags(Data.Place p) {
        Map<String, Object> tags = new LinkedHashMap<>();
        tags.put("amenity", p.amenity);
        tags.put("name", p.name);
        tags.put("addr:housenumber", p.number);
        tags.put("addr:street", p.street);
        tags.put("addr:postcode", p.postcode);
        tags.put("addr:city", p.city);
        tags.put("addr:country", p.country);
        tags.put("phone", p.phone);
        tags.put("opening_hours", p.hours != null ? Data.osmHours(p.hours) : null);
        tags.values().removeIf(v -> v == null);
        return tags;
    }

    private static boolean matches(Map<String, Object> tags, List<String[]> filters) {
        for (String[] f : filters) {
            String value = (String) tags.get(f[0]);
            if (f[1] == null) {
                if (value == null) {
                    return false;
                }
                continue;
            }
            String wanted = f[2].replaceAll("\\\\(.)", "$1");
            boolean hit;
            switch (f[1]) {
                case "=": hit = wanted.equals(value); break;
                case "!=": hit = !wanted.equals(value); break;
                default:
                    Pattern p = Pattern.compile(wanted, f[3] != null ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
                    hit = value != null && p.matcher(value).find();
                    if (f[1].equals("!~")) {
                        hit = value == null || !hit;
                    }
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }
}
