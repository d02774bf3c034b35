/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendUpdate).
 */
package com.zentaro.megracloud.jni;

public interface FrontendUpdateCtrlDownloadCb {
    void onCtrlDownload(byte[] data);
}
