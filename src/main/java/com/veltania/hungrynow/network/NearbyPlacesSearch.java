/*
 * Searches Google Places Nearby Search around the request's location for the brand names held by a
 * BrandMatcher, and turns matching results into Venue objects. startSearch groups the names into
 * pages of up to ten plus one extra request for cafe-only brands, then starts one
 * PlacesRequestTask per group on the thread pool. Each task's onPostExecute calls
 * onRequestFinished, which may chain a follow-up task for the next page token or a retry. The
 * shared tasks list counts outstanding requests, places gathers results, and a SearchState carries
 * status, token and counters along one chain of pages. The callback gets a final call with
 * moreResults false once tasks is empty.
 */
package com.veltania.hungrynow.network;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.model2.PlaceBase;
import app.model2.PlaceFlag;
import app.model2.MarkerState;

import app.util.CommonUtils;
import app.util.Predicate;

import app.billing.MapUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.BrandMatcher;
import com.veltania.hungrynow.SearchRequest;

import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.BrandInfo;
import com.veltania.hungrynow.place.MapProvider;
import com.veltania.hungrynow.place.Venue;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class NearbyPlacesSearch {

    /**
     * Receives partial results while chains continue and one final result or failure.
     */
    private final SearchCallback callback;
    private final SearchRequest context;

    /**
     * Holds the brand list the search names come from and decides which parsed result belongs to
     * which brand.
     */
    private final BrandMatcher matcher;
    /**
     * Outstanding requests across all chains; a follow-up is added before its predecessor is
     * removed, so the list only empties when every chain is done.
     */
    private List<PlacesRequestTask> tasks;
    /**
     * Venues gathered for the final callback; recreated on each startSearch.
     */
    private List<Venue> places;
    /**
     * Number of restaurant name pages; it also divides the per-chain venue cap in
     * onRequestFinished.
     */
    private int pageCount;

    // PRIVATE
    private final Handler handler;

    //region Public API
    public interface SearchCallback {
        /**
         * moreResults true means further calls will follow; list is null when the search stops
         * early or fails, and error may accompany either kind of call.
         */
        void onResult(boolean moreResults, List<Venue> list, Exception error);
    }

    public NearbyPlacesSearch(SearchRequest context, SearchCallback callback) {
        this.context = context;
        this.callback = callback;
        this.matcher = new BrandMatcher(context.countryCode);
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one; delayed follow-up requests are posted to it.
        this.handler = new Handler();
    }

    // Start NearbyPlaces search (async)
    public void startSearch() {
        final Location origin = context.location;
        // A finished request or a matcher without brands ends the search at once with an empty,
        // error-free result and no network call.
        if (context.finished || matcher.brands == null) {
            callback.onResult(false, null, null);
            return;
        }

        // Every brand not limited to "cafe" is searched with this single type.
        final String searchType = "restaurant";
        // Brands searched only as "cafe" go to a separate list
        List<String> stringList = new ArrayList<>();
        List<String> extraList = new ArrayList<>();
        Set<String> stringKeys = new HashSet<>(), extraKeys = new HashSet<>();
        for (BrandInfo info : matcher.brands) {
            // Normalizing for the duplicate check merges names that differ only in spaces,
            // hyphens or apostrophes. For example, "A-B" and "A B" both become "AB". The search
            // itself gets the first of them as it is written.
            String name = info.getName();
            String key = name
                    .replace(" ", "")
                    .replace("-", "")
                    .replace("'", "");

            // Only brands whose search types are exactly one entry, "cafe", take the cafe path;
            // null or longer arrays fall to the restaurant list.
            if (info.getSearchTypes() != null && info.getSearchTypes().length == 1 &&
                    info.getSearchTypes()[0].equals("cafe")) {
                if (extraKeys.add(key))
                    extraList.add(name);
            }
            else {
                if (stringKeys.add(key))
                    stringList.add(name);
            }
        }

        places = new ArrayList<>();
        tasks = new ArrayList<>();
        // At most 10 names per request
        pageCount = (int)Math.ceil((double)stringList.size() / 10);
        try {
            for (int i = 0; i < pageCount; i++) {
                // Pages are balanced rather than filled to ten: with 25 names pageSize is ceil(25
                // / 3) = 9, so the pages hold indexes 0-8, 9-17 and 18-24, the last trimmed to 7
                // by the Math.min.
                int pageSize = (int)Math.ceil((double)stringList.size() / pageCount);
                List<String> subList = stringList.subList(
                        pageSize * i, pageSize * i + Math.min(stringList.size() - pageSize * i, pageSize));
                String urlTemplate =
                        "https://maps.googleapis.com/maps/api/place/nearbysearch/json?" +
                                "location=%1$.5f,%2$.5f&rankby=distance&type=%3$s&name=%4$s&key=%5$s";
                // Locale.ENGLISH keeps a dot as the decimal separator in the coordinates; the
                // names are joined with "|" and URL-encoded, and the encoding call is what the
                // surrounding try guards.
                final String url = String.format(Locale.ENGLISH,
                        urlTemplate,
                        origin.getLatitude(),
                        origin.getLongitude(),
                        searchType,
                        URLEncoder.encode(TextUtils.join("|", subList), "UTF-8"),
                        AppConfig.getApiKey());

                final SearchState state = new SearchState();
                // The anonymous subclass routes the result back into onRequestFinished with this
                // task and its own state, which later pages of the same chain keep sharing.
                PlacesRequestTask task = new PlacesRequestTask(url, state, context, matcher) {
                    @Override
                    protected void onPostExecute(List<Venue> result) {
                        onRequestFinished(this, state, result, getError());
                    }
                };
                tasks.add(task);
            }

            if (extraList.size() > 0) {
                // Brands whose only search type is "cafe" are searched with that type.
                String urlTemplate =
                        "https://maps.googleapis.com/maps/api/place/nearbysearch/json?" +
                                "location=%1$.5f,%2$.5f&rankby=distance&type=%3$s&name=%4$s&key=%5$s";
                String url = String.format(Locale.ENGLISH,
                        urlTemplate,
                        origin.getLatitude(),
                        origin.getLongitude(),
                        "cafe",
                        URLEncoder.encode(TextUtils.join("|", extraList), "UTF-8"),
                        AppConfig.getApiKey());
                final SearchState state = new SearchState();
                PlacesRequestTask task = new PlacesRequestTask(url, state, context, matcher) {
                    @Override
                    protected void onPostExecute(List<Venue> result) {
                        onRequestFinished(this, state, result, getError());
                    }
                };
                tasks.add(task);
            }

            // All tasks are added to the list before the first one starts, so the list already
            // holds every chain when completions begin.
            if (tasks.size() > 0) {
                for (PlacesRequestTask task : tasks) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else
                callback.onResult(false, null, null);
        }
        catch (Exception ex) {
            // A failure while building URLs or starting tasks ends the whole search as a failure
            // with no venues.
            callback.onResult(false, null, ex);
        }
    }
    //endregion

    private void onRequestFinished(PlacesRequestTask task,
                                   SearchState state,
                                   List<Venue> list,
                                   Exception error)
    {
        // Continue next page search here (if needed)
        boolean delayed = false;
        // status is null only while no response of this chain has been parsed; if a later page
        // fails before parsing, it still holds the previous page's status and token.
        if (state.status != null) {
            switch (state.status) {
                case "OK": {
                    // Each page chain stops asking for more pages once it has added 30 / pageCount
                    // venues. That is 10 each with 3 pages; the integer division truncates, so 4
                    // pages stop at 7. With only the cafe request pageCount is 0, and the limit
                    // is 30.
                    if (state.addedCount < 30 / Math.max(pageCount, 1) &&
                            !CommonUtils.isBlank(state.nextPageToken)) {
                        // Marks that this chain goes on, which selects the partial-result branch
                        // below.
                        delayed = true;
                        // Request the next page after a delay
                        final String urlTemplate =
                                "https://maps.googleapis.com/maps/api/place/nearbysearch/json?" +
                                        "pagetoken=%1$s&key=%2$s";
                        final String url = String.format(Locale.ENGLISH,
                                urlTemplate,
                                state.nextPageToken,
                                AppConfig.getApiKey());

                        // The follow-up reuses the same state, so addedCount, retryCount and the
                        // token carry over along the chain.
                        final PlacesRequestTask next = new PlacesRequestTask(url, state, context, matcher) {
                            @Override
                            protected void onPostExecute(List<Venue> result) {
                                onRequestFinished(this, state, result, getError());
                            }
                        };
                        // Adding the follow-up before the current task is removed keeps the list
                        // from reaching zero, so no final callback fires while this chain is still
                        // pending.
                        synchronized (tasks) {
                            tasks.add(next);
                        }

                        Log.v("GoogleRequestTask", "Delay: 2000");
                        // The follow-up starts 2 seconds later from the handler's thread instead
                        // of at once.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                next.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }, 2000);
                    }
                    break;
                }
                case "ZERO_RESULTS":
                    break;
                case "INVALID_REQUEST":
                    // The post-increment allows retries while retryCount is 0, 1 or 2, so a chain
                    // retries three times in all (the count is never reset), and the fourth
                    // INVALID_REQUEST becomes an error. A first-page INVALID_REQUEST has no token
                    // and fails at once.
                    if (!CommonUtils.isBlank(state.nextPageToken) && state.retryCount++ < 3) {
                        // Retry the same page token after a delay (at most 3 times)
                        final String urlTemplate =
                                "https://maps.googleapis.com/maps/api/place/nearbysearch/json?" +
                                        "pagetoken=%1$s&key=%2$s";
                        final String url = String.format(Locale.ENGLISH,
                                urlTemplate,
                                state.nextPageToken,
                                AppConfig.getApiKey());

                        final PlacesRequestTask next = new PlacesRequestTask(url, state, context, matcher) {
                            @Override
                            protected void onPostExecute(List<Venue> result) {
                                onRequestFinished(this, state, result, getError());
                            }
                        };
                        synchronized (tasks) {
                            tasks.add(next);
                        }

                        Log.v("GoogleRequestTask", "Delay: " + 5000);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                next.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }, 5000);
                    }
                    else
                        error = new Exception("Invalid status: INVALID_REQUEST");
                    break;
                default:
                    // Any other status ends this chain with an error that names the status.
                    error = new Exception("Invalid status: " + state.status);
                    break;
            }
        }

        try {
            // The order matters: the finished task is removed first so the size check sees only
            // what is still outstanding.
            synchronized (tasks) {
                tasks.remove(task);
                // With other tasks pending, this chain continuing and the request not finished,
                // this page's venues go straight to the callback with moreResults true and are not
                // kept in places; otherwise they are added to places and reported only when the
                // list is empty.
                if (tasks.size() > 0 && delayed && !context.finished)
                    // Not ready...
                    callback.onResult(true, list, error);
                else {
                    // Collect results...
                    if (list != null)
                        places.addAll(list);
                    if (tasks.size() == 0) {
                        // Update actual context.radiusMeters
                        if (places.size() > 0) {
                            // The last venue appended, which depends on the order in which
                            // requests completed.
                            PlaceBase last = places.get(places.size() - 1);
                            // context.radiusMeters is only ever lowered, to the whole meters from the
                            // origin to the last collected venue.
                            long meters = CommonUtils.distanceMeters(context.location, last.getLocation());
                            // context.radiusMeters is shared with the caller and lowered in place;
                            // for example 812 meters replaces a radius of 1000, while 1200 leaves
                            // it as it is.
                            if (meters < context.radiusMeters)
                                context.radiusMeters = (int) meters;
                        }
                        callback.onResult(false, places, error);
                    }
                }
            }
        }
        catch (Exception ex) {
            // A failure here, including one thrown by the callback itself, is reported again as a
            // failure with no venues.
            callback.onResult(false, null, ex);
        }
    }

    //region Inner types
    static class SearchState {
        /**
         * The last "status" value parsed, such as "OK" or "ZERO_RESULTS".
         */
        public String status;
        /**
         * Venues accepted so far on this chain, compared against the per-chain cap.
         */
        public int addedCount;
        /**
         * Token for the next page; kept unchanged after an INVALID_REQUEST so the same page can be
         * requested again.
         */
        public String nextPageToken;
        /**
         * INVALID_REQUEST retries used on this chain; never reset after a success.
         */
        public int retryCount;
    }

    /**
     * Runs one HTTP request and its JSON parse off the main thread; callers supply onPostExecute
     * to pick up the venues and getError.
     */
    static class PlacesRequestTask extends AsyncTask<Void, Void, List<Venue>> {

        /**
         * Kept as a field so onCancelled can disconnect a request that is still in progress.
         */
        private HttpsURLConnection connection = null;
        private final SearchRequest context;
        private final SearchState state;
        private final String url;
        private final BrandMatcher matcher;
        /**
         * Set on any failure in doInBackground and read through getError once the task completes.
         */
        private Exception error;

        public PlacesRequestTask(String url, SearchState state, SearchRequest context, BrandMatcher matcher) {
            this.url = url;
            this.state = state;
            this.context = context;
            this.matcher = matcher;
        }

        @Override
        protected List<Venue> doInBackground(Void... args) {
            List<Venue> list = null;
            try {
                Log.v("GoogleRequestTask", "(" + Thread.currentThread().getId() + ") "
                        + url.replaceAll("([?&])key=[^&]*", "$1key=***"));
                URL requestUrl = new URL(url);
                connection = (HttpsURLConnection) requestUrl.openConnection();
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setConnectTimeout(20 * 1000);
                connection.setReadTimeout(20 * 1000);
                connection.connect();
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    Log.v("GoogleRequestTask", "(" + Thread.currentThread().getId() + ") -> Response: " + code);
                    InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                    // The stream is unzipped only when the server reports gzip, since asking for
                    // it does not force it.
                    if ("gzip".equals(connection.getContentEncoding())) {
                        inputStream = new GZIPInputStream(inputStream);
                    }
                    String contentType = connection.getContentType();
                    // Only JSON bodies are parsed; anything else records an error, returns null
                    // and leaves the state untouched.
                    if (contentType != null &&
                            contentType.toLowerCase(Locale.getDefault()).contains("application/json")) {
                        list = parseResults(inputStream);
                        inputStream.close();
                    } else {
                        error = new IOException("Invalid content type: " + contentType);
                        list = null;
                    }
                    // Wait up to 30 seconds on the request's latch, if any
                    if (context.doneLatch != null)
                        context.doneLatch.await(30, TimeUnit.SECONDS);
                } else {
                    error = new IOException("Invalid status code: " + code);
                    list = null;
                }
            } catch (IOException e) {
                error = e;
            } catch (Exception e) {
                error = e;
            } finally {
                // Runs on success and failure alike, so every path releases the connection.
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
            return list;
        }

        /**
         * Streams the top-level object, sending each element of "results" to parsePlace and
         * skipping unknown keys, then writes the token and status into the shared state. A body
         * that is not a JSON object throws, and doInBackground records that as the error.
         */
        private List<Venue> parseResults(InputStream inputStream) throws IOException {
            List<Venue> list = new ArrayList<>();
            JsonFactory jsonFactory = new JsonFactory();
            JsonParser jp = jsonFactory.createParser(inputStream);

            String nextPageToken = null, status = null;
            JsonToken nt = jp.nextToken();
            if (nt == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String name = jp.getCurrentName();
                    // Moves onto the value; tok is what skipValue needs to skip a whole object or
                    // array.
                    JsonToken tok = jp.nextToken();
                    if ("results".equals(name)) {
                        // Each step lands on the start of one result object, which parsePlace
                        // expects as the current token.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            parsePlace(jp, list);
                        }
                    } else if ("status".equals(name)) {
                        status = jp.getText();
                    } else if ("next_page_token".equals(name)) {
                        nextPageToken = jp.getText();
                    } else {
                        CommonUtils.skipValue(jp, tok);
                    }
                }
            } else {
                throw new JsonParseException(jp, "Unexpected token: " + nt, jp.getCurrentLocation());
            }
            jp.close();
            // A missing status still updates the token; only INVALID_REQUEST keeps the old one.
            if (status == null || !status.equals("INVALID_REQUEST")) {
                // On INVALID_REQUEST the previous page token is kept so it can be retried
                state.nextPageToken = nextPageToken;
            }
            state.status = status;
            return list;
        }

        /**
         * Reads one result object up to its END_OBJECT, asks the matcher for a brand and appends a
         * Venue when the result is accepted and not a near duplicate.
         */
        private void parsePlace(JsonParser jp, List<Venue> list) throws IOException {
            String name = null, placeId = null, vicinity = null;
            boolean closed = false;
            Boolean openNow = null;
            Location location = null;
            List<String> types = null;

            JsonToken tok = jp.getCurrentToken();
            if (tok != JsonToken.START_OBJECT) {
                throw new JsonParseException(jp, "Unexpected token: " + tok, jp.getCurrentLocation());
            }
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                JsonToken tok2 = jp.nextToken();
                if ("geometry".equals(fieldName)) {
                    location = parseGeometry(jp);
                } else if ("name".equals(fieldName)) {
                    name = jp.getText();
                } else if ("permanently_closed".equals(fieldName)) {
                    closed = jp.getBooleanValue();
                } else if ("opening_hours".equals(fieldName)) {
                    openNow = parseOpenNow(jp);
                } else if ("place_id".equals(fieldName)) {
                    placeId = jp.getText();
                } else if ("vicinity".equals(fieldName)) {
                    vicinity = jp.getText();
                } else if ("types".equals(fieldName)) {
                    types = new ArrayList<>();
                    // Collects each string of the "types" array, which the matcher receives as an
                    // array.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        types.add(jp.getText());
                    }
                    ((ArrayList<String>)types).trimToSize();
                } else {
                    CommonUtils.skipValue(jp, tok2);
                }
            }
            // Run validation at the end...
            final Brand brand = matcher.matchBrand(name, types.toArray(new String[types.size()]), MapProvider.GOOGLE);
            // A result is kept only with a real brand match that is not NOT_DEFINED and not marked
            // permanently closed.
            if (brand != null && brand != Brand.NOT_DEFINED && !closed) {
                final Location placeLocation = location;
                // The duplicate check covers only venues from this same response: a second result
                // of the same brand 30 meters from a kept one is dropped, while one 60 meters away
                // is kept.
                boolean duplicate = MapUtils.anyMatchCollection(list, new Predicate<Venue>() {
                    @Override
                    public boolean test(Venue place) {
                        return place.getBrand() == brand &&
                                CommonUtils.distanceMeters(place.getLocation(), placeLocation) < 50;
                    }
                });
                if (!duplicate) {
                    VicinityParts parts = new VicinityParts();
                    splitVicinity(vicinity, parts);

                    Venue venue = new Venue();
                    venue.setLocation(location);
                    venue.setBrand(brand);
                    // The place id is stored in the venue's note.
                    venue.setNote(placeId);
                    venue.setAddress(parts.street);
                    venue.setCity(parts.locality);
                    venue.setMarkerStates(EnumSet.of(MarkerState.VISIBLE, MarkerState.LOCKED));
                    venue.setStates(EnumSet.noneOf(PlaceFlag.class));
                    venue.setOpenNow(openNow);
                    list.add(venue);

                    // Only accepted venues count toward the chain's cap, so filtered or duplicate
                    // results never stop paging early.
                    state.addedCount++;
                }
            }
        }

        protected Exception getError() {
            return error;
        }

        @Override
        protected void onCancelled() {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }

            super.onCancelled();
        }
    }
    //endregion

    //region Inner types
    private static class VicinityParts {
        /**
         * Text before the first comma of the vicinity, trimmed.
         */
        public String street;
        /**
         * Text after the first comma, trimmed, or null when there is none.
         */
        public String locality;
    }
    //endregion

    //region Utility methods
    private static void splitVicinity(String vicinity, VicinityParts parts) {
        // "12 Main St, Springfield" gives street "12 Main St" and locality "Springfield"; a
        // vicinity with no comma, or one that starts with a comma, goes to street unchanged. A
        // blank vicinity is copied to street as it is, null included.
        if (!CommonUtils.isBlank(vicinity)) {
            // 'vicinity' is split as 'street, locality'
            int index = vicinity.indexOf(",");
            if (index > 0) {
                parts.street = vicinity.substring(0, index).trim();
                parts.locality = vicinity.substring(index + 1).trim();
            }
            else {
                parts.street = vicinity;
                parts.locality = null;
            }
        }
        else {
            parts.street = vicinity;
            parts.locality = null;
        }
    }

    /**
     * Reads geometry.location into a Location and skips siblings such as a viewport; it returns
     * null when "location" is absent, and a missing lat or lng stays 0.
     */
    private static Location parseGeometry(JsonParser jp) throws IOException {
        Location loc = null;
        JsonToken tok = jp.getCurrentToken();
        if (tok != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + tok, jp.getCurrentLocation());
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            JsonToken tok2 = jp.nextToken();
            if ("location".equals(fieldName)) {
                double lat = 0, lng = 0;
                tok = jp.getCurrentToken();
                if (tok != JsonToken.START_OBJECT) {
                    throw new JsonParseException(jp, "Unexpected token: " + tok, jp.getCurrentLocation());
                }
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    fieldName = jp.getCurrentName();
                    tok2 = jp.nextToken();

                    if ("lat".equals(fieldName)) {
                        lat = jp.getDoubleValue();
                    } else if ("lng".equals(fieldName)) {
                        lng = jp.getDoubleValue();
                    }
                    else
                        CommonUtils.skipValue(jp, tok2);
                }

                // The provider name is null because the position comes from parsed JSON, not from
                // a location provider.
                loc = new Location((String)null);
                loc.setLatitude(lat);
                loc.setLongitude(lng);
            }
            else {
                CommonUtils.skipValue(jp, tok2);
            }
        }

        return loc;
    }

    /**
     * Returns the open_now flag of an opening_hours object, or null when that flag is absent so
     * callers can tell unknown from closed.
     */
    private static Boolean parseOpenNow(JsonParser jp) throws IOException {
        Boolean openNow = null;
        JsonToken tok = jp.getCurrentToken();
        if (tok != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + tok, jp.getCurrentLocation());
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            JsonToken tok2 = jp.nextToken();
            if ("open_now".equals(fieldName)) {
                openNow = jp.getBooleanValue();
            }
            else {
                CommonUtils.skipValue(jp, tok2);
            }
        }
        return openNow;
    }
    //endregion
}
