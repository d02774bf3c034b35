/*
 * Bundles a recorder's storage state (a mounted flag and the total and available disk space) with
 * its list of recorded files. The list passed in is stored and returned as the same reference, so
 * changes made through getFileList are seen by every holder of it.
 */
package com.zentaro.ipcviewer.common.model;

import java.util.ArrayList;

public class RecorderList {

    private int _diskSpaceTotal;
    private int _diskSpaceAvailable;
    private boolean _mounted;
    private ArrayList<RecorderFile> _fileList;

    public RecorderList(boolean mounted, int diskSpaceTotal, int diskSpaceAvailable, ArrayList<RecorderFile> fileList) {
        if (fileList == null) {
            throw new NullPointerException();
        }
        _mounted = mounted;
        _diskSpaceTotal = diskSpaceTotal;
        _diskSpaceAvailable = diskSpaceAvailable;
        _fileList = fileList;
    }

    public ArrayList<RecorderFile> getFileList() {
        return _fileList;
    }

    public int getDiskSpaceTotal() {
        return _diskSpaceTotal;
    }

    public int getDiskSpaceAvailable() {
        return _diskSpaceAvailable;
    }

    public boolean getMounted() {
        return _mounted;
    }
}
