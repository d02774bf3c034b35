package com.zentaro.ipcviewer.common.delegates;

/**
 * Results of UpdateManager: a version of -1 means no update (or an error), a null error means
 * success.
 */
public interface UpdateManagerDelegate {
    void onUpdateAvailable(String error, long version);

    void onUpdateComplete(String error);
}
