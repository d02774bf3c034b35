package com.zentaro.ipcviewer.common.codec;

/**
 * One completed media object of the ASF stream, either a video frame or an audio block. The
 * arrays belong to the parser and are reused for the next object, so only the given length is
 * valid and only until the event handler returns.
 */
public class AsfEvent {

    private byte[] _videoFrameData;
    private int _videoFrameLength;
    private byte[] _audioFrameData;
    private int _audioFrameLength;

    public AsfEvent(byte[] videoData, int videoLength, byte[] audioData, int audioLength) {
        _videoFrameData = videoData;
        _videoFrameLength = videoLength;
        _audioFrameData = audioData;
        _audioFrameLength = audioLength;
    }

    public byte[] getVideoFrameData() {
        return _videoFrameData;
    }

    public int getVideoFrameLength() {
        return _videoFrameLength;
    }

    public byte[] getAudioFrameData() {
        return _audioFrameData;
    }

    public int getAudioFrameLength() {
        return _audioFrameLength;
    }
}
