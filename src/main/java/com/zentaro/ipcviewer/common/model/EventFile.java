/*
 * Holds one camera event for display. A RecorderFile or a cloud history entry fixes its filename,
 * capture type, date and cloud flag once. It also carries view state that callers set: a snapshot
 * bitmap, a flag saying an asynchronous snapshot load has begun, and a public selection flag.
 */
package com.zentaro.ipcviewer.common.model;

import android.graphics.Bitmap;

import com.zentaro.megracloud.RecorderHistorySnapshotItem;

import java.text.DateFormat;
import java.util.Date;

public class EventFile {

    private String _fileName;
    private int _captureType;
    private Date _captureDate;
    private boolean _isCloudFile;
    private String _snapShotUrl;
    private boolean _snapShotAsyncLoadStarted;

    /**
     * Local event: copies name, date and type from the recorder file, so the snapshot URL stays
     * null and a picture can only arrive through setImageBitmap.
     */
    public EventFile(RecorderFile recorderFile) {

        if (recorderFile == null) {
            throw new NullPointerException();
        }

        _fileName = recorderFile.getFilename();
        _captureDate = recorderFile.getCaptureDate();
        _captureType = recorderFile.getCaptureType();

        _isCloudFile = false;
        _snapShotUrl = null;
        _snapShotAsyncLoadStarted = false;
        _snapshotBitmap = null;
    }

    /**
     * Cloud event: the filename is empty and the timestamp is read as milliseconds since the
     * epoch. The snapshot URL comes from the history item, or stays null when no item is given.
     */
    public EventFile(int captureType, long timestamp, RecorderHistorySnapshotItem historyItem) {
        _fileName = "";
        _captureType = captureType;
        _captureDate = new Date(timestamp);
        _isCloudFile = true;
        _snapShotUrl = null;
        _snapShotAsyncLoadStarted = false;
        _snapshotBitmap = null;

        if (historyItem != null) {
            _snapShotUrl = historyItem.getImageUrl();
        }
    }

    public String getFilename() {
        return _fileName;
    }

    public int getCaptureType() {
        return _captureType;
    }

    public Date getCaptureDate() {
        return _captureDate;
    }

    /**
     * Returns an empty string when no capture date is set, which only the RecorderFile constructor
     * can leave. Otherwise it formats a short date with a medium-length time in the default
     * locale.
     */
    public String getCaptureDateFormatted() {
        String result = "";
        if (_captureDate != null) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
            result = dateFormat.format(_captureDate);
        }
        return result;
    }

    public boolean isCloudFile() {
        return _isCloudFile;
    }

    public String getSnapshotURL() {
        return _snapShotUrl;
    }

    public boolean getSnapshotAsyncLoadStarted() {
        return _snapShotAsyncLoadStarted;
    }

    public void setSnapshotAsyncLoadStarted(boolean loading) {
        _snapShotAsyncLoadStarted = loading;
    }

    private Bitmap _snapshotBitmap;
    public void setImageBitmap(Bitmap bm) {
        _snapshotBitmap = bm;
    }

    public Bitmap getImageBitmap() {
        return _snapshotBitmap;
    }

    public boolean _isSelected;

}
