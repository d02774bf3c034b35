/*
 * Tests AsfParser on byte streams built by AsfVideoStream.serve. parse feeds a stream in
 * fixed-size chunks, calling insert and then process for each chunk, and records each media object
 * the parser reports. One test checks that frames larger than a packet come out whole and in
 * stream order. The other corrupts single bytes and expects the parser to throw
 * IllegalStateException with a specific message.
 */
package com.zentaro.ipcviewer.common.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import standin.AsfVideoStream;

public class AsfParserTest {
    // the camera's stream: header objects (308 bytes), data object (50), then 1024-byte packets
    private static final int FIRST_PACKET = 358;

    private static byte[] stream(byte[] picture, int frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AsfVideoStream.serve(out, picture, frames);
        return out.toByteArray();
    }

    /** Feeds the stream in chunks of the given size, as the receiver does; returns "video:n"/"audio:n" per object. */
    private static List<byte[]> parse(byte[] stream, int chunk, List<String> kinds) throws Exception {
        // Each object is copied to its reported length, so arrays longer than the frame are
        // trimmed before comparison.
        List<byte[]> objects = new ArrayList<>();
        AsfParser parser = new AsfParser(data -> {
            AsfEvent event = (AsfEvent) data;
            boolean video = event.getVideoFrameData() != null;
            kinds.add(video ? "video" : "audio");
            objects.add(Arrays.copyOf(video ? event.getVideoFrameData() : event.getAudioFrameData(),
                    video ? event.getVideoFrameLength() : event.getAudioFrameLength()));
        });
        // The last chunk is shorter. With 777 bytes per chunk, packets and chunks rarely line up,
        // so objects are split across several insert calls.
        for (int i = 0; i < stream.length; i += chunk) {
            parser.insert(stream, i, Math.min(chunk, stream.length - i));
            parser.process();
        }
        return objects;
    }

    @Test
    public void objectsAreJoinedFromFragmentsAcrossPacketsAndChunks() throws Exception {
        byte[] picture = new byte[2500];
        new Random(7).nextBytes(picture);
        List<String> kinds = new ArrayList<>();

        // The 2500-byte picture is larger than one 1024-byte packet, so each video object is
        // joined from fragments in more than one packet.
        List<byte[]> objects = parse(stream(picture, 2), 777, kinds);

        // Each frame of the served stream gives an audio object followed by a video object.
        assertEquals(Arrays.asList("audio", "video", "audio", "video"), kinds);
        assertEquals(640, objects.get(0).length);
        assertArrayEquals(picture, objects.get(1));
        assertArrayEquals(picture, objects.get(3));
    }

    @Test
    public void badInputStopsTheParser() throws Exception {
        byte[] good = stream(new byte[100], 1);

        byte[] badHeader = good.clone();
        // The first byte of the stream is part of the header object's guid.
        badHeader[0] = 0;
        expectError(badHeader, "invalid header object guid");

        byte[] badFlags = good.clone();
        badFlags[FIRST_PACKET + 4] = 0x5d;
        expectError(badFlags, "unsupported property flags");

        // a media object size with the top bit set is beyond what an int holds
        byte[] hugeObject = good.clone();
        hugeObject[FIRST_PACKET + 13 + 10 + 3] = (byte) 0x80;
        expectError(hugeObject, "invalid media object length");
    }

    private static void expectError(byte[] stream, String message) throws Exception {
        try {
            // The whole stream goes in as one chunk. fail throws AssertionError, which the catch
            // below does not take, so a missing error fails the test.
            parse(stream, stream.length, new ArrayList<>());
            fail("no error for " + message);
        } catch (IllegalStateException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
