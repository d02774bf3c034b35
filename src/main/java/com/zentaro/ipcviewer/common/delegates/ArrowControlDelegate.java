package com.zentaro.ipcviewer.common.delegates;

/**
 * Receives the PTZ command codes of ArrowControlView (decoder_control.cgi commands).
 */
public interface ArrowControlDelegate {
    void doCommand(int cmd);
}
