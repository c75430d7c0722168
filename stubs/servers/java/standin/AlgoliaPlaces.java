// Stand-in for the Algolia Places search, https://places-dsn.algolia.net/1/places/query: answers
// the cities and places (those with an address) of the data whose names, streets or cities start
// with every word of the query, as hits (locale_names[], city[], postcode[], country, _geoloc).
package standin;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

final class AlgoliaPlaces {
    private final Data data;

    AlgoliaPlaces(Data data) {
        this.data = data;
    }

    Response answer(Request request) throws IOException {
        if (!request.path.equals("/1/places/query")) {
            return Response.status(404);
        }
        if (!"POST".equals(request.method)) {
            return Response.status(405);
        }
        Object body = Json.parse(request.body);
        String query = Json.str(body, "query");
        int limit = (int) Json.num(body, "hitsPerPage", 20);
        if (query == null) {
            Response r = Response.json(Json.map("message", "Missing query", "status", 400));
            r.status = 400;
            return r;
        }
        String[] words = plain(query).split("\\s+");
        List<Object> hits = new ArrayList<>();
        for (Map<String, Object> city : data.cities) {
            String name = Json.str(city, "name");
            // Hits come from prefix matching alone, cities first and then places in data order
            // until the limit, whereas Algolia tolerates typos and ranks hits by relevance.
            if (hits.size() < limit && matches(words, name)) {
                hits.add(Json.map(
                        "locale_names", List.of(name),
                        "postcode", List.of(Json.str(city, "postcode")),
                        "country", data.countryName(Json.str(city, "country")),
                        "country_code", Json.str(city, "country").toLowerCase(Locale.ROOT),
                        "is_city", true,
                        "_geoloc", Json.map("lat", Json.num(city, "lat", 0), "lng", Json.num(city, "lng", 0)),
                        "objectID", Json.str(city, "id")));
            }
        }
        for (Data.Place p : data.places) {
            if (p.street != null && hits.size() < limit && matches(words, p.name + " " + p.address() + " " + p.city)) {
                hits.add(Json.map(
                        "locale_names", List.of(p.address(), p.name),
                        "city", List.of(p.city),
                        "postcode", List.of(p.postcode),
                        "country", data.countryName(p.country),
                        "country_code", p.country.toLowerCase(Locale.ROOT),
                        "is_city", false,
                        "_geoloc", Json.map("lat", p.lat, "lng", p.lng),
                        "objectID", p.service != null ? p.service : p.google != null ? p.google : Long.toString(p.osm + p.osmWay)));
            }
        }
        // processingTimeMS is always 1 here, where Algolia reports the time the search took.
        return Response.json(Json.map("hits", hits, "nbHits", hits.size(), "processingTimeMS", 1,
                "query", query, "params", "hitsPerPage=" + limit));
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^\\p{Alnum}]+", " ").trim();
    }

    /** Every query word starts a word of the text (the last one may be unfinished, as typed). */
    private static boolean matches(String[] words, String text) {
        String[] candidates = plain(text).split(" ");
        for (String w : words) {
            boolean found = false;
            for (String c : candidates) {
                if (!w.isEmpty() && c.startsWith(w)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
