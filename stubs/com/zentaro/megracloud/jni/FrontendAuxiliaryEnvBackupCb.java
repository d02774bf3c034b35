/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendAuxiliary).
 */
package com.zentaro.megracloud.jni;

public interface FrontendAuxiliaryEnvBackupCb {
    void onEnvBackup(String recovery);
}
