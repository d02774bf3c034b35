/*
 * Stand-in for Google Play services' LocationSettingsRequest and its Builder (see LocationRequest).
 * Every request needs the device's location setting on, so the request itself carries nothing.
 */
package com.google.android.gms.location;

public class LocationSettingsRequest {

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
