/*
 * Callback with a single argumentless method invoked on a double tap.
 */
package com.zentaro.ipcviewer.common.delegates;

public interface GestureTapDelegate {
    void doubleTap();
}
