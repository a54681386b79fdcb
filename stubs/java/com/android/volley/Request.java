package com.android.volley;

import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the Volley fork's com.android.volley.Request (the fork is served by no registry).
 * Written from the app's callers: Method.GET/POST, overridable getHeaders() and getParams(),
 * setShouldCache. {@link #perform()} does the HTTP exchange with HttpURLConnection; RequestQueue
 * runs it off the main thread and delivers the outcome on the main looper.
 */
public abstract class Request<T> {

    /** The HTTP methods the app uses. */
    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private static final int TIMEOUT_MS = 20000;

    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;

    protected Request(int method, String url, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    /** Extra HTTP headers; the app overrides this to send "userToken". */
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    /** Form fields for a POST body; null sends none. */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    /** This stand-in keeps no cache, so the flag changes nothing. */
    public void setShouldCache(boolean shouldCache) {
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** The POST body: getParams() url-encoded, or null when there are none. */
    public byte[] getBody() throws AuthFailureError, IOException {
        Map<String, String> params = getParams();
        if (params == null || params.isEmpty()) {
            return null;
        }
        return encodeParams(params);
    }

    private static byte[] encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Turns the answer's body into the listener's type; throws VolleyError when it cannot. */
    protected abstract T parseResponse(String body) throws VolleyError;

    protected abstract void deliverResponse(T response);

    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    /** One blocking HTTP exchange; a non-2xx code, an IO failure or a parse failure throws. */
    T perform() throws VolleyError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] body = null;
            if (method == Method.POST) {
                connection.setRequestMethod("POST");
                body = getBody();
            } else {
                connection.setRequestMethod("GET");
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", getBodyContentType());
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new VolleyError("HTTP " + code + " from " + url);
            }
            return parseResponse(read(connection.getInputStream()));
        } catch (IOException e) {
            throw new VolleyError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
