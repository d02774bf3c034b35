package com.zentaro.ipcviewer.common.delegates;

/**
 * Receives the result of an asynchronous request, on the Handler the request was given.
 */
public interface CompletionDelegate {
    void onCompleted(Object data);
}
