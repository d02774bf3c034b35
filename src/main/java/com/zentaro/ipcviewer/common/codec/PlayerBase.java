package com.zentaro.ipcviewer.common.codec;

import com.zentaro.ipcviewer.common.delegates.Disposable;
import com.zentaro.ipcviewer.common.delegates.OnStreamUpdate;

/**
 * Common base of the players (ASF, GStreamer live, GStreamer timeline). The states are the values
 * reported through OnStreamUpdate.onUpdatePlayingState.
 */
public abstract class PlayerBase implements Disposable {

	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_EOS = 3;

	public abstract void play();

	public abstract void pause();

	/** Switches the sound of the stream on or off. */
	public abstract void doAudio(boolean doIt);

	public abstract void setUpdateListener(OnStreamUpdate delegate);
}
