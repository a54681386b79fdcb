package com.android.volley.request;

import com.android.volley.Request;
import com.android.volley.Response;

/**
 * Stand-in for the Volley fork's com.android.volley.request.StringRequest (the fork is served by
 * no registry). A POST sends getParams() as application/x-www-form-urlencoded; the answer's body
 * is handed over as a String.
 */
public class StringRequest extends Request<String> {

    private final Response.Listener<String> listener;

    public StringRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected String parseResponse(String body) {
        return body;
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
