package com.zentaro.ipcviewer.common.codec;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the audio objects of the ASF stream: 8000 Hz, mono, 16-bit PCM (the rate the microphone
 * control records with). Starts switched off; samples added while off are dropped.
 */
public class SoundPlayer {

	private static final int SAMPLERATE = 8000;

	private AudioTrack _track;
	private boolean _status;

	public SoundPlayer() {
		// One second of sound at least, so the gaps between stream packets are bridged.
		int bufferSize = Math.max(SAMPLERATE * 2, AudioTrack.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));

		_track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		_status = false;
	}

	public void setStatus(boolean on) {
		_status = on;

		if (on) {
			_track.play();
		} else {
			// Drops what is still queued, so switching off is silent at once.
			_track.pause();
			_track.flush();
		}
	}

	/**
	 * The samples are copied into the track before this returns, because the parser reuses the
	 * array for the next object.
	 */
	public void addSamples(byte[] data, int offset, int length) {
		if (_status) {
			_track.write(data, offset, length);
		}
	}

	public void close() {
		_status = false;
		_track.release();
	}
}
