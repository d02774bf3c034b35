package com.zentaro.ipcviewer.common.miscellaneous;

import com.crashlytics.android.Crashlytics;
import com.zentaro.ipcviewer.common.ApplicationEx;

import io.fabric.sdk.android.Fabric;

/**
 * Reports handled exceptions to crash reporting, but only while it is set up and enabled.
 */
public class CrashlyticsHelper {

    private CrashlyticsHelper() {
        // just to avoid instantiation
    }

    public static void logError(Exception e) {
        ApplicationEx app = ApplicationEx.getApplication();
        // The setting may have been switched off after Fabric was set up at start.
        if (app == null || !app.isCrashlyticsEnabled() || !Fabric.isInitialized())
            return;
        Crashlytics.logException(e);
    }
}
