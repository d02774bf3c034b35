package com.zentaro.ipcviewer.common.timeline;

/**
 * A snapshot on the timeline: when it was taken (timeline time, see DateHelper) and where its
 * picture is downloaded from.
 */
public class SeekBarSnapshotInfo {
    private long _dateRecorded;
    private String _url;

    public SeekBarSnapshotInfo(long dateRecorded, String url) {
        _dateRecorded = dateRecorded;
        _url = url;
    }

    public long getDateRecorded() {
        return _dateRecorded;
    }

    public String getUrl() {
        return _url;
    }
}
