/*
 * Parses an ASF byte stream that arrives in arbitrary chunks and reports each completed media
 * object to a CompletionDelegate. insert copies bytes into a 128 KiB ring buffer, and process runs
 * the handler for the current state in a loop until one returns false because too few bytes are
 * buffered. Each handler checks the byte count before reading, so a partial object stays untouched
 * until a later insert and process. The states walk through the header, the file properties, one
 * video and one audio stream properties object, skipped objects and the data object, then repeat
 * packet header, assignment and payload. Unexpected values throw IllegalStateException.
 */
package com.zentaro.ipcviewer.common.codec;

import com.zentaro.ipcviewer.common.delegates.CompletionDelegate;

/**
 * Incremental parser for ASF streams.
 */

public class AsfParser {

    /**
     * States in the order the stream is read; each value selects one Process method in process().
     */
    private static final int STATE_HEADER_OBJECT = 0;
    private static final int STATE_FILE_PROPERTIES_OBJECT = 1;
    private static final int STATE_FILE_PROPERTIES_DATA = 2;
    private static final int STATE_STREAM_PROPERTIES_OBJECT = 3;
    private static final int STATE_STREAM_PROPERTIES_DATA = 4;
    private static final int STATE_DIV_PROPERTIES_OBJECT = 5;
    private static final int STATE_DIV_PROPERTIES_DATA = 6;
    private static final int STATE_DATA_OBJECT = 7;
    private static final int STATE_PACKET_HEADER = 8;
    private static final int STATE_PACKET_ASSIGNMENT = 9;
    private static final int STATE_PACKET_PAYLOAD = 10;

    /**
     * Holds inserted bytes that no state has consumed yet.
     */
    private BaseBuffer _buffer;

    private AsfStream _streamVideo;
    private AsfStream _streamAudio;

    private CompletionDelegate _completion;

    private int _state;
    /**
     * Byte count a data or payload state waits for and then consumes; set by the state before it.
     */
    private int _nextExpected;
    /**
     * Padding length of the current packet, skipped after its payload is copied.
     */
    private int _nextPadding;
    /**
     * Fixed packet length taken from the file properties and used for every packet.
     */
    private int _defaultPacketSize;
    /**
     * Stream that the current packet's payload is appended to, chosen by stream number in the
     * assignment state.
     */
    private AsfStream _streamCurrent;

    public AsfParser(CompletionDelegate delegate) {
        if (delegate == null) {
            throw new NullPointerException();
        }

        _completion = delegate;

        _buffer = new BaseBuffer(128 * 1024);

        _streamVideo = new AsfStream();
        _streamAudio = new AsfStream();

        reset();
    }

    /**
     * Drops all buffered bytes and both stream ids so the next process call expects a header
     * object again.
     */
    public void reset() {
        _buffer.skip(_buffer.getSize());

        _state = STATE_HEADER_OBJECT;

        _nextExpected = 0;
        _nextPadding = 0;

        _streamVideo.reset();
        _streamAudio.reset();
        _streamCurrent = null;

        _defaultPacketSize = 0;
    }

    /**
     * Only buffers the bytes; nothing is parsed until process is called. The buffer throws
     * IllegalStateException if unparsed data would exceed 128 KiB.
     */
    public void insert(byte[] data, int pos, int length) {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        if (pos < 0 || length < 0) {
            throw new IllegalArgumentException("parameter out of range");
        }
        if (pos + length > data.length) {
            throw new IllegalArgumentException("parameter out of range");
        }

        _buffer.put(data, pos, length);
    }

    /**
     * Steps through states while handlers return true and returns once a handler needs more bytes.
     * Exceptions from handlers or the delegate propagate with the failing object's bytes already
     * consumed, because every handler reads before it validates.
     */
    public void process() throws Exception {
        boolean doStateChange = true;

        while (doStateChange) {
            switch (_state) {
                case STATE_HEADER_OBJECT:
                    doStateChange = ProcessHeaderObject();
                    break;
                case STATE_FILE_PROPERTIES_OBJECT:
                    doStateChange = ProcessFilePropertiesObject();
                    break;
                case STATE_FILE_PROPERTIES_DATA:
                    doStateChange = ProcessFilePropertiesData();
                    break;
                case STATE_STREAM_PROPERTIES_OBJECT:
                    doStateChange = ProcessStreamPropertiesObject();
                    break;
                case STATE_STREAM_PROPERTIES_DATA:
                    doStateChange = ProcessStreamPropertiesData();
                    break;
                case STATE_DIV_PROPERTIES_OBJECT:
                    doStateChange = ProcessDivPropertiesObject();
                    break;
                case STATE_DIV_PROPERTIES_DATA:
                    doStateChange = ProcessDivPropertiesData();
                    break;
                case STATE_DATA_OBJECT:
                    doStateChange = ProcessDataObject();
                    break;
                case STATE_PACKET_HEADER:
                    doStateChange = ProcessPacketHeader();
                    break;
                case STATE_PACKET_ASSIGNMENT:
                    doStateChange = ProcessPacketAssignment();
                    break;
                case STATE_PACKET_PAYLOAD:
                    doStateChange = ProcessPacketPayload();
                    break;
                default:
                    throw new IllegalStateException("invalid parser state");
            }
        }
    }

