/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendAccount).
 */
package com.zentaro.megracloud.jni;

public interface FrontendAccountCtrlTagGetCb {
    void onCtrlTagGet(String group, String name, String value, long ctime, long atime);
}
