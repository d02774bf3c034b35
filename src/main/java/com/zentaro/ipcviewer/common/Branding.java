package com.zentaro.ipcviewer.common;

/**
 * Texts of the brand this app is built for. They live in the application's string resources, so
 * this works from any thread and without a Context of the caller.
 */
public class Branding {

    private Branding() {
        // just to avoid instantiation
    }

    public static String getString(int resId) {
        return ApplicationEx.getApplication().getString(resId);
    }
}
