package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

/**
 * Stand-in for the Volley fork's com.android.volley.toolbox.Volley (the fork is served by no
 * registry). Only newRequestQueue(Context), the one member the app calls.
 */
public final class Volley {

    private Volley() {
    }

    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue();
    }
}
