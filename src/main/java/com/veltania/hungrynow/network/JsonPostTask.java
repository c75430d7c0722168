/*
 * Sends one PushPin as a JSON POST body on a background thread, to a URL whose query carries a
 * Base64 header of place type, version, service type and install id. The reply, gzip-decoded when
 * the server says so, is streamed through a Jackson parser that checks only the "s" field for
 * "OK". Failures are never thrown out of the task; each is stored in error for getError to read
 * once the task has run. The connection field is shared with onCancelled, which disconnects it if
 * still set.
 */
package com.veltania.hungrynow.network;

import android.os.AsyncTask;
import android.util.Base64;

import app.analytics.AnalyticsManager;
import app.util.CommonUtils;
import app.model2.PushPin;
import app.model2.ServiceType;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.hungrynow.place.ApiEndpoints;
import com.veltania.hungrynow.place.PlaceType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class JsonPostTask extends AsyncTask<PushPin, Void, Void> {

	private HttpURLConnection connection; // The open connection, so it can be disconnected on cancel.
	private Exception error; // Holds the error during the async task, if there was one.

	@Override
	protected Void doInBackground(final PushPin... params) {
		final PushPin pushPin = params[0];

		// Header: marker, version, service type, followed by the 16-byte install id
		final ByteBuffer buffer = ByteBuffer.allocate(22);
		// 22 bytes is three shorts (6 bytes) plus the 16 install-id bytes; little-endian order
		// fixes the byte layout of each short.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short) PlaceType.MARKER.getCode());
		buffer.putShort((short) 1);
		buffer.putShort((short) ServiceType.HUNGRY_NOW.getValue());
		buffer.put(CommonUtils.uuidToBytes(AnalyticsManager.getInstallId()));

		// Base64.DEFAULT ends its output with a newline, so it is trimmed before the value is
		// URL-encoded into the query.
		final String reqData = CommonUtils.trimTrailing(Base64.encodeToString(buffer.array(), Base64.DEFAULT), '\n');

		try {
			try {
				// The encoding escapes the Base64 characters '+', '/' and '=', and Locale.ENGLISH
				// keeps the formatting independent of the device locale.
				final String url = String.format(Locale.ENGLISH, ApiEndpoints.serviceUrl, URLEncoder.encode(reqData, "UTF-8"));
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setDoOutput(true);
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(20000);

				final OutputStream os = connection.getOutputStream();
				os.write(pushPin.toJson().toString().getBytes("UTF-8"));
				os.close();

				connection.connect();
				final int status = connection.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					if ("gzip".equals(connection.getContentEncoding())) {
						is = new GZIPInputStream(is);
					}

					final JsonFactory jf = new JsonFactory();
					final JsonParser jp = jf.createParser(is);

					// Read the root object
					JsonToken token = jp.nextToken();
					if (token == JsonToken.START_OBJECT) {
						// Each pass reads a field name, then advances to its value before deciding
						// what to do with it.
						while ((token = jp.nextToken()) != JsonToken.END_OBJECT) {
							final String name = jp.getCurrentName();
							token = jp.nextToken();

							if ("s".equals(name)) { // status
								final String string = jp.getText();
								// A missing or non-"OK" status records an error but parsing still
								// continues to the end of the object.
								if (string == null || !string.equals("OK")) {
									error = new Exception("Invalid status!");
								}
								continue;
							}

							// Skip any other values and their objects/arrays
							CommonUtils.skipValue(jp, token);
						}

					} else {
						// A root that is not an object is caught below and stored as the error.
						throw new JsonParseException(jp, "Unexpected token: " + token, jp.getCurrentLocation());
					}

					jp.close();
					is.close();
				} else {
					// Bodies of non-200 responses are not read.
					error = new IOException("Invalid status code: " + status);
				}

			} catch (final IOException e) {
				error = e;

			} catch (final Exception e) {
				error = e;
			}
		} finally {
			// Runs on success and failure alike, so connection is null once the task has ended.
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		return null;
	}

	/**
	 * Null means no failure was recorded.
	 */
	protected Exception getError() {
		return error;
	}

	@Override
	protected void onCancelled(final Void result) {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}

		super.onCancelled(result);
	}

}