    /**
     * Reads the fixed 30-byte header prefix (16 GUID + 4 + 4 + 6 skipped). The file properties
     * object is then read directly after these 30 bytes.
     */
    private boolean ProcessHeaderObject() throws Exception {
        // read header values

        if (_buffer.getSize() < 30) {
            return false;
        }

        String objectGUID = AsfHelpers.readGuid(_buffer);
        long objectSize = AsfHelpers.readUnsignedInt(_buffer);
        long headerCount = AsfHelpers.readUnsignedInt(_buffer);

        _buffer.skip(4);
        _buffer.skip(1);
        _buffer.skip(1);

        // validate header values

        if (!objectGUID.equals("75b22630-668e-11cf-a6d9-00aa0062ce6c")) {
            throw new IllegalStateException("invalid header object guid");
        }

        // The second 32-bit value must be zero, otherwise the object is rejected.
        if (headerCount != 0) {
            throw new IllegalStateException("invalid object size");
        }

        // Sizes above Integer.MAX_VALUE are rejected so that the int cast below keeps the value.
        if (objectSize > Integer.MAX_VALUE) {
            throw new IllegalStateException("invalid object size");
        }

        // determine next state

        _nextExpected = (int) objectSize - 30;
        _state = STATE_FILE_PROPERTIES_OBJECT;

        return true;
    }

    /**
     * Reads the 104-byte file properties prefix: 16 + 4 + 4, then 16 + 48 skipped, then flags,
     * minimum size, maximum size and 4 skipped, each 4 bytes.
     */
    private boolean ProcessFilePropertiesObject() {
        // read file properties object values

        if (_buffer.getSize() < 104) {
            return false;
        }

        String objectGUID = AsfHelpers.readGuid(_buffer);
        long objectSize = AsfHelpers.readUnsignedInt(_buffer);
        long objectCount = AsfHelpers.readUnsignedInt(_buffer);

        _buffer.skip(16);
        _buffer.skip(8);
        _buffer.skip(8);
        _buffer.skip(8);
        _buffer.skip(8);
        _buffer.skip(8);
        _buffer.skip(8);
        long flags = AsfHelpers.readUnsignedInt(_buffer);
        long minimumPacketSize = AsfHelpers.readUnsignedInt(_buffer);
        long maximumPacketSize = AsfHelpers.readUnsignedInt(_buffer);
        _buffer.skip(4);

        // validate file properties values

        if (!objectGUID.equals("8cabdca1-a947-11cf-8ee4-00c00c205365")) {
            throw new IllegalStateException("invalid file properties object guid");
        }

        if (objectCount != 0) {
            throw new IllegalStateException("invalid object size");
        }

        if (objectSize > Integer.MAX_VALUE) {
            throw new IllegalStateException("invalid object size");
        }

        // Bit 0 of the flags must be set.
        if ((flags & 0x0001) == 0) {
            throw new IllegalStateException("unsupported broadcast flag state");
        }

        // Only a fixed, nonzero packet size that fits an int is accepted. The packet states derive
        // each payload length from it.
        if (minimumPacketSize == 0 || minimumPacketSize > Integer.MAX_VALUE || minimumPacketSize != maximumPacketSize) {
            throw new IllegalStateException("unsupported packet size constraints");
        }

        // save relevant values

        _defaultPacketSize = (int) minimumPacketSize;

        // determine next state

        _nextExpected = (int) objectSize - 104;
        _state = STATE_FILE_PROPERTIES_DATA;

        return true;
    }

    /**
     * Discards the remaining objectSize - 104 bytes once all of them are buffered; for example,
     * objectSize 104 gives 0 and the state moves on at once.
     */
    private boolean ProcessFilePropertiesData() {
        // skip file properties data

        if (_buffer.getSize() < _nextExpected) {
            return false;
        }

        _buffer.skip(_nextExpected);

        // determine next state

        _state = STATE_STREAM_PROPERTIES_OBJECT;

        return true;
    }

