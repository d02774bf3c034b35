/*
 * Stand-in for Google Play services' Task (see com.google.android.gms.location.LocationRequest): a
 * task that is already complete with a result or an exception. As with the real one, listeners
 * are called later on the main thread, never from inside the add call.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult _result;
    private final Exception _exception;

    public Task(TResult result, Exception exception) {
        _result = result;
        _exception = exception;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
        if (_exception == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(_result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(Activity activity, final OnFailureListener listener) {
        if (_exception != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(_exception));
        }
        return this;
    }
}
