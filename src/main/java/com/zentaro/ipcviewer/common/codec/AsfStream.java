/*
 * Accumulates the payload bytes of one media object for one stream id in an array that grows by
 * doubling and is reused across objects. The parser sets the object size, appends chunks with
 * transfer, and rewinds with setFree once checkComplete reports enough bytes.
 */
package com.zentaro.ipcviewer.common.codec;

/**
 * Collects the media object data of one ASF stream.
 */

public class AsfStream {

    private static final int INITIAL_SIZE = 512;

    private int _streamId;

    private int _objectSize;
    private byte[] _objectData;
    private int _objectPosition;

    public AsfStream() {
        _streamId = 0;
        _objectSize = 0;
        _objectData = new byte[INITIAL_SIZE];
        _objectPosition = 0;
    }

    public void transfer(BaseBuffer buffer, int nextLength) {
        if (buffer == null) {
            throw new IllegalArgumentException();
        }

        if (nextLength < 0 || nextLength > buffer.getSize()) {
            throw new IllegalArgumentException();
        }

        // Doubles until the incoming bytes fit, copying only the filled part; for example, 512
        // bytes with 400 used and 300 incoming grow to 1024.
        while (_objectPosition + nextLength > _objectData.length) {
            byte[] temp = new byte[_objectData.length * 2];

            System.arraycopy(_objectData, 0, temp, 0, _objectPosition);
            _objectData = temp;
        }

        buffer.get(_objectData, _objectPosition, nextLength);
        _objectPosition += nextLength;
    }

    public boolean checkComplete() {
        // With an object size of 0 this is true at once.
        return _objectPosition >= _objectSize;
    }

    public void setFree() {
        _objectSize = 0;
        _objectPosition = 0;
    }

    /**
     * Unlike setFree, also clears the stream id; the array is kept.
     */
    public void reset() {
        _streamId = 0;
        _objectSize = 0;
        _objectPosition = 0;
    }

    public void setStreamId(int id) {
        _streamId = id;
    }

    public int getStreamId() {
        return _streamId;
    }

    public void setObjectSize(int size) {
        _objectSize = size;
    }

    public int getObjectSize() {
        return _objectSize;
    }

    /**
     * Returns the array itself, which can be longer than the object; only the bytes written so far
     * hold object data.
     */
    public byte[] getObjectData() {
        return _objectData;
    }

}
