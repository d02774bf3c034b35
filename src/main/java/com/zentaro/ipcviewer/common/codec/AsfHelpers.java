/*
 * Decodes little-endian fields from a BaseBuffer for the ASF parser: 16-byte GUIDs as lowercase
 * hex text, and unsigned 16- and 32-bit integers. Each reader consumes nothing and returns an
 * empty string or zero when the buffer is null or holds too few bytes, so callers check the buffer
 * size before reading.
 */
package com.zentaro.ipcviewer.common.codec;

/**
 * Helpers for parsing ASF headers.
 */

public class AsfHelpers {

    private static final char[] CHARACTERS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Output slot for each input byte. The first four bytes are reversed, the next two pairs are
     * each swapped, and the last eight keep their order, so input bytes 01 02 03 04 start the text
     * as 04030201.
     */
    private static final int[] INDICES = new int[]{
            3, 2, 1, 0, 5, 4, 7, 6,
            8, 9, 10, 11, 12, 13, 14, 15
    };

    private AsfHelpers() {
    }

    public static String readGuid(BaseBuffer buffer) {
        if (buffer == null) {
            return "";
        }

        if (buffer.getSize() < 16) {
            return "";
        }

        String[] ascii = new String[16];

        for (int i = 0; i < ascii.length; i++) {
            int b = buffer.get();
            ascii[INDICES[i]] = new String() +
                    CHARACTERS[(b & 0xF0) >> 4] +
                    CHARACTERS[(b & 0x0F) >> 0];
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < ascii.length; i++) {
            builder.append(ascii[i]);
            // Dashes after hex pairs 3, 5, 7 and 9 give the 8-4-4-4-12 grouping.
            if (i == 3 || i == 5 || i == 7 || i == 9) {
                builder.append("-");
            }
        }

        return builder.toString();
    }

    public static long readUnsignedInt(BaseBuffer buffer) {
        if (buffer == null) {
            return 0;
        }

        if (buffer.getSize() < 4) {
            return 0;
        }

        long result = 0;

        // get() returns a signed byte that sign-extends when shifted, so each mask keeps only its
        // own eight bits. The last mask is a long, so bit 31 stays positive: bytes FF FF FF FF
        // give 4294967295, not -1.
        result |= (buffer.get() << 0) & 0x000000FF;
        result |= (buffer.get() << 8) & 0x0000FF00;
        result |= (buffer.get() << 16) & 0x00FF0000;
        result |= (buffer.get() << 24) & 0xFF000000L;

        return result;
    }

    public static int readUnsignedShort(BaseBuffer buffer) {
        if (buffer == null) {
            return 0;
        }

        if (buffer.getSize() < 2) {
            return 0;
        }

        int result = 0;

        result |= (buffer.get() << 0) & 0x00FF;
        result |= (buffer.get() << 8) & 0xFF00;

        return result;
    }

}
