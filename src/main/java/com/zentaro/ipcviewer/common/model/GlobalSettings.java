/*
 * Holds two app-wide boolean options and a list of camera names, and converts them to and from the
 * shared name/value stream format. The list is written as one repeated key per entry and read back
 * by appending. The instance fields carry Gson @Expose for Gson serialization.
 */
package com.zentaro.ipcviewer.common.model;

import com.google.gson.annotations.Expose;
import com.zentaro.ipcviewer.common.compat.NameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class GlobalSettings {
    @Expose
    private boolean _snapshotsWithMobileConnection;
    @Expose
    private boolean _displayAlwaysOnLiveView;
    @Expose
    private ArrayList<String> _widgetCameraList;

    private static final String KEY_SNAPSHOTS_MOBILECONNECTION = "snapshotsWithMobileData";
    private static final String KEY_DISPLAY_ALWAYS_ON_LIVEVIEW = "displayAlwaysOnLiveScreen";
    private static final String KEY_WIDGET_CAMERA_LIST = "widgetCameraList";

    /**
     * Defaults are both options set as shown and an empty list. The stream constructor appends to
     * this list.
     */
    public GlobalSettings() {
        _snapshotsWithMobileConnection = false;
        _displayAlwaysOnLiveView = true;
        _widgetCameraList = new ArrayList<>();
    }

    /**
     * Keeps the given list itself, not a copy, so later edits by the caller are seen here and in
     * encode.
     */
    public GlobalSettings(boolean snapshotsWithMobileConnection, boolean displayAlwaysOnLiveView, ArrayList<String> widgetCameraList) {
        if (widgetCameraList == null) {
            throw new NullPointerException();
        }

        _snapshotsWithMobileConnection = snapshotsWithMobileConnection;
        _displayAlwaysOnLiveView = displayAlwaysOnLiveView;
        _widgetCameraList = widgetCameraList;
    }

    /**
     * Each widget-list pair appends to the list that this() starts empty, so names come back in
     * the order encode wrote them, duplicates included. A boolean value other than "true" in any
     * case becomes false.
     */
    public GlobalSettings(ObjectInputStream stream) throws IOException {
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
                case KEY_SNAPSHOTS_MOBILECONNECTION:
                    _snapshotsWithMobileConnection = Boolean.parseBoolean(nvp.getValue());
                    break;
                case KEY_DISPLAY_ALWAYS_ON_LIVEVIEW:
                    _displayAlwaysOnLiveView = Boolean.parseBoolean(nvp.getValue());
                    break;
                case KEY_WIDGET_CAMERA_LIST:
                    _widgetCameraList.add(nvp.getValue());
                    break;
            }
        }
    }

    public void encode(ObjectOutputStream stream) throws IOException {
        if (stream == null) {
            throw new NullPointerException();
        }

        new NameValuePair(KEY_SNAPSHOTS_MOBILECONNECTION, Boolean.toString(_snapshotsWithMobileConnection)).encode(stream);
        new NameValuePair(KEY_DISPLAY_ALWAYS_ON_LIVEVIEW, Boolean.toString(_displayAlwaysOnLiveView)).encode(stream);
        // Writes one pair per name. For example, a list [a, b] gives two widgetCameraList pairs
        // before the closing pair.
        for (String cameraName : _widgetCameraList) {
            new NameValuePair(KEY_WIDGET_CAMERA_LIST, cameraName).encode(stream);
        }
        new NameValuePair().encode(stream);
    }

    public void setSnapshotWithMobileConnection(boolean value) {
        _snapshotsWithMobileConnection = value;
    }

    public void setDisplayAlwaysOnLiveView(boolean value) {
        _displayAlwaysOnLiveView = value;
    }

    /**
     * Unlike the constructor, this does not reject null. encode iterates the list, so it must be
     * non-null before encoding.
     */
    public void setWidgetCameraList(ArrayList<String> cameraList) {
        _widgetCameraList = cameraList;
    }

    public boolean getSnapshotWithMobileConnection() {
        return _snapshotsWithMobileConnection;
    }

    public boolean getDisplayAlwaysOnLiveView() {
        return _displayAlwaysOnLiveView;
    }

    /**
     * Returns the live list; edits through it change what encode writes.
     */
    public ArrayList<String> getWidgetCameraList() {
        return _widgetCameraList;
    }
}
