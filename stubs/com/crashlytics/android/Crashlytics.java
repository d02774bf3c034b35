/*
 * Stand-in for the Crashlytics kit, which is not served by any package registry. Logged
 * exceptions are written to the log; nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static synchronized void logException(Throwable throwable) {
        if (!Fabric.isInitialized())
            throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
