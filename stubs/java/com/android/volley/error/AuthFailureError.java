package com.android.volley.error;

/**
 * Stand-in for the Volley fork's com.android.volley.error.AuthFailureError (the fork is served by
 * no registry). Only named in the throws clauses of the getHeaders()/getParams() overrides.
 */
public class AuthFailureError extends VolleyError {

    public AuthFailureError() {
    }
}
