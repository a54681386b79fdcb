package com.android.volley;

import android.util.Log;

import java.util.Locale;

/**
 * Stand-in for the Volley fork's com.android.volley.VolleyLog (the fork is served by no registry).
 * Only e(format, args), the one member the app calls; it writes to android.util.Log under tag "Volley".
 */
public final class VolleyLog {

    private VolleyLog() {
    }

    public static void e(String format, Object... args) {
        Log.e("Volley", String.format(Locale.US, format, args));
    }
}
