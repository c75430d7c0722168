/*
 * Streams the body of one URL into the caller's OutputStream on a background thread and inflates
 * gzip-encoded responses. Only the first DownloadRequest passed to execute is used. Results come
 * back through fields rather than the return value: getHeaders holds the response headers and
 * getError holds any IOException, so callers read them after the task completes. The output stream
 * is closed at the end whether or not the download succeeded.
 */
package app.analytics;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DownloadTask extends AsyncTask<DownloadRequest, Void, Void> {
    private Exception error;
    private Map<String, List<String>> headers;

    public DownloadTask() {
    }

    @Override
    protected Void doInBackground(DownloadRequest... params) {
        DownloadRequest request = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setDoInput(true);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            try {
                // getHeaderFields connects and reads the response headers. A failure here is only
                // printed and leaves headers null; the body read below then reports the real
                // error.
                this.headers = connection.getHeaderFields();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For a 4xx or 5xx status, getInputStream throws an IOException, so error responses
            // end up in error rather than in the output.
            InputStream ins = new BufferedInputStream(connection.getInputStream());
            if ("gzip".equals(connection.getContentEncoding())) {
                ins = new GZIPInputStream(ins);
            }
            byte[] buffer = new byte[65536];
            while (true) {
                int read = ins.read(buffer);
                // read returns -1 at end of stream. With a non-empty buffer it does not return 0,
                // so the loop stops only at the end.
                if (read <= 0) {
                    break;
                }
                request.output.write(buffer, 0, read);
            }
            ins.close();
        } catch (IOException e) {
            this.error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // This close sits outside the try, so the caller's stream is released even when the
        // connection or the copy failed; the task takes ownership of the stream.
        try {
            request.output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected Exception getError() {
        return this.error;
    }

    protected Map<String, List<String>> getHeaders() {
        return this.headers;
    }
}
