/*
 * Fixed-capacity FIFO of bytes in a circular array. Writes advance _posWrite, reads and skips
 * advance _posRead, both wrapping modulo the capacity, and _size counts the unread bytes between
 * them. Writes beyond capacity and reads beyond _size throw instead of overwriting data or
 * returning part of it.
 */
package com.zentaro.ipcviewer.common.codec;

/**
 * Ring buffer of bytes with a fixed capacity.
 */

public class BaseBuffer {

    private static final int DEFAULT_SIZE = 64 * 1024;

    private byte[] _buffer;
    /**
     * Unread byte count, from 0 to capacity. It is needed because equal read and write positions
     * can mean either empty or full.
     */
    private int _size;

    private int _posWrite;
    private int _posRead;

    public BaseBuffer() {
        _buffer = new byte[DEFAULT_SIZE];
        _size = 0;
        _posWrite = 0;
        _posRead = 0;
    }

    public BaseBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity out of range");
        }

        _buffer = new byte[capacity];
        _size = 0;
        _posWrite = 0;
        _posRead = 0;
    }

    public void put(byte data) {
        if (_size == _buffer.length) {
            throw new IllegalStateException("buffer full");
        }

        _buffer[_posWrite] = data;
        _size++;

        _posWrite = (_posWrite + 1) % _buffer.length;
    }

    public void put(byte[] data, int pos, int length) {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        if (pos < 0 || length < 0) {
            throw new IllegalArgumentException("parameter out of range");
        }

        int end = pos + length;

        if (end > data.length) {
            throw new IllegalArgumentException("parameter out of range");
        }

        // The whole chunk is rejected before any byte is written, so a failed put leaves the
        // buffer unchanged.
        if (_size + length > _buffer.length) {
            throw new IllegalStateException("fuffer full");
        }

        for (int i = pos; i < end; i++) {
            _buffer[_posWrite] = data[i];
            _size++;

            _posWrite = (_posWrite + 1) % _buffer.length;
        }
    }

    public byte get() {
        if (_size == 0) {
            throw new IllegalStateException("buffer empty");
        }

        byte data = _buffer[_posRead];

        _size--;

        _posRead = (_posRead + 1) % _buffer.length;

        return data;
    }

    public void get(byte[] data, int pos, int length) {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        if (pos < 0 || length < 0) {
            throw new IllegalArgumentException("parameter out of range");
        }

        int end = pos + length;

        if (end > data.length) {
            throw new IllegalArgumentException("parameter out of range");
        }

        // Checked before copying, so a short buffer throws with nothing consumed.
        if (length > _size) {
            throw new IllegalStateException("buffer empty");
        }

        for (int i = pos; i < end; i++) {
            data[i] = _buffer[_posRead];

            _size--;

            _posRead = (_posRead + 1) % _buffer.length;
        }
    }

    /**
     * Advances the read position without copying; for example, capacity 8, read position 6 and a
     * skip of 4 give read position 2.
     */
    public void skip(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("count out of range");
        }

        // Skipping more than is buffered throws IllegalArgumentException, while get throws
        // IllegalStateException for the same shortage.
        if (length > _size) {
            throw new IllegalArgumentException("count out of range");
        }

        _size -= length;
        _posRead = (_posRead + length) % _buffer.length;
    }

    public int getCapacity() {
        return _buffer.length;
    }

    public int getSize() {
        return _size;
    }
}
