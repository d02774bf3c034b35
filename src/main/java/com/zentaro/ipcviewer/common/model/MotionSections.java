/*
 * Stores a 6-by-8 grid of on/off motion-detection cells and converts it between three forms: a
 * boolean table, one int per row used as a bit mask, and a stream of NameValuePair records ended
 * by an empty pair. encode writes one keyed pair per cell using getKeyString, and the stream
 * constructor reads the same keys back through addMotion, so the key format must match on both
 * sides. Callers receive copies of the grid, and setMotionsSections copies values in.
 */
package com.zentaro.ipcviewer.common.model;

import com.google.gson.annotations.Expose;
import com.zentaro.ipcviewer.common.compat.NameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MotionSections {

    @Expose
    private static final String KEY_HEADER = "motionSection";
    @Expose private static final String SEPERATOR = "_";
    @Expose
    public static final int MOTIONSECTION_ROWS = 6;
    @Expose
    public static final int MOTIONSECTION_COLUMNS = 8;

    @Expose
    private boolean _motionSections[][];

    public MotionSections() {
        _motionSections = new boolean[MOTIONSECTION_ROWS][MOTIONSECTION_COLUMNS];
    }

    /**
     * Each int is a row mask in which bit j sets column j: a row value of 5 (binary 101) marks
     * columns 0 and 2. Bits above bit 7 are ignored, and the array must hold exactly six rows or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public MotionSections(int[] motionSections) {
        if (motionSections == null) {
            throw new NullPointerException();
        }
        if (motionSections.length != MOTIONSECTION_ROWS) {
            throw new ArrayIndexOutOfBoundsException();
        }

        _motionSections = new boolean[MOTIONSECTION_ROWS][MOTIONSECTION_COLUMNS];
        for (int i = 0; i < MOTIONSECTION_ROWS; i++) {
            for (int j = 0; j < MOTIONSECTION_COLUMNS; j++) {
                _motionSections[i][j] = (motionSections[i] & (1 << j)) != 0;
            }
        }
    }

    /**
     * Starts from an all-false grid, so cells missing from the stream stay off. Pairs whose names
     * lack the prefix are ignored, and the loop stops at the empty terminator pair.
     */
    public MotionSections(ObjectInputStream in) throws IOException {
        this();

        if (in == null) {
            throw new NullPointerException();
        }

        _motionSections = new boolean[MOTIONSECTION_ROWS][MOTIONSECTION_COLUMNS];

        for (; ; ) {
            NameValuePair pair = new NameValuePair(in);
            if (!pair.hasData()) {
                break;
            }
            if (pair.getName().startsWith(KEY_HEADER)) {
                addMotion(pair.getName(), pair.getValue());
            }
        }
    }

    /**
     * Writes all 48 cells row by row, then the empty pair that ends this object in the stream.
     */
    public void encode(ObjectOutputStream out) throws IOException {
        if (out == null) {
            throw new NullPointerException();
        }

        for (int i = 0; i < MOTIONSECTION_ROWS; i++) {
            for (int j = 0; j < MOTIONSECTION_COLUMNS; j++) {
                new NameValuePair(getKeyString(i, j), Boolean.toString(_motionSections[i][j])).encode(out);
            }
        }
        new NameValuePair().encode(out);
    }

    /**
     * Parses keys like "motionSection_2_5" into row 2 and column 5. Keys with fewer than three
     * pieces, or with coordinates outside the grid, change nothing, while a non-numeric piece
     * throws NumberFormatException.
     */
    private void addMotion(String head, String value) {
        if (head == null || value == null) {
            return;
        }
        String[] outputs = head.split(SEPERATOR);
        if (outputs == null) {
            return;
        }
        if (outputs.length > 2) {
            int row = Integer.parseInt(outputs[1]);
            int column = Integer.parseInt(outputs[2]);

            if (row >= 0 && row < MOTIONSECTION_ROWS && column >= 0 && column < MOTIONSECTION_COLUMNS) {
                _motionSections[row][column] = Boolean.parseBoolean(value);
            }
        }
    }

    private String getKeyString(int row, int column) {
        String output = KEY_HEADER + SEPERATOR + row + SEPERATOR + column;
        return output;
    }

    /**
     * Inverse of the int-array constructor: a row with columns 0 and 2 set gives 1 | 4 = 5.
     */
    public int[] toIntArray() {
        int[] motionSectionArray= new int[MOTIONSECTION_ROWS];
        for (int i = 0; i < MOTIONSECTION_ROWS; i++) {
            motionSectionArray[i] = 0;
            for (int j = 0; j < MOTIONSECTION_COLUMNS; j++) {
                motionSectionArray[i] |= (_motionSections[i][j] ? 1 : 0) << j;
            }
        }
        return motionSectionArray;
    }

    /**
     * Returns a new table, so changes made by the caller do not alter the stored grid.
     */
    public boolean[][] getCopyOfTable() {
        boolean returnValue[][] = new boolean[MOTIONSECTION_ROWS][MOTIONSECTION_COLUMNS];
        for (int i = 0; i < MOTIONSECTION_ROWS; i++) {
            for (int j = 0; j < MOTIONSECTION_COLUMNS; j++) {
                returnValue[i][j] = _motionSections[i][j];
            }
        }
        return returnValue;
    }

    /**
     * The whole shape is checked before any cell is written, so a wrongly sized table throws and
     * leaves the grid unchanged. Only the values are copied; the caller's array is not kept.
     */
    public void setMotionsSections(boolean motionSections[][]) {
        if (motionSections == null) {
            throw new NullPointerException();
        }
        if (motionSections.length != MOTIONSECTION_ROWS) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            for (int i = 0; i < MOTIONSECTION_ROWS; i++) {
                if (motionSections[i].length != MOTIONSECTION_COLUMNS) {
                    throw new ArrayIndexOutOfBoundsException();
                }
            }
        }
        for (int i = 0; i < MOTIONSECTION_ROWS; i++) {
            for (int j = 0; j < MOTIONSECTION_COLUMNS; j++) {
                _motionSections[i][j] = motionSections[i][j];
            }
        }
    }
}
