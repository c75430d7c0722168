/*
 * Fetches a venue's place details over HTTPS on a background thread and streams the JSON reply
 * through Jackson, filling in the venue's phone number and opening hours. parseResponse walks the
 * root object and hands "result" to parseResult, which stores the phone and passes "opening_hours"
 * to parseOpeningHours. That method reads each period with parsePeriod, then merges days that
 * share identical time ranges into tags of a single AdGroup. The connection field is shared by
 * doInBackground and onCancelled, and the same venue object is filled in and returned whether or
 * not the request succeeds.
 */
package com.veltania.hungrynow.network;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.model.AdGroup;
import app.model.AdTag;
import app.model2.Schedule;
import app.util.CommonUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.place.Venue;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class PlaceHoursTask extends AsyncTask<Void, Void, Venue> {

	private static final String TAG = PlaceHoursTask.class.getSimpleName();

	static class OpeningPeriod {

		public int day;
		/**
		 * Times are HHMM integers; 2400 stays when the response gives no time for that side of the
		 * period.
		 */
		public int openTime = 2400;
		public int closeTime = 2400;

		public String toRangeString() {
			// Zero-pads both times to four digits, so open 900 and close 1730 give "0900-1730".
			return String.format(Locale.ENGLISH, "%04d-%04d", openTime, closeTime);
		}
	};

	/**
	 * Kept as a field so onCancelled can disconnect the request doInBackground has open; set back
	 * to null once disconnected.
	 */
	private HttpsURLConnection connection = null;
	private final Venue restaurant;

	public PlaceHoursTask(final Venue restaurant) {
		this.restaurant = restaurant;
	}

	/**
	 * Expects the parser on the START_OBJECT of "opening_hours"; each loop pass reads a field
	 * name, then advances to that field's value.
	 */
	private void parseOpeningHours(final JsonParser jparser) throws IOException {
		jparser.getCurrentToken();
		JsonToken token;
		while ((token = jparser.nextToken()) != JsonToken.END_OBJECT) {
			final String fieldName = jparser.getCurrentName();
			token = jparser.nextToken();
			if ("periods".equals(fieldName)) {
				final ArrayList<OpeningPeriod> periods = new ArrayList<PlaceHoursTask.OpeningPeriod>();
				// Each pass stops on one period's START_OBJECT, and parsePeriod consumes through
				// its matching END_OBJECT.
				while (jparser.nextToken() != JsonToken.END_ARRAY) {
					periods.add(parsePeriod(jparser));
				}

				final AdGroup group = new AdGroup();
				group.setEntries(new ArrayList<AdTag>());
				boolean finished = false;

				if (periods.size() == 1) {
					final OpeningPeriod period = periods.get(0);
					// A lone period on day 0 opening at 0 and closing at 2400 (also the default
					// when no close time is given) is shown as open all week, around the clock.
					if (period.day == 0 && period.openTime == 0 && period.closeTime == 2400) {
						final AdTag tag = new AdTag();
						tag.setName("Su-Sa");
						tag.setTimes(new String[] { "0000-2359" });
						group.getEntries().add(tag);
						finished = true;
					}
				}

				if (!finished) {
					// Collects each day's ranges in response order, so two periods on day 1 give
					// day 1 → ["1100-1400", "1700-2200"].
					final Map<Integer, ArrayList<String>> dayMap = new HashMap<Integer, ArrayList<String>>();
					for (final OpeningPeriod period : periods) {
						ArrayList<String> timeList = dayMap.get(period.day);
						if (timeList == null) {
							timeList = new ArrayList<String>();
							dayMap.put(period.day, timeList);
						}
						timeList.add(period.toRangeString());
					}

					// Inverts the map so days with the same joined ranges share one key, e.g. days
					// 1 and 2 both at "1100-2200" give "1100-2200" → [1, 2].
					final Map<String, List<Integer>> timeMap = new HashMap<String, List<Integer>>();
					for (final Map.Entry<Integer, ArrayList<String>> e : dayMap.entrySet()) {
						final Integer day = e.getKey();
						final String ranges = TextUtils.join(" / ", e.getValue());

						List<Integer> days = timeMap.get(ranges);
						if (days == null) {
							days = new ArrayList<Integer>();
							timeMap.put(ranges, days);
						}

						days.add(day);
					}

					for (final Map.Entry<String, List<Integer>> e : timeMap.entrySet()) {
						final String ranges = e.getKey();

						final List<Integer> days = e.getValue();
						final int[] daysArray = new int[days.size()];
						for (int i = 0; i < days.size(); i++) {
							daysArray[i] = days.get(i).intValue();
						}

						// Each label returned for the day set becomes its own tag carrying the
						// same ranges.
						final List<String> daysStrings = Schedule.dayLabels(daysArray);
						for (final String daysString : daysStrings) {
							final AdTag tag = new AdTag();
							tag.setName(daysString);
							// Splits the joined key back into separate ranges, so "1100-1400 /
							// 1700-2200" yields two entries.
							tag.setTimes(ranges.split(" / "));
							group.getEntries().add(tag);
						}
					}
				}
				// Hours are replaced with a one-group list, and only when a "periods" field is
				// present.
				restaurant.setHours(Arrays.asList(group));
			} else {
				CommonUtils.skipValue(jparser, token);
			}
		}
	}

	private static OpeningPeriod parsePeriod(final JsonParser jparser) throws IOException {
		final OpeningPeriod period = new OpeningPeriod();

		JsonToken token;
		String fieldName;
		// day is the opening day, so a period past midnight stays under the day it opens.
		while ((token = jparser.nextToken()) != JsonToken.END_OBJECT) {
			fieldName = jparser.getCurrentName();
			token = jparser.nextToken();
			if ("close".equals(fieldName)) {
				while (jparser.nextToken() != JsonToken.END_OBJECT) {
					fieldName = jparser.getCurrentName();
					token = jparser.nextToken();
					// Time arrives as a string and is parsed as an integer, so "0930" becomes 930;
					// a non-numeric value throws, and doInBackground's catch logs it.
					if ("time".equals(fieldName)) period.closeTime = Integer.parseInt(jparser.getText());
					else CommonUtils.skipValue(jparser, token);
				}
			} else if ("open".equals(fieldName)) {
				while (jparser.nextToken() != JsonToken.END_OBJECT) {
					fieldName = jparser.getCurrentName();
					token = jparser.nextToken();
					// Day is read as a JSON number, unlike time.
					if ("day".equals(fieldName))
						period.day = jparser.getIntValue();
					else if ("time".equals(fieldName)) period.openTime = Integer.parseInt(jparser.getText());
					else CommonUtils.skipValue(jparser, token);
				}
			} else {
				CommonUtils.skipValue(jparser, token);
			}
		}

		return period;
	}

	private void parseResponse(final InputStream is) throws IOException {
		final JsonFactory jfactory = new JsonFactory();
		final JsonParser jparser = jfactory.createParser(is);

		// Moves onto the root START_OBJECT so the loop below starts at its first field.
		jparser.nextToken();
		String fieldName;
		JsonToken token;
		while ((token = jparser.nextToken()) != JsonToken.END_OBJECT) {
			fieldName = jparser.getCurrentName();
			token = jparser.nextToken();
			if ("result".equals(fieldName)) {
				parseResult(jparser);
			} else if ("status".equals(fieldName)) {
				jparser.getText();
			} else {
				CommonUtils.skipValue(jparser, token);
			}
		}
		jparser.close();
	}

	private void parseResult(final JsonParser jparser) throws IOException {
		jparser.getCurrentToken();
		JsonToken token;
		while ((token = jparser.nextToken()) != JsonToken.END_OBJECT) {
			final String fieldName = jparser.getCurrentName();
			token = jparser.nextToken();
			if ("formatted_phone_number".equals(fieldName)) {
				restaurant.setPhone(jparser.getText());
			} else if ("opening_hours".equals(fieldName)) {
				parseOpeningHours(jparser);
			} else {
				CommonUtils.skipValue(jparser, token);
			}
		}
	}

	@Override
	protected Venue doInBackground(final Void... params) {
		InputStream is = null;

		try {
			// The venue's note is sent as the place id, with the key from AppConfig.
			final String requestUrl = String.format(Locale.ENGLISH,
					"https://maps.googleapis.com/maps/api/place/details/json?placeid=%1$s&key=%2$s",
					restaurant.getNote(), AppConfig.getApiKey());
			connection = (HttpsURLConnection) new URL(requestUrl).openConnection();
			// Gzip is only requested; the stream below is wrapped only when the server reports
			// gzip encoding, so plain replies still parse.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			// Connect and read each fail after 20 seconds, and the exception ends up in the catch
			// below.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			is = new BufferedInputStream(connection.getInputStream());

			try {
				if ("gzip".equals(connection.getContentEncoding())) is = new GZIPInputStream(is);
				parseResponse(is);
			} finally {
				// Runs even when parsing throws, so the stream is closed and the connection
				// released before the exception reaches the catch.
				if (is != null) is.close();
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
		} catch (final Exception ex) {
			// Failures are logged and not rethrown; the caller gets the venue with whatever fields
			// were set before the error.
			Log.e(TAG, "Exception: ", ex);
		}

		return restaurant;
	}

	@Override
	protected void onCancelled(final Venue result) {
		// Disconnects a request still held in the field.
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		super.onCancelled(result);
	}
}
