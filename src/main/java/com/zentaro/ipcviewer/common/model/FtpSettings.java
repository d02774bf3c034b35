/*
 * Holds FTP upload settings and converts them to and from a name/value stream format. encode
 * writes one NameValuePair per field, then a schedule marker pair followed directly by the
 * Schedule's own encoding, then a pair built with no arguments. The stream constructor reads pairs
 * until one has no data, dispatching on the name. The instance fields carry Gson @Expose, so the
 * same state can also go through Gson when it is set to exposed fields only. The field constructor
 * and setters reject null strings and a null schedule.
 */
package com.zentaro.ipcviewer.common.model;

import com.google.gson.annotations.Expose;
import com.zentaro.ipcviewer.common.compat.NameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FtpSettings {

    @Expose
    private boolean _useFtp;
    @Expose
    private String _server;
    @Expose
    private int _port;
    @Expose
    private String _username;
    @Expose
    private String _password;
    @Expose
    private String _path;
    @Expose
    private int _mode;
    @Expose
    private boolean _useInterval;
    @Expose
    private int _interval;
    @Expose
    private boolean _useFilename;
    @Expose
    private String _filename;
    @Expose
    private boolean _useSchedule;
    @Expose
    private Schedule _schedule;

    /**
     * Keys are shared by encode and the stream constructor. If one is renamed, saved data under
     * the old name is skipped and that field falls back to its default.
     */
    private static final String KEY_USEFTP = "ftpUseFtp";
    private static final String KEY_SERVER = "ftpServer";
    private static final String KEY_PORT = "ftpPort";
    private static final String KEY_USERNAME = "ftpUsername";
    private static final String KEY_PASSWORD = "ftpPassword";
    private static final String KEY_PATH = "ftpPath";
    private static final String KEY_MODE = "ftpMode";
    private static final String KEY_USEINTERVAL = "ftpUseInterval";
    private static final String KEY_INTERVAL = "ftpInterval";
    private static final String KEY_USEFILENAME = "ftpUseFilename";
    private static final String KEY_FILENAME = "ftpFilename";
    private static final String KEY_USESCHEDULE = "ftpUseSchedule";
    private static final String KEY_SCHEDULE = "ftpSchedule";

    /**
     * Defaults are FTP off, empty strings, port and interval 0, mode 1 and a fresh Schedule. The
     * stream constructor starts from these values.
     */
    public FtpSettings() {
        _useFtp = false;
        _server = "";
        _port = 0;
        _username = "";
        _password = "";
        _path = "";
        _mode = 1;
        _useInterval = false;
        _interval = 0;
        _useFilename = false;
        _filename = "";
        _useSchedule = false;
        _schedule = new Schedule();
    }

    /**
     * Path comes before username and password in the argument order, unlike the field order. Every
     * string argument and the schedule must be non-null or a NullPointerException is thrown.
     */
    public FtpSettings(boolean useFtp,
                       String server,
                       int port,
                       String path,
                       String username,
                       String password,
                       int mode,
                       boolean useInterval,
                       int interval,
                       boolean useFilename,
                       String filename,
                       boolean useSchedule,
                       Schedule schedule) {
        if (server == null ||
                username == null ||
                password == null ||
                path == null ||
                filename == null ||
                schedule == null) {
            throw new NullPointerException();
        }

        _useFtp = useFtp;
        _server = server;
        _port = port;
        _username = username;
        _password = password;
        _path = path;
        _mode = mode;
        _useInterval = useInterval;
        _interval = interval;
        _useFilename = useFilename;
        _filename = filename;
        _useSchedule = useSchedule;
        _schedule = schedule;
    }

    /**
     * Starts from the defaults, then applies pairs in stream order. A missing key keeps its
     * default, a repeated key keeps its last value, and names outside the switch are skipped.
     */
    public FtpSettings(ObjectInputStream stream) throws IOException {
        this();

        if (stream == null) {
            throw new NullPointerException();
        }

        while (true) {
            NameValuePair nvp = new NameValuePair(stream);
            if (!nvp.hasData()) {
                break;
            }

            String name = nvp.getName();

            switch (name) {
                case KEY_USEFTP:
                    // Boolean.parseBoolean gives true only for "true" in any letter case. Any
                    // other text, including null, yields false rather than an exception.
                    try {
                        _useFtp = Boolean.parseBoolean(nvp.getValue());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case KEY_SERVER:
                    _server = nvp.getValue();
                    break;
                // A value that is not a decimal int, such as "21a", throws NumberFormatException.
                // The exception is printed and swallowed, so _port keeps its prior value, 0 unless
                // an earlier pair set it.
                case KEY_PORT:
                    try {
                        _port = Integer.parseInt(nvp.getValue());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case KEY_USERNAME:
                    _username = nvp.getValue();
                    break;
                case KEY_PASSWORD:
                    _password = nvp.getValue();
                    break;
                case KEY_PATH:
                    _path = nvp.getValue();
                    break;
                case KEY_MODE:
                    try {
                        _mode = Integer.parseInt(nvp.getValue());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case KEY_USEINTERVAL:
                    try {
                        _useInterval = Boolean.parseBoolean(nvp.getValue());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case KEY_INTERVAL:
                    try {
                        _interval = Integer.parseInt(nvp.getValue());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case KEY_USEFILENAME:
                    try {
                        _useFilename = Boolean.parseBoolean(nvp.getValue());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case KEY_FILENAME:
                    _filename = nvp.getValue();
                    break;
                case KEY_USESCHEDULE:
                    try {
                        _useSchedule = Boolean.parseBoolean(nvp.getValue());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                // The schedule's data follows this pair directly in the stream. Schedule(stream)
                // must consume it here before the loop reads the next pair; the marker pair's own
                // value is ignored.
                case KEY_SCHEDULE:
                    _schedule = new Schedule(stream);
                    break;
            }
        }
    }

    /**
     * Writes the fields in a fixed order and ends with the closing pair. The schedule marker
     * carries a null value and must be followed immediately by _schedule.encode, because the
     * reader hands the stream to Schedule at exactly that point.
     */
    public void encode(ObjectOutputStream stream) throws IOException {
        if (stream == null) {
            throw new NullPointerException();
        }

        new NameValuePair(KEY_USEFTP, Boolean.toString(_useFtp)).encode(stream);
        new NameValuePair(KEY_SERVER, _server).encode(stream);
        new NameValuePair(KEY_PORT, Integer.toString(_port)).encode(stream);
        new NameValuePair(KEY_USERNAME, _username).encode(stream);
        new NameValuePair(KEY_PASSWORD, _password).encode(stream);
        new NameValuePair(KEY_PATH, _path).encode(stream);
        new NameValuePair(KEY_MODE, Integer.toString(_mode)).encode(stream);
        new NameValuePair(KEY_USEINTERVAL, Boolean.toString(_useInterval)).encode(stream);
        new NameValuePair(KEY_INTERVAL, Integer.toString(_interval)).encode(stream);
        new NameValuePair(KEY_USEFILENAME, Boolean.toString(_useFilename)).encode(stream);
        new NameValuePair(KEY_FILENAME, _filename).encode(stream);
        new NameValuePair(KEY_USESCHEDULE, Boolean.toString(_useSchedule)).encode(stream);
        new NameValuePair(KEY_SCHEDULE, null).encode(stream);
        _schedule.encode(stream);
        new NameValuePair().encode(stream);
    }

    public void setUseFtp(boolean value) {
        _useFtp = value;
    }

    /**
     * Rejects null, as the other string setters and setSchedule do; no length or format check is
     * made.
     */
    public void setServer(String value) {
        if (value == null) {
            throw new NullPointerException();
        }

        _server = value;
    }

    /**
     * Stored as given, with no port range check.
     */
    public void setPort(int value) {
        _port = value;
    }

    public void setUsername(String value) {
        if (value == null) {
            throw new NullPointerException();
        }

        _username = value;
    }

    public void setPassword(String value) {
        if (value == null) {
            throw new NullPointerException();
        }

        _password = value;
    }

    public void setPath(String path) {
        if (path == null) {
            throw new NullPointerException();
        }

        _path = path;
    }

    public void setTransferMode(int value) {
        _mode = value;
    }

    public void setUseInterval(boolean value) {
        _useInterval = value;
    }

    public void setInterval(int value) {
        _interval = value;
    }

    public void setUseFilename(boolean value) {
        _useFilename = value;
    }

    public void setFilename(String value) {
        if (value == null) {
            throw new NullPointerException();
        }

        _filename = value;
    }

    public void setUseSchedule(boolean value) {
        _useSchedule = value;
    }

    public void setSchedule(Schedule value) {
        if (value == null) {
            throw new NullPointerException();
        }

        _schedule = value;
    }

    public boolean getUseFtp() {
        return _useFtp;
    }

    public String getServer() {
        return _server;
    }

    public int getPort() {
        return _port;
    }

    public String getUsername() {
        return _username;
    }

    public String getPassword() {
        return _password;
    }

    public String getPath() {
        return _path;
    }

    public int getTransferMode() {
        return _mode;
    }

    public boolean getUseInterval() {
        return _useInterval;
    }

    public int getInterval() {
        return _interval;
    }

    public boolean getUseFilename() {
        return _useFilename;
    }

    public String getFilename() {
        return _filename;
    }

    public boolean getUseSchedule() {
        return _useSchedule;
    }

    /**
     * Returns the held Schedule itself, so changes made to it appear in the next encode.
     */
    public Schedule getSchedule() {
        return _schedule;
    }

}
