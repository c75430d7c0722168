/*
 * Autocompletes place names for a text field: the filter passes each typed prefix to search, which
 * POSTs a JSON query to the places endpoint, reads the reply (gzipped or not) and turns its hits
 * array into Place objects with a streaming parser. publishResults stores that list in results,
 * and getCount, getItem and getView read only that field, not the list ArrayAdapter keeps itself.
 * A failed search shows a short toast and yields a null list, which the adapter shows as zero
 * rows.
 */
package com.veltania.core.views;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import app.util.CommonUtils;
import app.places.StringIds;
import app.model2.Place;
import app.model2.Urls;
import app.billing.MapUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class PlaceSearchAdapter extends ArrayAdapter<Place> implements Filterable {
	
	private final static String TAG = PlaceSearchAdapter.class.getSimpleName();

	private final String appId;
	private final String apiKey;
	private final String locale;
	private final int layoutId;
	/**
	 * Set only by publishResults; null before the first filter run and after a failed search, and
	 * getCount treats null as empty.
	 */
	private List<Place> results;

	/**
	 * Cleared at the start of each search and set to OVER_QUERY_LIMIT on a 429 reply; it decides
	 * which toast search shows.
	 */
	private String status;
	/**
	 * Holds the connection for the span of one search; the finally block disconnects it and sets
	 * it back to null.
	 */
	HttpsURLConnection connection;

	public PlaceSearchAdapter(Context context, int layoutId, String appId, String apiKey, String locale) {
		super(context, layoutId);
		this.layoutId = layoutId;
		this.appId = appId;
		this.apiKey = apiKey;
		this.locale = locale;
	}
	
	/**
	 * Expects the parser on the START_OBJECT of one hit and returns with it on that object's
	 * END_OBJECT. Each property name is read and the parser is then moved to its value; for the
	 * three array properties only the first element is kept, and the rest are stepped past until
	 * END_ARRAY.
	 */
	private Place parsePlace(JsonParser parser) throws IOException {
		
		JsonToken token = parser.getCurrentToken();
		
		if (token != JsonToken.START_OBJECT)
			throw new JsonParseException(parser, "Unexpected token: " + token, parser.getCurrentLocation());
		
		Place place = new Place();
		
		String postcode = null;
		String city = null;
		String name = null;
		String country = null;
		
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			
			String propName = parser.getCurrentName();		
			token = parser.nextToken();
			
			if ("locale_names".equals(propName)) {
				while (parser.nextToken() != JsonToken.END_ARRAY)
					if (name == null)
						name = parser.getText();
			}
			else if ("city".equals(propName)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) 
					if (city == null)
						city = parser.getText();
			}
			else if ("postcode".equals(propName)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) 
					if (postcode == null)
						postcode = parser.getText();
			}
			else if ("country".equals(propName)) {
				// country is a plain string value, not an array, so it is read directly.
				country = parser.getText();
			}
			else if ("_geoloc".equals(propName)) {
				place.setLocation(parseLocation(parser));
			}
			else {
				// Other properties go to CommonUtils.skipValue with their first token; it must
				// leave the parser on the value's last token so the next nextToken lands on the
				// following name.
				CommonUtils.skipValue(parser, token);
			}
		}
		
		// Display name: "name, city", else "postcode name", else just the name
		if (CommonUtils.isBlank(city)) {
			// Example: city blank, postcode "69001", name "Lyon" gives "69001 Lyon"; with city
			// "Lyon" and name "Centre" the result is "Centre, Lyon".
			if (!CommonUtils.isBlank(postcode))
				place.setName(String.format("%s %s", postcode, name));
			else 
				place.setName(name);
		}
		else 
			place.setName(String.format("%s, %s", name, city));
		
		// The country is appended only when locale has a comma after its first character; for
		// example, "Centre, Lyon" with country "FR" becomes "Centre, Lyon, FR", and a blank name
		// becomes just "FR".
		if (this.locale.indexOf(",") > 0 && !CommonUtils.isBlank(country)) {
			
			if (!CommonUtils.isBlank(place.getName()))
				place.setName(String.format("%s, %s", place.getName(), country));
			else 
				place.setName(country);
		}
			
		return place;
	}

	/**
	 * Reads a lat/lng object into a Location with a null provider; a coordinate the object lacks
	 * keeps Location's default of 0.
	 */
	private static Location parseLocation(JsonParser parser) throws IOException {
		
		JsonToken token = parser.getCurrentToken();
		
		if (token != JsonToken.START_OBJECT) 
			throw new JsonParseException(parser, "Unexpected token: " + token, parser.getCurrentLocation());
		
		Location loc = new Location((String)null);
		
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String propName = parser.getCurrentName();
			token = parser.nextToken();
			
			if ("lat".equals(propName)) {
				loc.setLatitude(parser.getDoubleValue());
			}
			else if ("lng".equals(propName)) {
				loc.setLongitude(parser.getDoubleValue());
			}
			else {
				CommonUtils.skipValue(parser, token);
			}
		}
		
		return loc;
	}
	
	/**
	 * Expects a top-level object. Each element of its hits array is passed to parsePlace with the
	 * parser on that element's START_OBJECT; other top-level properties are skipped. A reply
	 * without hits gives an empty list.
	 */
	private List<Place> parseHits(InputStream stream) throws IOException {
		
		JsonParser parser = new JsonFactory().createParser(stream);
		JsonToken token = parser.nextToken();
		
		if (token != JsonToken.START_OBJECT) 
			throw new JsonParseException(parser, "Unexpected token: " + token, parser.getCurrentLocation());
		
		List<Place> places = new ArrayList<Place>();
		
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			
			String propName = parser.getCurrentName();
			token = parser.nextToken();	
			
			if ("hits".equals(propName)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					Place place = parsePlace(parser);
					places.add(place);
				}
			}
			else {
				CommonUtils.skipValue(parser, token);
			}
		}
		
		parser.close();
		return places;
	}

	/**
	 * Reads from results, not from ArrayAdapter's own list; a position past the end, or no results
	 * yet, gives null.
	 */
	@Override
	public Place getItem(int position) {

		if (results != null && position < results.size())
			return results.get(position);
		
		return null;
	}
	
	/**
	 * Called from performFiltering, which Filter runs off the main thread, so the blocking network
	 * calls here do not stall the UI. Returns the parsed places, or null after any I/O error or
	 * non-200 reply.
	 */
	public List<Place> search(String query) {

		List<Place> places = null;
		IOException error = null;
		status = null;

		try {	
			String url = Urls.placesUrl;
			Log.v(TAG, url);
			
	    	connection = (HttpsURLConnection) new URL(url).openConnection();
	    	
	    	// With doOutput set, writing to getOutputStream makes HttpURLConnection send a POST.
	    	connection.setDoOutput(true);	    	
	    	// A gzip reply is unwrapped below, only when the server reports that encoding.
	    	connection.setRequestProperty("Accept-Encoding", "gzip");
	    	connection.setRequestProperty("Content-Type", "application/json");
	        // 20 * 1000 ms, so the connect and the read each give up after 20 seconds.
	        connection.setConnectTimeout(20 * 1000);
	        connection.setReadTimeout(20 * 1000);
	    	
    		OutputStream out = connection.getOutputStream();
    		
    		// The application id, key, language and a page size of 10 travel in the JSON body, not
    		// as headers. JSONObject.quote adds the quotes and escapes the query, so input such as
    		// a"b still yields valid JSON.
    		String data = "{ \"X-Algolia-Application-Id\": \"" + appId + "\"," +
					"\"X-Algolia-API-Key\": \"" + apiKey + "\"," +
					"\"language\": \"" + CommonUtils.getLanguage() + "\"," +
					"\"hitsPerPage\": 10," +
					"\"query\": " + JSONObject.quote(query) + " }";
    		
    		out.write(data.getBytes("UTF-8"));

    		out.close();
	    	connection.connect();
	    	
	        int code = connection.getResponseCode();
	        
	        if (code == 200) {
	        	InputStream in = new BufferedInputStream(connection.getInputStream());
	        	
	        	if ("gzip".equals(connection.getContentEncoding()))
	        		in = new GZIPInputStream(in);
	        	
    			places = parseHits(in);
	        	in.close();
	        }
	        else {
	        	// 429 is the search's answer once the query quota is spent.
	        	if (code == 429)
	        		status = "OVER_QUERY_LIMIT";
	        	// A non-200 reply becomes an IOException so it takes the same failure path and
	        	// toast as a network error.
	        	error = new IOException("Invalid status code: " + code);
	        }
		}
		catch (MalformedURLException ex) {
			error = ex;
		}
		catch (IOException ex) {
	    	error = ex;
	    } 
		finally {
			// Runs on success and on failure, so no connection outlives the call.
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		// A 429 sets both status and error; testing status first shows the quota message instead
		// of the generic failure.
		if (CommonUtils.equalsNullSafe(status, "OVER_QUERY_LIMIT"))
			Toast.makeText(getContext(), MapUtils.getString(StringIds.queryLimitReached), Toast.LENGTH_SHORT).show();
		else if (error != null)
			Toast.makeText(getContext(), MapUtils.getString(StringIds.searchFailed), Toast.LENGTH_SHORT).show();				
		
		return places;
	}

	@Override
	public int getCount() {
		if (results != null)
			return results.size();
		
		return 0;
	}

	@Override
	public Filter getFilter() {
		
		Filter filter = new Filter() {
			
			// A null prefix leaves FilterResults empty, with null values and count 0, and no
			// request is made.
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults filterResults = new FilterResults();
				
				if (prefix != null) {
					List<Place> places = search(prefix.toString());
					
					filterResults.values = places;
		            filterResults.count = places != null ? places.size() : 0;
				}
				
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				
				PlaceSearchAdapter.this.results = (List<Place>)results.values;
				
				// An empty result marks the data invalid rather than merely changed.
				if (results != null && results.count > 0) 
					notifyDataSetChanged();
				else 
					notifyDataSetInvalidated();
			}};
			
		return filter;
	}
	
	/**
	 * Reuses a recycled TextView or inflates one with no parent; the text is left as it was when
	 * the position is out of range or the place is null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = null;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (TextView) inflater.inflate(this.layoutId, null);
		}
		else {
			view = (TextView)convertView;
		}
		
		if (results != null && position < results.size()) {
			Place place = results.get(position);
			
			if (place != null)
				view.setText(place.getName());
		}
		
		return view;
	}
}
