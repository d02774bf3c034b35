package com.zentaro.ipcviewer.common.delegates;

/**
 * Progress and state of a player (states are PlayerBase.STATE_*).
 */
public interface OnStreamUpdate {
    void onUpdateMillis(int position, int duration);

    void onUpdatePlayingState(int state);
}
