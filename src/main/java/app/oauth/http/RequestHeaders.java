/*
 * Headers are kept in insertion order; HttpConnection.requestPost sets each one on the connection,
 * and a repeated name replaces the earlier value.
 */
package app.oauth.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Headers of a request.
 */
public class RequestHeaders {

    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public void put(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
