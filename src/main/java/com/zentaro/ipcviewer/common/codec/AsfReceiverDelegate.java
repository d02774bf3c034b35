package com.zentaro.ipcviewer.common.codec;

/**
 * Events of an AsfReceiverConnection, all delivered on its Handler.
 */
public interface AsfReceiverDelegate {

    /**
     * A chunk of the stream. An exception thrown here stops the connection and is reported once
     * through onError.
     */
    void onData(byte[] buffer, int offset, int length) throws Exception;

    /** The stream ended or could not be opened. */
    void onClosed();

    void onError(String message);
}
