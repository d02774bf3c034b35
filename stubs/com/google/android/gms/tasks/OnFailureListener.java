/*
 * Stand-in for Google Play services' task listener (see com.google.android.gms.location.LocationRequest).
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
