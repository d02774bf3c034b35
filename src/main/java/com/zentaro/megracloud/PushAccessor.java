/*
 * Deletes the phone's push token through a native push context. tokenDelete checks its arguments
 * on the caller's thread and queues the work on a single-thread executor. handleTokenDelete
 * creates the context on first use through login, calls CtrlTokenDelete and posts the outcome to
 * the caller's Handler. The handle is kept across requests, even after a failed call, and finalize
 * destroys it once queued work has drained.
 */
package com.zentaro.megracloud;

import android.os.Handler;

import com.zentaro.megracloud.jni.FrontendPush;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Talks to the push service about this phone's push token. Requests run one at a time on a
 * background thread against a lazily created native context; results are posted to the caller's
 * Handler.
 */
public class PushAccessor
{
    /**
     * Passed to CtrlInit each time a context is created.
     */
    final private boolean _production;
    /**
     * One worker thread, so requests never overlap on _ctxCtrl.
     */
    final private ExecutorService _queue;

    /**
     * Native context handle, where 0 means none exists.
     */
    private long _ctxCtrl;

    public PushAccessor(final boolean production)
    {
        _production = production;
        _queue = Executors.newSingleThreadExecutor();

        _ctxCtrl = 0;
    }

    /**
     * Deletes the phone's push token at the push service, so no more pushes are sent to it.
     */
    public void tokenDelete(final String token, final Handler target, final PushTokenDeleteCompletion completion)
    {
        // Null arguments fail here on the caller's thread, before anything is queued.
        if (token == null) throw new NullPointerException();
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    handleTokenDelete(token, target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    private void handleTokenDelete(final String token, final Handler target, final PushTokenDeleteCompletion completion)
    {
        // When login fails, _ctxCtrl is 0, so getError yields "Unknown error".
        if (login() == false) {
            // The error text is read on the queue thread before posting, because the posted
            // Runnable runs later on the Handler's thread, and by then the next request may
            // already be using the context.
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onTokenDeleteCompletion(error);
                }
            });
            cleanup();
            return;
        }
        // A failed call keeps the context, so its error text can still be read and later requests
        // reuse it.
        if (FrontendPush.CtrlTokenDelete(_ctxCtrl, token) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onTokenDeleteCompletion(error);
                }
            });
            return;
        }
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onTokenDeleteCompletion(null);
            }
        });
    }

    @Override
    protected void finalize()
    {
        // Lets queued requests finish before the context they use is destroyed.
        _queue.shutdown();
        try {
            _queue.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException exc) {
            exc.printStackTrace();
        }
        cleanup();
    }

    private void cleanup()
    {
        if (_ctxCtrl != 0) FrontendPush.CtrlDestroy(_ctxCtrl);
        _ctxCtrl = 0;
    }

    private boolean login()
    {
        // Creates a context only when none exists. A 0 result leaves the handle at 0, so the next
        // request tries CtrlInit again.
        if (_ctxCtrl == 0) {
            _ctxCtrl = FrontendPush.CtrlInit(_production);
            if (_ctxCtrl == 0) return false;
        }
        return true;
    }

    private String getError()
    {
        // This fallback is used when there is no context or the native detail is null or empty.
        String result = "Unknown error";
        if (_ctxCtrl != 0) {
            String detail = FrontendPush.CtrlError(_ctxCtrl);
            if ((detail != null) && (detail.length() > 0)) result = detail;
        }
        return result;
    }
}
