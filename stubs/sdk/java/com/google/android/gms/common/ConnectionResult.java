package com.google.android.gms.common;

/** Stand-in for Play services' ConnectionResult (not served here): only the status code the app compares. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
