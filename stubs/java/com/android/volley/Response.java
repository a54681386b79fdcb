package com.android.volley;

import com.android.volley.error.VolleyError;

/**
 * Stand-in for the Volley fork's com.android.volley.Response (the fork is served by no registry).
 * Written from the app's callers: only the two callback interfaces they implement.
 */
public final class Response {

    private Response() {
    }

    /** Told of a parsed answer, on the main thread. */
    public interface Listener<T> {
        void onResponse(T response);
    }

    /** Told of an HTTP, IO or parse failure, on the main thread. */
    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
