/*
 * Holds a preset number, a manual speed and an LED switch, and converts them to and from the
 * shared name/value stream format. encode ends with a closing pair. Reading starts from the
 * defaults, so absent keys keep them and a repeated key keeps its last value.
 */
package com.zentaro.ipcviewer.common.model;

import com.google.gson.annotations.Expose;
import com.zentaro.ipcviewer.common.compat.NameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class HeadSettings {

    @Expose
    private int _preset;
    @Expose
    private int _manualSpeed;
    @Expose
    private boolean _enableLED;

    private static final String KEY_PRESET = "preSet";
    private static final String KEY_MANUALSPEED = "manualSpeed";
    private static final String KEY_ENABLELED = "enableLed";

    /**
     * Defaults are preset 0, manual speed 4 and LED off.
     */
    public HeadSettings() {
        super();
        _preset = 0;
        _manualSpeed = 4;
        _enableLED = false;
    }

    public HeadSettings(int preset, int manualSpeed, boolean enableLed) {
        _preset = preset;
        _manualSpeed = manualSpeed;
        _enableLED = enableLed;
    }

    public HeadSettings(ObjectInputStream stream) throws IOException {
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

            // Parse errors are not caught here. A non-numeric preset or speed, such as "x", throws
            // NumberFormatException out of the constructor, while unknown names are skipped.
            switch (name) {
                case KEY_PRESET:
                    _preset = Integer.parseInt(nvp.getValue());
                    break;
                case KEY_MANUALSPEED:
                    _manualSpeed = Integer.parseInt(nvp.getValue());
                    break;
                case KEY_ENABLELED:
                    _enableLED = Boolean.parseBoolean(nvp.getValue());
                    break;
            }

        }
    }

    /**
     * Writes the three fields in a fixed order, then the closing pair that stops the reader's
     * loop.
     */
    public void encode(ObjectOutputStream stream) throws IOException {
        if (stream == null) {
            throw new NullPointerException();
        }

        new NameValuePair(KEY_PRESET, Integer.toString(_preset)).encode(stream);
        new NameValuePair(KEY_MANUALSPEED, Integer.toString(_manualSpeed)).encode(stream);
        new NameValuePair(KEY_ENABLELED, Boolean.toString(_enableLED)).encode(stream);
        new NameValuePair().encode(stream);
    }

    public void setPreSet(int value) {
        _preset = value;
    }

    public int getPreSet() {
        return _preset;
    }

    public void setManualSpeed(int value) {
        _manualSpeed = value;
    }

    public int getManualSpeed() {
        return _manualSpeed;
    }

    public void setEnableLED(boolean value) {
        _enableLED = value;
    }

    public boolean getEnableLED() {
        return _enableLED;
    }
}
