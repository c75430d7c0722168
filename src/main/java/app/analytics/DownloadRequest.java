/*
 * Pairs a source URL with the stream that DownloadTask writes the downloaded bytes into.
 */
package app.analytics;

import java.io.OutputStream;

public class DownloadRequest {
    public OutputStream output;
    public String url;

    public DownloadRequest(String inUrl, OutputStream outputStream) {
        this.url = inUrl;
        this.output = outputStream;
    }
}
