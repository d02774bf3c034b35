package com.zentaro.megracloud;

import android.os.Handler;

import com.zentaro.megracloud.jni.FrontendDynamicDns;
import com.zentaro.megracloud.jni.FrontendDynamicDnsCtrlLookupCb;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Resolves the domain a camera registered at the dynamic DNS service to the address it is reached
 * at. Requests run one at a time on a background thread against a lazily created native context;
 * results are posted to the caller's Handler.
 */
public class DynamicDnsAccessor implements FrontendDynamicDnsCtrlLookupCb
{
    final private boolean _production;
    final private ExecutorService _queue;

    /**
     * Native context handle, where 0 means none exists.
     */
    private long _ctxCtrl;
    /**
     * Filled by onCtrlLookup during CtrlLookup, read right after it on the queue thread.
     */
    private String _tempAddress;

    public DynamicDnsAccessor(final boolean production)
    {
        _production = production;
        _queue = Executors.newSingleThreadExecutor();

        _ctxCtrl = 0;
        _tempAddress = null;
    }

    /**
     * Looks up the current address ("host:port") of domain at the given dynamic DNS service.
     */
    public void lookup(final String domain, final String service, final Handler target, final DynamicDnsLookupCompletion completion)
    {
        if (domain == null) throw new NullPointerException();
        if (service == null) throw new NullPointerException();
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    handleLookup(domain, service, target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    private void handleLookup(final String domain, final String service, final Handler target, final DynamicDnsLookupCompletion completion)
    {
        if (login() == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onLookupCompletion(error, null);
                }
            });
            cleanup();
            return;
        }
        _tempAddress = null;
        if (FrontendDynamicDns.CtrlLookup(_ctxCtrl, domain, service, this) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onLookupCompletion(error, null);
                }
            });
            return;
        }
        final String address = _tempAddress;
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onLookupCompletion(null, address);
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
        if (_ctxCtrl != 0) FrontendDynamicDns.CtrlDestroy(_ctxCtrl);
        _ctxCtrl = 0;
    }

    private boolean login()
    {
        if (_ctxCtrl == 0) {
            _ctxCtrl = FrontendDynamicDns.CtrlInit(_production);
            if (_ctxCtrl == 0) return false;
        }
        return true;
    }

    private String getError()
    {
        String result = "Unknown error";
        if (_ctxCtrl != 0) {
            String detail = FrontendDynamicDns.CtrlError(_ctxCtrl);
            if ((detail != null) && (detail.length() > 0)) result = detail;
        }
        return result;
    }

    // FrontendDynamicDnsCtrlLookupCb implementation

    @Override
    public void onCtrlLookup(final String address)
    {
        _tempAddress = address;
    }
}
