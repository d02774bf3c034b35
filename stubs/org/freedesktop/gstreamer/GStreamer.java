/*
 * Stand-in for org.freedesktop.gstreamer.GStreamer of the GStreamer Android SDK (the Java class its
 * build generates). Its native part is in stubs/native/gstreamer_standin.c, built as
 * libgstreamer_android.so, which the players load before calling init.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {

    private static native void nativeInit(Context context) throws Exception;

    public static void init(Context context) throws Exception {
        nativeInit(context);
    }
}
