package com.zentaro.ipcviewer.common.model;

import com.google.gson.annotations.Expose;
import com.zentaro.ipcviewer.common.compat.NameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Model
 * Holds all class objects to store the data in an organized way.
 * Also implements encoding and parsing of the objects.
 */
public class Model {

    /**
     * Keys of the model attributes used for encoding and parsing
     */
    @Expose private static final String KEY_CAMERA = "camera";
    @Expose private static final String KEY_MEGRACLOUDUSERNAME = "megraCloudUsername";
    @Expose private static final String KEY_MEGRACLOUDPASSWORD = "megraCloudPassword";
    @Expose private static final String KEY_PASSWORDNOTICE = "passwordNotice";
    @Expose private static final String KEY_DEVICETOKEN = "deviceToken";
    @Expose private static final String KEY_GLOBAL_SETTINGS = "globalSettings";
    @Expose private static final String KEY_RATE_DATE = "rateDate";
    @Expose private static final String KEY_LAST_SELECTED_DEVICEMODEL_HIDE_CONTROL_HEAD = "lastSelectedDeviceModelHideControlHead";

    /**
     * Saved cameras
     */
    @Expose private ArrayList<Camera> _cameras;
    /**
     * Megra cloud username
     */
    @Expose private String _megraCloudUsername;
    /**
     * Megra cloud password
     */
    @Expose private String _megraCloudPassword;
    /**
     * Password notice state
     */
    @Expose private boolean _passwordNotice;
    /**
     * Device token
     */
    @Expose private String _deviceToken;
    /**
     * Global settings for the whole app
     */
    @Expose private GlobalSettings _globalSettings;
    /**
     * Rate date
     */
    @Expose private long _rateDate;
    /**
     * the last selected device model
     */
    @Expose private int _lastSelectedDeviceModelHideControlHead;


    /**
     * Initializes all fields with their defaults
     */
    public Model() {
        // Cloud credentials and device token stay null until they are set or read.
        _megraCloudUsername = null;
        _megraCloudPassword = null;
        _cameras = new ArrayList<Camera>();
        _passwordNotice = false;
        _deviceToken = null;
        _globalSettings = new GlobalSettings();
        _rateDate = 0;
        _lastSelectedDeviceModelHideControlHead = 0;
    }

    /**
     * Takes an inputstream of name value pairs and parses the data to model fields
     * This stops parsing when reaching !hasData()
     */
    public Model(ObjectInputStream in) throws IOException {
        // Sets the defaults first, so keys missing from the stream keep them.
        this();
        if (in == null) {
            throw new NullPointerException();
        }

        _globalSettings = new GlobalSettings();

        for (;;) {
            NameValuePair pair = new NameValuePair(in);
            if (!pair.hasData()) {
                break;
            }
            switch (pair.getName()) {
                case KEY_MEGRACLOUDUSERNAME:
                    _megraCloudUsername = pair.getValue();
                    break;
                case KEY_MEGRACLOUDPASSWORD:
                    _megraCloudPassword = pair.getValue();
                    break;
                // A camera key carries no value. The camera's own pairs follow at once on the same
                // stream, and Camera(in) reads them up to its terminator before model parsing
                // resumes.
                case KEY_CAMERA:
                    _cameras.add(new Camera(in));
                    break;
                case KEY_PASSWORDNOTICE:
                    _passwordNotice = Boolean.parseBoolean(pair.getValue());
                    break;
                case KEY_DEVICETOKEN:
                    _deviceToken = pair.getValue();
                    break;
                // Same nesting as cameras: the global settings pairs follow this marker up to
                // their own terminator.
                case KEY_GLOBAL_SETTINGS:
                    _globalSettings = new GlobalSettings(in);
                    break;
                case KEY_RATE_DATE:
                    // A non-numeric rate date or device model value throws NumberFormatException.
                    _rateDate = Long.parseLong(pair.getValue());
                    break;
                case KEY_LAST_SELECTED_DEVICEMODEL_HIDE_CONTROL_HEAD:
                    _lastSelectedDeviceModelHideControlHead = Integer.parseInt(pair.getValue());
                    break;
            }
        }
    }

