/*
 * Stand-in for the Fabric crash-reporting SDK, which is not served by any package registry.
 * Only the members the app calls. Fabric.with sets up the given kits for this process.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] kits;

    public static synchronized Fabric with(Context context, Kit... kitsToStart) {
        kits = kitsToStart;
        return new Fabric();
    }

    public static synchronized boolean isInitialized() {
        return kits != null;
    }
}
