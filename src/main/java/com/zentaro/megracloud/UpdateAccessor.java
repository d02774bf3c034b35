/*
 * Wraps a native update context that keeps state between calls. Each public method rejects null
 * arguments at once and queues a handler on one worker thread. Each handler creates the context on
 * first use, calls one native function and posts one completion to the caller's Handler. The list
 * and data results reach Java through the callback methods, which fill the _temp fields while
 * CtrlInfo or CtrlDownload runs. The handlers then copy those fields into final locals before
 * posting. A single FIFO queue runs tasks in the order they were submitted, so setCertificate,
 * info and download can be called back to back and still reach the native context in the order it
 * needs, without waiting for each completion.
 */
package com.zentaro.megracloud;

import android.os.Handler;

import com.zentaro.megracloud.jni.FrontendUpdate;
import com.zentaro.megracloud.jni.FrontendUpdateCtrlDownloadCb;
import com.zentaro.megracloud.jni.FrontendUpdateCtrlInfoCb;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Asks the update server for firmware packages newer than a device's version and downloads them.
 * The native context keeps the certificate and the last package list, so setCertificate comes
 * before info, and info before download. Requests run one at a time on a background thread;
 * results are posted to the caller's Handler.
 */
public class UpdateAccessor implements FrontendUpdateCtrlInfoCb, FrontendUpdateCtrlDownloadCb
{
    /**
     * Passed to CtrlInit whenever a context is created.
     */
    final private boolean _production;
    /**
     * Single thread, so the handle and the _temp fields are used by one request at a time.
     */
    final private ExecutorService _queue;

    /**
     * Native context handle, where 0 means none exists.
     */
    private long _ctxCtrl;
    /**
     * Filled by the native callbacks during CtrlInfo and CtrlDownload, read right after them on
     * the queue thread.
     */
    private ArrayList<UpdateInfoItem> _tempInfoList;
    /**
     * Holds the package from the last successful CtrlDownload callback, or null before one
     * arrives.
     */
    private byte[] _tempData;

    public UpdateAccessor(final boolean production)
    {
        _production = production;
        _queue = Executors.newSingleThreadExecutor();

        _ctxCtrl = 0;
        _tempInfoList = null;
        _tempData = null;
    }

    /**
     * Sets the certificate the update server must be signed by.
     */
    public void setCertificate(final String certificate, final Handler target, final UpdateSetCertificateCompletion completion)
    {
        // Null arguments throw on the caller's thread, so nothing is queued for them.
        if (certificate == null) throw new NullPointerException();
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    handleSetCertificate(certificate, target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    /**
     * Lists the packages of updateCode newer than currentVersion (three digits per dotted
     * component, 1.4.3 is 1004003). An empty list means there is no update.
     */
    public void info(final String updateCode, final long currentVersion, final Handler target, final UpdateInfoCompletion completion)
    {
        if (updateCode == null) throw new NullPointerException();
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // currentVersion is passed on unchanged; for example, 2.10.0 goes in as
                    // 2010000.
                    handleInfo(updateCode, currentVersion, target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    /**
     * Downloads the whole package with the given index of the last info list.
     */
    public void download(final int index, final Handler target, final UpdateDownloadCompletion completion)
    {
        // index is not checked here and goes to CtrlDownload as is.
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    handleDownload(index, target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    private void handleSetCertificate(final String certificate, final Handler target, final UpdateSetCertificateCompletion completion)
    {
        // If the context cannot be created, the error is "Unknown error", because getError has no
        // handle to ask.
        if (login() == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onSetCertificateCompletion(error);
                }
            });
            cleanup();
            return;
        }
        // On failure the context is kept, so getError can read its native error text.
        if (FrontendUpdate.CtrlSetCertificate(_ctxCtrl, certificate) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onSetCertificateCompletion(error);
                }
            });
            return;
        }
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onSetCertificateCompletion(null);
            }
        });
    }

    private void handleInfo(final String updateCode, final long currentVersion, final Handler target, final UpdateInfoCompletion completion)
    {
        // The same login pattern as in handleSetCertificate. On failure the completion receives a
        // null list, not an empty one.
        if (login() == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onInfoCompletion(error, null);
                }
            });
            cleanup();
            return;
        }
        // New list per request, so a list handed to an earlier completion is never appended to.
        _tempInfoList = new ArrayList<UpdateInfoItem>();
        // onCtrlInfo is called during this call and appends one item per package. If the call
        // fails, the partly filled list is not handed out.
        if (FrontendUpdate.CtrlInfo(_ctxCtrl, updateCode, currentVersion, this) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onInfoCompletion(error, null);
                }
            });
            return;
        }
        // Copied into a final local so the posted Runnable keeps this request's list even after a
        // later info replaces _tempInfoList.
        final ArrayList<UpdateInfoItem> info = _tempInfoList;
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onInfoCompletion(null, info);
            }
        });
    }

    private void handleDownload(final int index, final Handler target, final UpdateDownloadCompletion completion)
    {
        if (login() == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onDownloadCompletion(error, null);
                }
            });
            cleanup();
            return;
        }
        // Reset before each download, so a failed or callback-less request can never return an
        // earlier package.
        _tempData = null;
        // On success, onCtrlDownload has stored the bytes in _tempData. If it was never called,
        // the completion gets null data with a null error.
        if (FrontendUpdate.CtrlDownload(_ctxCtrl, index, this) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onDownloadCompletion(error, null);
                }
            });
            return;
        }
        // Taken on the queue thread before posting, since the next download resets _tempData.
        final byte[] data = _tempData;
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onDownloadCompletion(null, data);
            }
        });
    }

    @Override
    protected void finalize()
    {
        // Queued requests finish first, so none of them runs against a destroyed context.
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
        if (_ctxCtrl != 0) FrontendUpdate.CtrlDestroy(_ctxCtrl);
        _ctxCtrl = 0;
    }

    private boolean login()
    {
        // The handle persists until finalize, so the certificate set earlier stays with the
        // context that info and download use.
        if (_ctxCtrl == 0) {
            _ctxCtrl = FrontendUpdate.CtrlInit(_production);
            if (_ctxCtrl == 0) return false;
        }
        return true;
    }

    private String getError()
    {
        // Used when there is no context or the native text is null or empty.
        String result = "Unknown error";
        if (_ctxCtrl != 0) {
            String detail = FrontendUpdate.CtrlError(_ctxCtrl);
            if ((detail != null) && (detail.length() > 0)) result = detail;
        }
        return result;
    }

    // FrontendUpdateCtrlInfoCb implementation

    @Override
    public void onCtrlInfo(final int index, final long packageVersion, final boolean packageImportant)
    {
        // Appends in the order the native side reports packages. This relies on handleInfo
        // creating _tempInfoList before CtrlInfo runs.
        _tempInfoList.add(new UpdateInfoItem(index, packageVersion, packageImportant));
    }

    // FrontendUpdateCtrlDownloadCb implementation

    @Override
    public void onCtrlDownload(final byte[] data)
    {
        // Each call overwrites the field, so if it is called more than once, the last array wins.
        _tempData = data;
    }
}
