/*
 * Wraps a native environment handle from FrontendAuxiliary in an asynchronous API. Each public
 * method checks its arguments and queues a task on one single-thread executor; the task runs a
 * matching handle* method that posts its outcome to the caller's Handler. All handle* methods
 * share one native context, created lazily by login and released by cleanup. The native calls
 * return values by calling this object's onEnv* methods, which store them in _temp* fields that
 * the handle* method reads right after the call returns. Because tasks run one after another on
 * the same worker thread, operations do not overlap on the context or those fields. Each
 * completion gets an error string that is null on success, plus any result.
 */
package com.zentaro.megracloud;

import android.os.Handler;

import com.zentaro.megracloud.jni.FrontendAuxiliary;
import com.zentaro.megracloud.jni.FrontendAuxiliaryEnvBackupCb;
import com.zentaro.megracloud.jni.FrontendAuxiliaryEnvPeerPropagateCb;
import com.zentaro.megracloud.jni.FrontendAuxiliaryEnvPeerSecuredCb;
import com.zentaro.megracloud.jni.FrontendAuxiliaryEnvStreamOpenCb;
import com.zentaro.megracloud.jni.FrontendAuxiliaryEnvStreamProcessCb;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AuxiliaryAccessor implements FrontendAuxiliaryEnvBackupCb, FrontendAuxiliaryEnvPeerPropagateCb, FrontendAuxiliaryEnvPeerSecuredCb, FrontendAuxiliaryEnvStreamOpenCb, FrontendAuxiliaryEnvStreamProcessCb
{
    /**
     * Passed to EnvInit whenever a new native context has to be created.
     */
    final private boolean _production;
    /**
     * A single worker thread, so queued operations run strictly in submission order and one at a
     * time over the shared context and result slots.
     */
    final private ExecutorService _queue;

    /**
     * Native context handle, where 0 means none exists. login creates it on demand and it stays
     * alive across operations until cleanup runs.
     */
    private long _ctxEnv;
    /**
     * These result slots are filled by the onEnv* callbacks during a native call. Each handle*
     * method resets its own slot first, so a value left over from an earlier operation is not
     * reported if the callback never fires.
     */
    private String _tempRecovery;
    private String _tempPropagation;
    private boolean _tempSecured;
    private int _tempStreamIdentifier;
    private long _tempInLength;
    private long _tempOutLength;

    /**
     * Only the worker thread is started here. No native context exists until the first queued task
     * calls login. _tempStreamIdentifier is left at Java's default of 0.
     */
    public AuxiliaryAccessor(final boolean production)
    {
        _production = production;
        _queue = Executors.newSingleThreadExecutor();

        _ctxEnv = 0;
        _tempRecovery = null;
        _tempPropagation = null;
        _tempSecured = false;
        _tempInLength = 0;
        _tempOutLength = 0;
    }

    /**
     * Returns at once. The completion later receives either an error or the recovery string, on
     * target's thread. A null target or completion throws NullPointerException on the caller's
     * thread before anything is queued.
     */
    public void backup(final Handler target, final AuxiliaryBackupCompletion completion)
    {
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                // An exception inside the task stops here rather than escaping the executor. If it
                // is thrown before a post, the completion is never called.
                try {
                    handleBackup(target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    /**
     * The completion later receives only an error message, or null when EnvRecover succeeds with
     * the given recovery string.
     */
    public void recover(final String recovery, final Handler target, final AuxiliaryRecoverCompletion completion)
    {
        if (recovery == null) throw new NullPointerException();
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    handleRecover(recovery, target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    /**
     * The completion later receives an error, or the propagation string that the native call
     * delivered through onEnvPeerPropagate.
     */
    public void peerPropagate(final Handler target, final AuxiliaryPeerPropagateCompletion completion)
    {
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    handlePeerPropagate(target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    /**
     * Both strings are required non-null here and are passed unchanged to EnvPeerProvision when
     * the task runs.
     */
    public void peerProvision(final String peerIdentifier, final String provision, final Handler target, final AuxiliaryPeerProvisionCompletion completion)
    {
        if (peerIdentifier == null) throw new NullPointerException();
        if (provision == null) throw new NullPointerException();
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    handlePeerProvision(peerIdentifier, provision, target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    /**
     * The completion later receives an error with false, or null with the flag delivered through
     * onEnvPeerSecured.
     */
    public void peerSecured(final String peerIdentifier, final Handler target, final AuxiliaryPeerSecuredCompletion completion)
    {
        if (peerIdentifier == null) throw new NullPointerException();
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    handlePeerSecured(peerIdentifier, target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    /**
     * direction is not validated here. It is handed as-is to EnvStreamOpen.
     */
    public void streamOpen(final int direction, final String peerIdentifier, final Handler target, final AuxiliaryStreamOpenCompletion completion)
    {
        if (peerIdentifier == null) throw new NullPointerException();
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    handleStreamOpen(direction, peerIdentifier, target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    /**
     * streamIdentifier is not checked on the Java side. Any int, including 0, goes to
     * EnvStreamClose.
     */
    public void streamClose(final int streamIdentifier, final Handler target, final AuxiliaryStreamCloseCompletion completion)
    {
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    handleStreamClose(streamIdentifier, target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    /**
     * The arrays are captured by reference and only handed to the native call when the task runs,
     * so their contents at that moment are what gets processed.
     */
    public void streamProcess(final int streamIdentifier, final byte[] inData, final byte[] outData, final Handler target, final AuxiliaryStreamProcessCompletion completion)
    {
        if (inData == null) throw new NullPointerException();
        if (outData == null) throw new NullPointerException();
        if (target == null) throw new NullPointerException();
        if (completion == null) throw new NullPointerException();

        _queue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    handleStreamProcess(streamIdentifier, inData, outData, target, completion);
                } catch (Exception exc) {
                    // bailout
                }
            }
        });
    }

    /**
     * Order per operation: ensure a context, reset the result slot, then make the native call with
     * this object as callback. Whatever onEnvBackup stored by the time EnvBackup returns is
     * reported, which is null if it was never called.
     */
    private void handleBackup(final Handler target, final AuxiliaryBackupCompletion completion)
    {
        // When login fails, _ctxEnv is still 0. getError therefore yields "Unknown error", and
        // cleanup finds nothing to destroy.
        if (login() == false) {
            // The message is read on the worker thread and captured as a final local, so the
            // posted runnable never touches the native context from target's thread.
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onBackupCompletion(error, null);
                }
            });
            cleanup();
            return;
        }
        _tempRecovery = null;
        // On a native failure the context is kept, not destroyed, and the next queued task reuses
        // it.
        if (FrontendAuxiliary.EnvBackup(_ctxEnv, this) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onBackupCompletion(error, null);
                }
            });
            return;
        }
        // Copied into a final local because a later queued task may overwrite the field before
        // target's thread runs the posted runnable.
        final String recovery = _tempRecovery;
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onBackupCompletion(null, recovery);
            }
        });
    }

    /**
     * Same login, call and report sequence as handleBackup, but with no callback and no result
     * slot. Success is signalled only by a null error.
     */
    private void handleRecover(final String recovery, final Handler target, final AuxiliaryRecoverCompletion completion)
    {
        if (login() == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onRecoverCompletion(error);
                }
            });
            cleanup();
            return;
        }
        // The caller's recovery string is passed straight to the native call.
        if (FrontendAuxiliary.EnvRecover(_ctxEnv, recovery) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onRecoverCompletion(error);
                }
            });
            return;
        }
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onRecoverCompletion(null);
            }
        });
    }

    /**
     * Clearing _tempPropagation first means a successful call whose callback never fires reports
     * null, not an earlier propagation.
     */
    private void handlePeerPropagate(final Handler target, final AuxiliaryPeerPropagateCompletion completion)
    {
        if (login() == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onPeerPropagateCompletion(error, null);
                }
            });
            cleanup();
            return;
        }
        _tempPropagation = null;
        if (FrontendAuxiliary.EnvPeerPropagate(_ctxEnv, this) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onPeerPropagateCompletion(error, null);
                }
            });
            return;
        }
        // Captured before posting for the same reason as the recovery value in handleBackup.
        final String propagation = _tempPropagation;
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onPeerPropagateCompletion(null, propagation);
            }
        });
    }

    /**
     * Has no result slot. The completion gets either getError's message or null.
     */
    private void handlePeerProvision(final String peerIdentifier, final String provision, final Handler target, final AuxiliaryPeerProvisionCompletion completion)
    {
        if (login() == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onPeerProvisionCompletion(error);
                }
            });
            cleanup();
            return;
        }
        if (FrontendAuxiliary.EnvPeerProvision(_ctxEnv, peerIdentifier, provision) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onPeerProvisionCompletion(error);
                }
            });
            return;
        }
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onPeerProvisionCompletion(null);
            }
        });
    }

    /**
     * Errors are always paired with false, so a failed check is indistinguishable from an
     * unsecured peer unless the error string is inspected.
     */
    private void handlePeerSecured(final String peerIdentifier, final Handler target, final AuxiliaryPeerSecuredCompletion completion)
    {
        if (login() == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onPeerSecuredCompletion(error, false);
                }
            });
            cleanup();
            return;
        }
        // Defaults to false, so a successful call without an onEnvPeerSecured callback reports the
        // peer as not secured.
        _tempSecured = false;
        if (FrontendAuxiliary.EnvPeerSecured(_ctxEnv, peerIdentifier, this) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onPeerSecuredCompletion(error, false);
                }
            });
            return;
        }
        final boolean secured = _tempSecured;
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onPeerSecuredCompletion(null, secured);
            }
        });
    }

    /**
     * 0 is the identifier reported alongside every error from this method.
     */
    private void handleStreamOpen(final int direction, final String peerIdentifier, final Handler target, final AuxiliaryStreamOpenCompletion completion)
    {
        if (login() == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onStreamOpenCompletion(error, 0);
                }
            });
            cleanup();
            return;
        }
        // Reset so that success without an onEnvStreamOpen callback yields 0, the same value used
        // with errors.
        _tempStreamIdentifier = 0;
        if (FrontendAuxiliary.EnvStreamOpen(_ctxEnv, direction, peerIdentifier, this) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onStreamOpenCompletion(error, 0);
                }
            });
            return;
        }
        final int streamIdentifier = _tempStreamIdentifier;
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onStreamOpenCompletion(null, streamIdentifier);
            }
        });
    }

    /**
     * Mirrors handleRecover, with the stream identifier passed straight to EnvStreamClose.
     */
    private void handleStreamClose(final int streamIdentifier, final Handler target, final AuxiliaryStreamCloseCompletion completion)
    {
        if (login() == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onStreamCloseCompletion(error);
                }
            });
            cleanup();
            return;
        }
        if (FrontendAuxiliary.EnvStreamClose(_ctxEnv, streamIdentifier) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onStreamCloseCompletion(error);
                }
            });
            return;
        }
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onStreamCloseCompletion(null);
            }
        });
    }

    /**
     * Reports how much of each buffer the native call handled, as two lengths. Both are 0 on any
     * error.
     */
    private void handleStreamProcess(final int streamIdentifier, final byte[] inData, final byte[] outData, final Handler target, final AuxiliaryStreamProcessCompletion completion)
    {
        if (login() == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onStreamProcessCompletion(error, 0, 0);
                }
            });
            cleanup();
            return;
        }
        // Both lengths are cleared before the call. For example, if the callback stores 16 and 32,
        // the completion receives (null, 16, 32); without a callback it receives (null, 0, 0).
        _tempInLength = 0;
        _tempOutLength = 0;
        if (FrontendAuxiliary.EnvStreamProcess(_ctxEnv, streamIdentifier, inData, outData, this) == false) {
            final String error = getError();
            target.post(new Runnable() {
                @Override
                public void run() {
                    completion.onStreamProcessCompletion(error, 0, 0);
                }
            });
            return;
        }
        final long inLength = _tempInLength;
        final long outLength = _tempOutLength;
        target.post(new Runnable() {
            @Override
            public void run() {
                completion.onStreamProcessCompletion(null, inLength, outLength);
            }
        });
    }

    /**
     * Runs when the object is finalized. It stops accepting tasks, waits for queued ones with no
     * practical time limit, then destroys the context. That way a task still running does not lose
     * its context mid-call.
     */
    @Override
    protected void finalize()
    {
        _queue.shutdown();
        try {
            _queue.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException exc) {
            // An interrupt only prints the trace; the native context is still destroyed below.
            exc.printStackTrace();
        }
        cleanup();
    }

    /**
     * Destroys only a non-zero handle and then zeroes it, so a repeat call does nothing and the
     * next login creates a fresh context.
     */
    private void cleanup()
    {
        if (_ctxEnv != 0) FrontendAuxiliary.EnvDestroy(_ctxEnv);
        _ctxEnv = 0;
    }

    /**
     * Returns true when a context exists, creating one with the production flag if needed. When
     * EnvInit returns 0, _ctxEnv stays 0, so the next task tries to create a context again.
     */
    private boolean login()
    {
        if (_ctxEnv == 0) {
            _ctxEnv = FrontendAuxiliary.EnvInit(_production);
            if (_ctxEnv == 0) return false;
        }
        return true;
    }

    /**
     * Falls back to "Unknown error" when there is no context, or when the native detail is null or
     * empty. Callers therefore always get a non-null message to pair with a failure.
     */
    private String getError()
    {
        String result = "Unknown error";
        if (_ctxEnv != 0) {
            String detail = FrontendAuxiliary.EnvError(_ctxEnv);
            if ((detail != null) && (detail.length() > 0)) result = detail;
        }
        return result;
    }

    // FrontendAuxiliaryEnvBackupCb implementation

    @Override
    public void onEnvBackup(final String recovery)
    {
        // Invoked during EnvBackup on the worker thread. It only records the value for
        // handleBackup to read after the native call returns.
        _tempRecovery = recovery;
    }

    // FrontendAuxiliaryEnvPeerPropagateCb implementation

    @Override
    public void onEnvPeerPropagate(final String propagation)
    {
        // Invoked during EnvPeerPropagate and stores the string for handlePeerPropagate.
        _tempPropagation = propagation;
    }

    // FrontendAuxiliaryEnvPeerSecuredCb implementation

    @Override
    public void onEnvPeerSecured(final boolean secured)
    {
        // Invoked during EnvPeerSecured, and it replaces the false default set just before that
        // call.
        _tempSecured = secured;
    }

    // FrontendAuxiliaryEnvStreamOpenCb implementation

    @Override
    public void onEnvStreamOpen(final int streamIdentifier)
    {
        // Invoked during EnvStreamOpen and records the identifier that handleStreamOpen reports.
        _tempStreamIdentifier = streamIdentifier;
    }

    // FrontendAuxiliaryEnvStreamProcessCb implementation

    @Override
    public void onEnvStreamProcess(final long inLength, final long outLength)
    {
        // Both lengths are stored together, so handleStreamProcess reads a matching pair from a
        // single callback.
        _tempInLength = inLength;
        _tempOutLength = outLength;
    }
}