    /**
     * Reads the 78-byte stream properties prefix (16+4+4+16+16+8+4+4+2+4). The stream number comes
     * from the low five bits of the flags and is stored for the video or audio stream type.
     */
    private boolean ProcessStreamPropertiesObject() {
        // read stream properties object values

        if (_buffer.getSize() < 78) {
            return false;
        }

        String objectGUID = AsfHelpers.readGuid(_buffer);
        long objectSize = AsfHelpers.readUnsignedInt(_buffer);
        long objectCount = AsfHelpers.readUnsignedInt(_buffer);

        String streamType = AsfHelpers.readGuid(_buffer);
        String errorCorrectionType = AsfHelpers.readGuid(_buffer);
        _buffer.skip(8);
        _buffer.skip(4);
        _buffer.skip(4);
        int flags = AsfHelpers.readUnsignedShort(_buffer);
        _buffer.skip(4);

        // validate stream properties object values

        if (!objectGUID.equals("b7dc0791-a9b7-11cf-8ee6-00c00c205365")) {
            throw new IllegalStateException("invalid stream properties object guid");
        }

        if (objectCount != 0) {
            throw new IllegalStateException("invalid object size");
        }

        if (objectSize > Integer.MAX_VALUE) {
            throw new IllegalStateException("invalid object size");
        }

        if (!errorCorrectionType.equals("20fb5700-5b55-11cf-a8fd-00805f5c442b")) {
            throw new IllegalStateException("unsupported error correction type");
        }

        if ((flags & 0x8000) != 0) {
            throw new IllegalStateException("unsupported encryption content flag");
        }

        // save relevant values

        switch (streamType) {
            case "bc19efc0-5b4d-11cf-a8fd-00805f5c442b":

                // allow one video stream

                if (_streamVideo.getStreamId() > 0) {
                    throw new IllegalStateException("unsupported video stream count");
                }

                _streamVideo.setStreamId(flags & 0x001F);
                break;

            case "f8699e40-5b4d-11cf-a8fd-00805f5c442b":

                // allow one audio stream

                if (_streamAudio.getStreamId() > 0) {
                    throw new IllegalStateException("unsupported audio stream count");
                }

                _streamAudio.setStreamId(flags & 0x001F);
                break;

            default:
                throw new IllegalStateException("unsupported stream type");
        }

        // determine next state

        _nextExpected = (int) objectSize - 78;
        _state = STATE_STREAM_PROPERTIES_DATA;

        return true;
    }

    /**
     * After skipping the rest of the object, loops back for another stream properties object until
     * both the video and audio ids are above zero.
     */
    private boolean ProcessStreamPropertiesData() {
        // skip stream properties data

        if (_buffer.getSize() < _nextExpected) {
            return false;
        }

        _buffer.skip(_nextExpected);

        // determine next state

        if (_streamVideo.getStreamId() > 0 && _streamAudio.getStreamId() > 0) {
            _state = STATE_DIV_PROPERTIES_OBJECT;
        } else {
            _state = STATE_STREAM_PROPERTIES_OBJECT;
        }

        return true;
    }

    /**
     * Reads a 24-byte object prefix. An object with the GUID checked below must be 50 bytes and
     * leads to ProcessDataObject; any other object is skipped whole before the next prefix is
     * read.
     */
    private boolean ProcessDivPropertiesObject() {
        // read div properties object values

        if (_buffer.getSize() < 24) {
            return false;
        }

        String objectGUID = AsfHelpers.readGuid(_buffer);
        long objectSize = AsfHelpers.readUnsignedInt(_buffer);
        long objectCount = AsfHelpers.readUnsignedInt(_buffer);

        // validate div properties object values

        if (objectCount != 0) {
            throw new IllegalStateException("invalid object size");
        }

        if (objectSize > Integer.MAX_VALUE) {
            throw new IllegalStateException("invalid object size");
        }

        if (objectGUID.equals("75b22636-668e-11cf-a6d9-00aa0062ce6c")) {
            // The 50 bytes are this 24-byte prefix plus the 26 bytes that ProcessDataObject reads.
            if (objectSize != 50) {
                throw new IllegalStateException("unsupported data object size");
            }

            // determine next state

            _nextExpected = (int) objectSize - 24;
            _state = STATE_DATA_OBJECT;
        } else {

            // ignore object

            // determine next state

            _nextExpected = (int) objectSize - 24;
            _state = STATE_DIV_PROPERTIES_DATA;
        }

        return true;
    }

    private boolean ProcessDivPropertiesData() {
        // skip div properties data

        if (_buffer.getSize() < _nextExpected) {
            return false;
        }

        _buffer.skip(_nextExpected);
        _state = STATE_DIV_PROPERTIES_OBJECT;

        return true;
    }

