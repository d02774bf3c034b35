/*
 * Stand-in for Google Play services' LocationSettingsResponse (see LocationRequest): the result of
 * a successful settings check.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
