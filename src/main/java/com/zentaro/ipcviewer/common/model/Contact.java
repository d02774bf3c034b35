/*
 * Stores one contact entry, a time plus a server host and port, for Camera's contact list. It uses
 * the same name/value pair stream format as Camera. encode writes three pairs and an empty end
 * pair, and the stream constructor reads pairs until it meets a pair without data.
 */
package com.zentaro.ipcviewer.common.model;

import com.google.gson.annotations.Expose;
import com.zentaro.ipcviewer.common.compat.NameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class Contact {

    @Expose
    private static final String KEY_TIME = "time";
    @Expose
    private static final String KEY_SERVERHOST = "serverHost";
    @Expose
    private static final String KEY_SERVERPORT = "serverPort";

    /**
     * Defaults to the moment of construction, so a stream record without a time pair keeps the
     * time the object was read.
     */
    @Expose
    private Date _time = new Date();
    @Expose
    private String _serverHost = null;
    @Expose
    private int _serverPort = 0;

    public Contact()
    {

    }

    /**
     * Names the loop does not know are skipped. Numeric values that do not parse throw
     * NumberFormatException.
     */
    public Contact(ObjectInputStream inputStream) throws IOException
    {
        this();

        if (inputStream == null) throw new NullPointerException();

        while (true) {
            NameValuePair nameValuePair = new NameValuePair(inputStream);

            if (!nameValuePair.hasData()) break;

            switch (nameValuePair.getName()) {
                case KEY_TIME:
                    // The value is milliseconds since the epoch, as written by encode through
                    // getTime. For example, "1000" becomes a Date one second after the epoch.
                    _time = new Date(Long.parseLong(nameValuePair.getValue()));
                    break;
                case KEY_SERVERHOST:
                    _serverHost = nameValuePair.getValue();
                    break;
                case KEY_SERVERPORT:
                    _serverPort = Integer.parseInt(nameValuePair.getValue());
                    break;
            }
        }
    }

    public void encode(ObjectOutputStream outputStream) throws IOException
    {
        if (outputStream == null) throw new NullPointerException();

        new NameValuePair(KEY_TIME, Long.toString(_time.getTime())).encode(outputStream);
        new NameValuePair(KEY_SERVERHOST, _serverHost).encode(outputStream);
        new NameValuePair(KEY_SERVERPORT, Integer.toString(_serverPort)).encode(outputStream);

        // Ends the contact's record. Camera's reader relies on this pair to return to its own
        // pairs.
        new NameValuePair().encode(outputStream);
    }

    public Date getTime() { return _time; }
    public void setTime(Date time) { _time = time; }

    public String getServerHost() { return _serverHost; }
    public void setServerHost(String serverHost) { _serverHost = serverHost; }

    public int getServerPort() { return _serverPort; }
    public void setServerPort(int serverPort) { _serverPort = serverPort; }
}
