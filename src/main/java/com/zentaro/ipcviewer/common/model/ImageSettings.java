/*
 * Holds five integer image settings and converts them to and from the shared name/value stream
 * format. encode writes each value as a decimal string, followed by a closing pair. The stream
 * constructor starts from the defaults and overwrites each field whose key it reads, so absent
 * keys keep defaults and repeated keys keep the last value. The instance fields carry Gson @Expose
 * for Gson serialization.
 */
package com.zentaro.ipcviewer.common.model;

import com.google.gson.annotations.Expose;
import com.zentaro.ipcviewer.common.compat.NameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ImageSettings {

    @Expose
    private int _resolution;
    @Expose
    private int _brightness;
    @Expose
    private int _contrast;
    @Expose
    private int _frequency;
    @Expose
    private int _flip;

    private static final String KEY_RESOLUTION = "resolution";
    private static final String KEY_BRIGHTNESS = "brightness";
    private static final String KEY_CONTRAST = "contrast";
    private static final String KEY_FREQUENCY = "frequency";
    private static final String KEY_FLIP = "flip";

    /**
     * Defaults are resolution 8 and every other field 0. The stream constructor relies on these
     * for any key that is absent.
     */
    public ImageSettings() {
        _resolution = 8;
        _brightness = 0;
        _contrast = 0;
        _frequency = 0;
        _flip = 0;
    }

    /**
     * Arguments are stored unchanged with no range checks, and the order of the assignments has no
     * effect.
     */
    public ImageSettings(int resolution, int brightness, int contrast, int frequency, int flip) {
        _resolution = resolution;
        _frequency = frequency;
        _brightness = brightness;
        _contrast = contrast;
        _flip = flip;
    }

    public ImageSettings(ObjectInputStream stream) throws IOException {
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

            // Each value goes through Integer.parseInt with no catch. A value like "high", or a
            // null value, aborts the whole read with NumberFormatException; names outside these
            // five are ignored.
            switch (name) {
                case KEY_RESOLUTION:
                    _resolution = Integer.parseInt(nvp.getValue());
                    break;
                case KEY_BRIGHTNESS:
                    _brightness = Integer.parseInt(nvp.getValue());
                    break;
                case KEY_CONTRAST:
                    _contrast = Integer.parseInt(nvp.getValue());
                    break;
                case KEY_FREQUENCY:
                    _frequency = Integer.parseInt(nvp.getValue());
                    break;
                case KEY_FLIP:
                    _flip = Integer.parseInt(nvp.getValue());
                    break;
            }

        }
    }

    public void encode(ObjectOutputStream stream) throws IOException {
        if (stream == null) {
            throw new NullPointerException();
        }

        new NameValuePair(KEY_RESOLUTION, Integer.toString(_resolution)).encode(stream);
        new NameValuePair(KEY_BRIGHTNESS, Integer.toString(_brightness)).encode(stream);
        new NameValuePair(KEY_CONTRAST, Integer.toString(_contrast)).encode(stream);
        new NameValuePair(KEY_FREQUENCY, Integer.toString(_frequency)).encode(stream);
        new NameValuePair(KEY_FLIP, Integer.toString(_flip)).encode(stream);
        new NameValuePair().encode(stream);
    }
    /**
     * The accessors map one-to-one onto the fields with no validation, so any value set here
     * reaches encode as given.
     */
    public int get_resolution() {
        return _resolution;
    }

    public void set_resolution(int _resolution) {
        this._resolution = _resolution;
    }

    public int get_brightness() {
        return _brightness;
    }

    public void set_brightness(int _brightness) {
        this._brightness = _brightness;
    }

    public int get_contrast() {
        return _contrast;
    }

    public void set_contrast(int _contrast) {
        this._contrast = _contrast;
    }

    public int get_frequency() {
        return _frequency;
    }

    public void set_frequency(int _frequency) {
        this._frequency = _frequency;
    }

    public int get_flip() {
        return _flip;
    }

    public void set_flip(int _flip) {
        this._flip = _flip;
    }
}
