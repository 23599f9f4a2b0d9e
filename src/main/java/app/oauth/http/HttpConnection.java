/*
 * Builds a URL-encoded form POST from a RequestParams body and a RequestHeaders set, sends it, and
 * stores the outcome in three fields that the getters read back. getInstance returns a new object
 * on each call, so results belong to one instance: call requestPost first, then the getters, which
 * return null before any request. Failures are logged through AppLogger.debug and not thrown.
 */
package app.oauth.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.oauth.log.AppLogger;

/**
 * Sends a form POST with HttpURLConnection and keeps the last response: status code, headers and
 * body (the error body for 4xx/5xx replies). When the request cannot be made the status is 0, the
 * headers empty and the body "".
 */
public class HttpConnection {

    private static final String TAG = HttpConnection.class.getSimpleName();

    private int statusCode;
    private Map<String, List<String>> responseHeaders;
    private String responseBody;

    public static HttpConnection getInstance() {
        return new HttpConnection();
    }

    public void requestPost(String url, RequestParams params, RequestHeaders headers) {
        // Reset first, so a failed call never leaves the previous request's results behind.
        statusCode = 0;
        responseHeaders = Collections.emptyMap();
        responseBody = "";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(params.toQueryString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            statusCode = connection.getResponseCode();
            responseHeaders = connection.getHeaderFields();
            // getInputStream throws for 4xx/5xx replies, so a 401, for example, must read its body
            // from the error stream, which can be null.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseBody = in == null ? "" : read(in);
        } catch (IOException e) {
            // If reading the body fails after the reply arrived, the status and headers keep their
            // values while the body stays "".
            AppLogger.debug(TAG, "POST " + url + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Reads 4096-byte chunks until the end of the stream and decodes UTF-8 only once at
            // the end, so a character split across two chunks stays whole.
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