    /**
     * Encode model data to name value pairs
     */
    public void encode(ObjectOutputStream out) throws IOException {
        if (out == null) {
            throw new NullPointerException();
        }

        // This order and the nesting must match what the reading constructor expects.
        new NameValuePair(KEY_MEGRACLOUDUSERNAME, _megraCloudUsername).encode(out);
        new NameValuePair(KEY_MEGRACLOUDPASSWORD, _megraCloudPassword).encode(out);
        // Each camera is written as a marker pair with no value, followed by the camera's own
        // encoding. With no cameras nothing is written, and reading gives an empty list.
        if (_cameras != null && _cameras.size() > 0) {
            for (int i = 0; i < _cameras.size(); i++) {
                new NameValuePair(KEY_CAMERA, null).encode(out);
                _cameras.get(i).encode(out);
            }
        }
        new NameValuePair(KEY_PASSWORDNOTICE, Boolean.toString(_passwordNotice)).encode(out);
        new NameValuePair(KEY_DEVICETOKEN, _deviceToken).encode(out);
        new NameValuePair(KEY_GLOBAL_SETTINGS, null).encode(out);
        // Requires a non-null global settings object at encode time.
        _globalSettings.encode(out);
        new NameValuePair(KEY_RATE_DATE, Long.toString(_rateDate)).encode(out);
        new NameValuePair(KEY_LAST_SELECTED_DEVICEMODEL_HIDE_CONTROL_HEAD, String.valueOf(_lastSelectedDeviceModelHideControlHead)).encode(out);
        // Terminator that ends the model section.
        new NameValuePair().encode(out);
    }

    /**
     * Get megra cloud account username
     */
    public String getMegraCloudUsername() {
        return _megraCloudUsername;
    }

    /**
     * Set megra cloud account username
     */
    public void setMegraCloudUsername(String username) {
        _megraCloudUsername = username;
    }

    /**
     * Get megra cloud account password
     */
    public String getMegraCloudPassword() {
        return _megraCloudPassword;
    }

    /**
     * Set megra cloud account password
     */
    public void setMegraCloudPassword(String password) {
        _megraCloudPassword = password;
    }

    /**
     * Get saved cameras
     */
    public ArrayList<Camera> getCameras() {
        // Returns the live list, so changes made through it take effect in the model and in the
        // next encode.
        return _cameras;
    }

    /**
     * Set password notice
     */
    public void setPasswordNotice(boolean passwordNotice) {
        _passwordNotice = passwordNotice;
    }

    /**
     * Get current password notice state
     */
    public boolean getPasswordNotice() {
        return _passwordNotice;
    }

    /**
     * Set device token
     */
    public void setDeviceToken(String deviceToken) {
        _deviceToken = deviceToken;
    }

    /**
     * Get device token
     */
    public String getDevicetoken() {
        return _deviceToken;
    }

    /**
     * Set global settings
     */
    public void setGlobalSettings(GlobalSettings globalSettings) {
        _globalSettings = globalSettings;
    }

    /**
     * Get global settings
     *
     * @return GlobalSettings object containing all global settings for the app
     */
    public GlobalSettings getGlobalSettings() {
        return _globalSettings;
    }

    /**
     * Set rate date
     */
    public void setRateDate(long rateDate) {
        _rateDate = rateDate;
    }

    /**
     * Get rate date
     *
     * @return long containing the date
     */
    public long getRateDate() {
        return _rateDate;
    }


    public void setLastSelectedDeviceModelHideControlHead(int lastSelectedDeviceModelHideControlHead) {
        _lastSelectedDeviceModelHideControlHead = lastSelectedDeviceModelHideControlHead;
    }

    public int getLastSelectedDeviceModelHideControlHead() {
        return _lastSelectedDeviceModelHideControlHead;
    }
}
