/*
 * Stand-in for the camera's live stream videostream.asf (the camera is a device that is not here).
 * Writes an ASF stream in the layout the app's parser reads: header object, file properties
 * (broadcast, fixed packet size), one video and one audio stream properties object, data object,
 * then fixed-size packets with one payload each. Every frame is a video object holding the JPEG
 * (split over packets as needed) and an audio object with the frame's share of a 440 Hz tone
 * (8000 Hz, mono, 16-bit PCM, as the WAVEFORMATEX says). Frames are sent at 25 per second.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AsfVideoStream {
    private static final int PACKET_SIZE = 1024;
    private static final int FRAME_MILLIS = 40;
    private static final int VIDEO_STREAM = 1;
    private static final int AUDIO_STREAM = 2;
    private static final int SAMPLE_RATE = 8000;

    public static void serve(OutputStream out, byte[] jpeg, int frames) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        byte[] fileProperties = object("8cabdca1-a947-11cf-8ee4-00c00c205365", concat(new byte[64],
                le(1, 4), le(PACKET_SIZE, 4), le(PACKET_SIZE, 4), le(0, 4)));
        byte[] video = streamProperties("bc19efc0-5b4d-11cf-a8fd-00805f5c442b", VIDEO_STREAM, new byte[0]);
        // WAVEFORMATEX: PCM, 1 channel, 8000 Hz, 16000 bytes/s, block 2, 16 bits, no extra data
        byte[] audio = streamProperties("f8699e40-5b4d-11cf-a8fd-00805f5c442b", AUDIO_STREAM,
                concat(le(1, 2), le(1, 2), le(SAMPLE_RATE, 4), le(SAMPLE_RATE * 2, 4), le(2, 2), le(16, 2), le(0, 2)));
        header.write(object("75b22630-668e-11cf-a6d9-00aa0062ce6c", concat(le(3, 4), new byte[] {1, 2})));
        header.write(fileProperties);
        header.write(video);
        header.write(audio);
        byte[] headerBytes = header.toByteArray();
        // the header object's size covers the objects inside it
        System.arraycopy(le(headerBytes.length, 4), 0, headerBytes, 16, 4);
        out.write(headerBytes);
        out.write(object("75b22636-668e-11cf-a6d9-00aa0062ce6c", concat(new byte[16], le(0, 8), new byte[] {1, 1})));

        byte[] samples = new byte[SAMPLE_RATE * 2 * FRAME_MILLIS / 1000];
        for (int frame = 0; frame < frames; frame++) {
            int time = frame * FRAME_MILLIS;
            for (int i = 0; i < samples.length / 2; i++) {
                int sample = (int) (8000 * Math.sin(2 * Math.PI * 440 * (frame * samples.length / 2 + i) / SAMPLE_RATE));
                samples[2 * i] = (byte) sample;
                samples[2 * i + 1] = (byte) (sample >> 8);
            }
            writeObject(out, AUDIO_STREAM, frame, samples, time);
            writeObject(out, VIDEO_STREAM | 0x80, frame, jpeg, time);
            out.flush();
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    /** One media object, split over as many packets as it needs; the last one is padded. */
    private static void writeObject(OutputStream out, int stream, int number, byte[] data, int time) throws IOException {
        int room = PACKET_SIZE - 13 - 18;
        for (int offset = 0; offset < data.length; offset += room) {
            int length = Math.min(room, data.length - offset);
            int padding = room - length;
            out.write(concat(new byte[] {(byte) 0x82, 0, 0, 0x10, 0x7d}, le(padding, 2), le(time, 4), le(FRAME_MILLIS, 2)));
            out.write(concat(new byte[] {(byte) stream}, le(number, 4), le(offset, 4), new byte[] {8}, le(data.length, 4), le(time, 4)));
            out.write(data, offset, length);
            out.write(new byte[padding]);
        }
    }

    private static byte[] streamProperties(String type, int number, byte[] typeSpecific) {
        return object("b7dc0791-a9b7-11cf-8ee6-00c00c205365", concat(guid(type), guid("20fb5700-5b55-11cf-a8fd-00805f5c442b"),
                le(0, 8), le(typeSpecific.length, 4), le(0, 4), le(number, 2), le(0, 4), typeSpecific));
    }

    /** GUID, 64-bit size of the whole object, then the content. */
    private static byte[] object(String guid, byte[] content) {
        return concat(guid(guid), le(24 + content.length, 8), content);
    }

    /** A GUID in ASF byte order: the first three groups little-endian, the rest as written. */
    private static byte[] guid(String text) {
        String hex = text.replace("-", "");
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return concat(reverse(bytes, 0, 4), reverse(bytes, 4, 2), reverse(bytes, 6, 2), java.util.Arrays.copyOfRange(bytes, 8, 16));
    }

    private static byte[] reverse(byte[] bytes, int offset, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = bytes[offset + length - 1 - i];
        }
        return result;
    }

    private static byte[] le(long value, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (value >> (8 * i));
        }
        return result;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            result.write(part, 0, part.length);
        }
        return result.toByteArray();
    }
}
