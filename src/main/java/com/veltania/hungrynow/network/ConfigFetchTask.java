/*
 * Fetches the app configuration on a background thread. The versions of the application, settings
 * and ad sections held by the given ConfigInfo go into a binary header. That header is
 * Base64-encoded and URL-encoded into the service URL. The reply, gzip or plain, is parsed into a
 * new ConfigInfo. Failures are kept in the failure field rather than thrown.
 */
package com.veltania.hungrynow.network;

import android.os.AsyncTask;
import android.util.Base64;

import app.model.Platform;
import app.model2.ServiceType;
import app.util.CommonUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.veltania.hungrynow.ConfigInfo;
import com.veltania.hungrynow.place.ApiEndpoints;
import com.veltania.hungrynow.place.PlaceType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Returns null both when the request fails (see getFailure) and when the body is empty.
 */
public class ConfigFetchTask extends AsyncTask<ConfigInfo, Void, ConfigInfo> {

	private HttpURLConnection connection = null;
	private Exception failure;

	@Override
	protected ConfigInfo doInBackground(final ConfigInfo... params) {
		// Only the first parameter is read, and it must not be null.
		final ConfigInfo config = params[0];

		// Little-endian request header, sent Base64-encoded as the query parameter
		final ByteBuffer buffer = ByteBuffer.allocate(21);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Codes are cast to short, so only their low 16 bits are sent.
		buffer.putShort((short) PlaceType.CONFIGURATION.getCode());
		buffer.putShort((short) 2);
		buffer.putShort((short) ServiceType.HUNGRY_NOW.getValue());
		buffer.putShort((short) Platform.ANDROID.getValue());
		// A missing section is reported as version 0.
		buffer.putInt(config.getApplicationInfo() != null ? config.getApplicationInfo().getVersion() : 0);
		buffer.putInt(config.getSettingsInfo() != null ? config.getSettingsInfo().getVersion() : 0);
		buffer.putInt(config.getAdInfo() != null ? config.getAdInfo().getVersion() : 0);
		buffer.put((byte) 0);

		// Four shorts, three ints and one byte fill all 21 bytes. These Base64-encode to 28
		// characters with no padding.
		final byte[] data = new byte[buffer.position()];
		// rewind moves the position back to 0; without it get would start at byte 21 and throw
		// BufferUnderflowException.
		buffer.rewind();
		buffer.get(data, 0, data.length);

		// Flag 0 is Base64.DEFAULT, which ends its output with a line break. The break is trimmed
		// so it is not URL-encoded into the query.
		final String serializedData = CommonUtils.trimTrailing(Base64.encodeToString(data, Base64.DEFAULT), '\n');

		ConfigInfo response = null;
		InputStream is = null;

		try {
			// serviceUrl is a format pattern taking the encoded header as its one argument, and
			// Locale.ENGLISH keeps formatting independent of the device locale; URLEncoder escapes
			// any '+' or '/' in the Base64 text.
			final String requestUrl = String.format(Locale.ENGLISH, ApiEndpoints.serviceUrl,
					URLEncoder.encode(serializedData, "UTF-8"));
			connection = (HttpURLConnection) new URL(requestUrl).openConnection();
			connection.setRequestProperty("Accept-Encoding", "gzip");
			// 20000 ms gives 20 seconds each for connecting and for reading.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.connect();

			final int statusCode = connection.getResponseCode();
			// Any status other than 200 is recorded as an IOException and the body is not read.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				failure = new IOException("Invalid status code: " + statusCode);
			} else {
				is = new BufferedInputStream(connection.getInputStream());
				// A length of -1 (unknown, e.g. chunked) or 0 skips parsing. Null is then returned
				// with no failure recorded.
				if (connection.getContentLength() > 0) {
					if ("gzip".equals(connection.getContentEncoding())) is = new GZIPInputStream(is);
					final JsonFactory jfactory = new JsonFactory();
					final JsonParser jparser = jfactory.createParser(is);
					// The parser is moved onto the first token before ConfigInfo.readFrom takes
					// over.
					jparser.nextToken();
					response = new ConfigInfo();
					response.readFrom(jparser);
					jparser.close();
				}
				is.close();
			}
		} catch (final IOException iex) {
			failure = iex;
		} catch (final Exception ex) {
			failure = ex;
		} finally {
			// Clearing the field keeps onCancelled from disconnecting a second time.
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		return response;
	}

	protected Exception getFailure() {
		return failure;
	}

	@Override
	protected void onCancelled(final ConfigInfo result) {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		super.onCancelled(result);
	}
}
