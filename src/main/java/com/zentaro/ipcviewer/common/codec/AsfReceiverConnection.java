/*
 * Opens an HTTP connection to a URL and reads its body on a background thread. Each chunk, the end
 * of the stream and any failure of the delegate are posted to an AsfReceiverDelegate through the
 * given Handler. The constructor opens the connection and starts the reader thread. cancel
 * disconnects and sets _canceled, which stops the reader from posting further data or close
 * events; callbacks already posted still run.
 */
package com.zentaro.ipcviewer.common.codec;

import android.os.Handler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connection for receiving basic streams, such as ASF, as byte streams.
 */

public class AsfReceiverConnection {

    private AsfReceiverDelegate _delegate;
    private Handler _handler;

    private String _url;
    private HttpURLConnection _con;

    /**
     * Set by cancel or by a failing onData; read on both the reader thread and the handler thread.
     */
    private boolean _canceled;

    /**
     * Initializes the connection.
     *
     * @param url      The URL for the connection.
     * @param handler  Results are provided on this handler.
     * @param delegate The delegate for receiving events about connection state and data.
     */
    public AsfReceiverConnection(String url, Handler handler, AsfReceiverDelegate delegate) {
        if (url == null) {
            throw new NullPointerException();
        }

        if (handler == null) {
            throw new NullPointerException();
        }

        if (delegate == null) {
            throw new NullPointerException();
        }

        _canceled = false;

        cancel();

        _url = url;
        _handler = handler;
        _delegate = delegate;

        _canceled = false;

        try {
            // openConnection only creates the connection object. The request is made by the stream
            // getters on the reader thread, so failures there are handled in connectionHandler,
            // not here.
            _con = (HttpURLConnection) new URL(_url).openConnection();

            new Thread(receiver).start();
        } catch (Exception exception) {
            exception.printStackTrace();
            _con = null;

            // Called directly on the constructor's thread, not posted to the handler.
            delegate.onClosed();
        }
    }

    /**
     * Cancels the currently running connection.
     */
    public void cancel() {

        // abort all events that are not already queued

        if (_canceled || _con == null) {
            return;
        }

        // Set before disconnecting, so when the reader's read then fails or ends it posts neither
        // data nor onClosed.
        _canceled = true;

        try {
            _con.disconnect();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private Runnable receiver = new Runnable() {
        public void run() {

            connectionHandler();
        }
    };

    private void connectionHandler() {
        _con.setAllowUserInteraction(false);
        _con.setUseCaches(false);
        _con.setInstanceFollowRedirects(false);
        _con.setConnectTimeout(10 * 1000);
        _con.setReadTimeout(10 * 1000);
        _con.setDoInput(true);
        _con.setDoOutput(false);

        try {
            // getErrorStream returns null unless an error response is available, in which case the
            // normal body is read. An error body is therefore delivered as data too.
            InputStream stream = _con.getErrorStream();

            if (stream == null) {
                stream = _con.getInputStream();
            }

            byte data[] = new byte[1024];
            int length;

            while (true) {
                try {
                    length = stream.read(data);
                } catch (Exception exception) {
                    break;
                }

                // A read failure or end of stream ends the loop; either way one onClosed is posted
                // unless the connection was canceled.
                if (length <= 0) {
                    break;
                }

                // After cancel, the stream keeps being read and discarded until it ends or fails.
                if (_canceled) {
                    continue;
                }

                invokeData(data, 0, length);
            }

            stream.close();
            _con = null;

            if (!_canceled) {
                invokeClosed();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            _con = null;

            if (!_canceled) {
                invokeClosed();
            }
        }
    }

    private void invokeData(byte[] data, final int pos, final int length) {
        final byte[] copy;

        try {
            // The next read refills this array while the post waits, so the runnable gets its own
            // copy of all 1024 bytes; pos and length mark the valid part.
            copy = data.clone();
        } catch (Exception exception) {
            return;
        }

        _handler.post(
                new Runnable() {
                    public void run() {
                        try {
                            _delegate.onData(copy, pos, length);
                        } catch (Exception exception) {
                            // An exception from onData posts one onError and marks the connection
                            // canceled, which stops further data and onClosed posts. Data
                            // runnables already queued still call onData.
                            if (!_canceled) {
                                invokeError(exception.getMessage());
                            }

                            _canceled = true;
                        }
                    }
                });
    }

    private void invokeClosed() {
        _handler.post(
                new Runnable() {
                    public void run() {
                        _delegate.onClosed();
                    }
                });
    }

    private void invokeError(final String message) {
        _handler.post(
                new Runnable() {
                    public void run() {
                        _delegate.onError(message);
                    }
                });
    }
}
