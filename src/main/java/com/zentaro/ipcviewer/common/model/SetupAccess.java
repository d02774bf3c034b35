package com.zentaro.ipcviewer.common.model;

/**
 * Who sets a device model's access data; the value of DeviceModel.getSetupAccess().
 */
public class SetupAccess {
    public static final int SET_BY_SYSTEM = 0;
    public static final int SET_BY_SYSTEM_WITH_ALERT = 1;
    public static final int SET_BY_USER = 2;
}
