package com.android.volley.error;

/**
 * Stand-in for the Volley fork's com.android.volley.error.VolleyError (the fork is served by no
 * registry). Handed to Response.ErrorListener for HTTP errors, IO errors and unparsable answers.
 */
public class VolleyError extends Exception {

    public VolleyError() {
    }

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
