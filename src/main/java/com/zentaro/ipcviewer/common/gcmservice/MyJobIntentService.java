package com.zentaro.ipcviewer.common.gcmservice;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.megracloud.PushTokenDeleteCompletion;

/**
 * Push token work of the app. Nothing is queued to it yet: deleteToken is called directly.
 */
public class MyJobIntentService extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Keine Aufträge in der Warteschlange
    }

    /**
     * Removes the push token of this device from the push service, so a logged-out device gets no
     * more alarms. Without a token there is nothing to remove.
     */
    public void deleteToken(String token) {
        if (token == null)
            return;

        ApplicationEx.getApplication().getMcPush().tokenDelete(token, new Handler(Looper.getMainLooper()), new PushTokenDeleteCompletion() {
            @Override
            public void onTokenDeleteCompletion(String error) {
                // Nothing to do: the user is logged out either way.
            }
        });
    }
}
