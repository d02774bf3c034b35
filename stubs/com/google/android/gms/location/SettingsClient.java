/*
 * Stand-in for Google Play services' SettingsClient (see LocationRequest). The check succeeds when
 * the device's location setting is on, else it fails with a resolvable error whose resolution
 * opens the system's location settings.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final Activity _activity;

    SettingsClient(Activity activity) {
        _activity = activity;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        int mode = Settings.Secure.getInt(_activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        if (mode != Settings.Secure.LOCATION_MODE_OFF) {
            return new Task<>(new LocationSettingsResponse(), null);
        }
        return new Task<>(null, new ResolvableApiException("Location is off"));
    }
}
