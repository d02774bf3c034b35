/*
 * Releases an object's resources on dispose; PlayerBase implements it.
 */
package com.zentaro.ipcviewer.common.delegates;

public interface Disposable {
    void dispose();
}
