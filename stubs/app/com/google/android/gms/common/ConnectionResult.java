// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult
// (play-services-basement): the status codes GooglePlayServicesUtil answers.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    /** The Google Play services package is not installed. */
    public static final int SERVICE_MISSING = 1;
}