    /**
     * Reads the 26 bytes that follow (16 skipped, two 32-bit values, 2 skipped). Both values must
     * be zero before packet parsing starts.
     */
    private boolean ProcessDataObject() {
        // read data object values

        if (_buffer.getSize() < 26) {
            return false;
        }

        _buffer.skip(16);
        long totalDataPacketsHigh = AsfHelpers.readUnsignedInt(_buffer);
        long totalDataPacketsLow = AsfHelpers.readUnsignedInt(_buffer);
        _buffer.skip(2);

        // validate data object values

        if (totalDataPacketsHigh != 0 || totalDataPacketsLow != 0) {
            throw new IllegalStateException("unsupported total data packets");
        }

        // determine next state

        _state = STATE_PACKET_HEADER;

        return true;
    }

    /**
     * Reads the 13-byte packet header (1+2+1+1+2+4+2). It accepts only one fixed combination of
     * flag values and keeps the padding length for the payload step.
     */
    private boolean ProcessPacketHeader() {
        // read packet header values

        if (_buffer.getSize() < 13) {
            return false;
        }

        // The checks below need a low nibble of 2 and a high nibble of 8; masking the
        // sign-extended byte still isolates those bits.
        int packetFlags = _buffer.get();
        _buffer.skip(2);
        int packetLengthFlags = _buffer.get();
        int packetPropertyFlags = _buffer.get();
        int paddingLength = AsfHelpers.readUnsignedShort(_buffer);
        _buffer.skip(4);
        _buffer.skip(2);

        // validate packet header values

        if ((packetFlags & 0x0F) != 2) {
            throw new IllegalStateException("unsupported ecc data length");
        }

        if ((packetFlags & 0xF0) != 0x80) {
            throw new IllegalStateException("unsupported ecc flags");
        }

        if (packetLengthFlags != 16) {
            throw new IllegalStateException("unsupported length type flags");
        }

        if (packetPropertyFlags != 125) {
            throw new IllegalStateException("unsupported property flags");
        }

        // determine next state

        _nextPadding = paddingLength;
        _state = STATE_PACKET_ASSIGNMENT;

        return true;
    }

    /**
     * Reads the 18-byte assignment (1+4+4+1+4+4). The low seven bits of the first byte select the
     * video or audio stream, and the 32-bit value is the full size of the media object being
     * assembled.
     */
    private boolean ProcessPacketAssignment() {
        // read packet assignment values

        if (_buffer.getSize() < 18) {
            return false;
        }

        int streamNumber = _buffer.get();
        _buffer.skip(4);
        _buffer.skip(4);
        _buffer.skip(1);
        long objectSize = AsfHelpers.readUnsignedInt(_buffer);
        _buffer.skip(4);

        // validate packet assignment values

        streamNumber &= 0x7F;

        if (streamNumber != _streamVideo.getStreamId() && streamNumber != _streamAudio.getStreamId()) {
            throw new IllegalStateException("invalid stream number");
        }

        if (objectSize > Integer.MAX_VALUE) {
            throw new IllegalStateException("invalid media object length");
        }

        // save relevant values

        if (streamNumber == _streamVideo.getStreamId()) {
            _streamCurrent = _streamVideo;
        } else {
            _streamCurrent = _streamAudio;
        }

        // Setting the size does not rewind the stream, so an object spread over several packets
        // keeps appending until it is complete.
        _streamCurrent.setObjectSize((int) objectSize);

        // determine next state

        _nextExpected = (_defaultPacketSize - 13 - 18);
        _state = STATE_PACKET_PAYLOAD;

        return true;
    }

    /**
     * The payload is the packet length minus the 13-byte header and the 18-byte assignment; for
     * example, a 3200-byte packet leaves 3169 bytes. The part before the padding goes to the
     * current stream and the padding is skipped.
     */
    private boolean ProcessPacketPayload() {
        // read packet payload

        if (_buffer.getSize() < _nextExpected) {
            return false;
        }

        _streamCurrent.transfer(_buffer, _nextExpected - _nextPadding);
        _buffer.skip(_nextPadding);

        // check if stream is complete

        if (_streamCurrent.checkComplete()) {
            // Once the stream holds at least the object size, the delegate receives the object as
            // the video or audio half of an AsfEvent. setFree then rewinds the stream, so its
            // array is written from the start by the next object.
            AsfEvent event;

            if (_streamCurrent == _streamVideo) {
                event = new AsfEvent(_streamVideo.getObjectData(), _streamVideo.getObjectSize(), null, 0);
            } else {
                event = new AsfEvent(null, 0, _streamAudio.getObjectData(), _streamAudio.getObjectSize());
            }

            _completion.onCompleted(event);
            _streamCurrent.setFree();
        }

        // determine next state

        _state = STATE_PACKET_HEADER;

        return true;
    }

}
