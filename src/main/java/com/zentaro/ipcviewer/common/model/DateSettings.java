/*
 * Holds a time zone name, a flag for using NTP and an NTP server name. Like the other settings
 * records, it is written to and read from an object stream as name/value pairs closed by an empty
 * pair. Camera writes it under its own header, and the stream constructor reads it up to that
 * closing pair.
 */
package com.zentaro.ipcviewer.common.model;

import com.google.gson.annotations.Expose;
import com.zentaro.ipcviewer.common.compat.NameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DateSettings {

    @Expose
    private static final String KEY_USENTP = "ntpUseNtp";
    @Expose
    private static final String KEY_SERVER = "ntpServer";
    @Expose
    private static final String KEY_TZNAME = "ntptzname";
    /**
     * The fallback zone used by the field default and by the three-argument constructor when it
     * gets an empty name.
     */
    @Expose
    private static final String STANDARD_TIMEZONE = "Europe/Berlin";

    @Expose
    private String _tzname = STANDARD_TIMEZONE;
    @Expose
    private boolean _useNtp = false;
    @Expose
    private String _server = "";

    public DateSettings()
    {

    }

    /**
     * Rejects only a null zone name. An empty name is replaced by STANDARD_TIMEZONE, and any other
     * text is stored without checking whether it names a real zone.
     */
    public DateSettings(String tzName, boolean useNtp, String server) {
        if (tzName == null) {
            throw new NullPointerException();
        }

        _useNtp = useNtp;
        _server = server;
        // Make sure we have a default timezone.
        if (tzName.isEmpty()) {
            _tzname = STANDARD_TIMEZONE;
        } else {
            _tzname = tzName;
        }
    }

    public DateSettings(ObjectInputStream inputStream) throws IOException
    {
        this();

        if (inputStream == null) throw new NullPointerException();

        while (true) {
            NameValuePair nameValuePair = new NameValuePair(inputStream);

            if (!nameValuePair.hasData()) break;

            switch (nameValuePair.getName()) {
                case KEY_TZNAME:
                    _tzname = nameValuePair.getValue();
                    break;
                case KEY_USENTP:
                    // Boolean.parseBoolean gives true only for "true" in any letter case. "yes",
                    // "1" or a null value all give false.
                    _useNtp = Boolean.parseBoolean(nameValuePair.getValue());
                    break;
                case KEY_SERVER:
                    _server = nameValuePair.getValue();
                    break;
            }
        }
    }

    /**
     * Writes the zone first, then the flag as "true" or "false", then the server, and ends with an
     * empty pair.
     */
    public void encode(ObjectOutputStream outputStream) throws IOException
    {
        if (outputStream == null) throw new NullPointerException();

        new NameValuePair(KEY_TZNAME, _tzname).encode(outputStream);
        new NameValuePair(KEY_USENTP, Boolean.toString(_useNtp)).encode(outputStream);
        new NameValuePair(KEY_SERVER, _server).encode(outputStream);

        new NameValuePair().encode(outputStream);
    }

    /**
     * Unlike the three-argument constructor, this setter stores an empty name as it is and does
     * not fall back to the default zone.
     */
    public void setTzName(String tzName) {
        if (tzName == null) {
            throw new NullPointerException();
        }

        _tzname = tzName;
    }

    public String getTzName() {
        return _tzname;
    }

    public void setUseNtp(boolean useNtp) {
        _useNtp = useNtp;
    }

    public boolean getUseNtp() {
        return _useNtp;
    }

    public void setServer(String server) {
        if (server == null) {
            throw new NullPointerException();
        }

        _server = server;
    }

    public String getServer() {
        return _server;
    }
}
