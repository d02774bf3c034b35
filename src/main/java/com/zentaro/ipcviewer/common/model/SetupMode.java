package com.zentaro.ipcviewer.common.model;

/**
 * How a device model is set up; the value of DeviceModel.getMode().
 */
public class SetupMode {
    public static final int MANUALLY = 0;
    public static final int LAN_AND_WLAN = 1;
    public static final int LAN = 2;
    public static final int LAN_WITH_PASSWORD = 3;
    public static final int WLAN = 4;
    public static final int WLAN_WITH_PASSWORD = 5;
}
