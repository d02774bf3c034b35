/*
 * Receives the Bitmap that a snapshot download produced.
 */
package com.zentaro.ipcviewer.common.delegates;

import android.graphics.Bitmap;

public interface SnapshotDownloaderDelegate {
    void didDownloadComplete(Bitmap bitmap);
}
