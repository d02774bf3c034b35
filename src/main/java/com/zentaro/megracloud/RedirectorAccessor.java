package com.zentaro.megracloud;

import android.os.Handler;

import com.zentaro.megracloud.jni.FrontendRedirector;
import com.zentaro.megracloud.jni.FrontendRedirectorCtrlDeviceLookupCb;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Asks the cloud redirector where a cloud-enrolled camera is reached, and for an access ticket the
 * camera accepts instead of user and password. Requests run one at a time on a background thread against a lazily created native context;
 * results are posted to the caller's Handler.
 */
public class RedirectorAccessor implements FrontendRedirectorCtrlDeviceLookupCb
{
    final private boolean _production;
    final private ExecutorService _queue;

    /**
     * Native context handle, where 0 means none exists.
     */
    private long _ctxCtrl;
    /**
     * Filled by onCtrlDeviceLookup during CtrlDeviceLookup, read right after it on the queue thread.
     */
    private String _tempAddress;
    private boolean _tempTls;
    private String _tempAccessTicket;

    public RedirectorAccessor(final boolean production)
    {
        _production = production;
        _queue = Executors.newSingleThreadExecutor();

        _ctxCtrl = 0;
        _tempAddress = null;
        _tempTls = false;
        _tempAccessTicket = null;
    }

    /**
     * Looks up the address ("host:port"), transport (tls) and a fresh access ticket of the device
     * enrolled under endpoint.
     */
    public void deviceLookup(final String endpoint, final Handler target, final RedirectorDeviceLookupCompletion completion)
    {
        if (endpoint == null) throw new NullPointerException();
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    handleDeviceLookup(endpoint, target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    private void handleDeviceLookup(final String endpoint, final Handler target, final RedirectorDeviceLookupCompletion completion)
    {
        if (login() == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onDeviceLookupCompletion(error, null, false, null);
                }
            });
            cleanup();
            return;
        }
        _tempAddress = null;
        _tempTls = false;
        _tempAccessTicket = null;
        if (FrontendRedirector.CtrlDeviceLookup(_ctxCtrl, endpoint, this) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onDeviceLookupCompletion(error, null, false, null);
                }
            });
            return;
        }
        final String address = _tempAddress;
        final boolean tls = _tempTls;
        final String accessTicket = _tempAccessTicket;
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onDeviceLookupCompletion(null, address, tls, accessTicket);
            }
        });
    }

    @Override
    protected void finalize()
    {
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
        if (_ctxCtrl != 0) FrontendRedirector.CtrlDestroy(_ctxCtrl);
        _ctxCtrl = 0;
    }

    private boolean login()
    {
        if (_ctxCtrl == 0) {
            _ctxCtrl = FrontendRedirector.CtrlInit(_production);
            if (_ctxCtrl == 0) return false;
        }
        return true;
    }

    private String getError()
    {
        String result = "Unknown error";
        if (_ctxCtrl != 0) {
            String detail = FrontendRedirector.CtrlError(_ctxCtrl);
            if ((detail != null) && (detail.length() > 0)) result = detail;
        }
        return result;
    }

    // FrontendRedirectorCtrlDeviceLookupCb implementation

    @Override
    public void onCtrlDeviceLookup(final String address, final boolean tls, final String accessTicket)
    {
        _tempAddress = address;
        _tempTls = tls;
        _tempAccessTicket = accessTicket;
    }
}
