/*
 * Stand-in for Google Play services' LocationRequest (com.google.android.gms:play-services-location).
 * The served client only talks to the Play services app, which the Robolectric host lacks; this
 * stand-in and its neighbours answer the location-settings check from the device's own setting.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** The settings check does not depend on the intervals: no updates are ever requested. */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
