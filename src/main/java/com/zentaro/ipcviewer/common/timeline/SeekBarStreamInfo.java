package com.zentaro.ipcviewer.common.timeline;

/**
 * A recorded stream on the timeline, from its start to its end (timeline times, see DateHelper).
 */
public class SeekBarStreamInfo {
    private long _startDate;
    private long _endDate;

    public SeekBarStreamInfo(long startDate, long endDate) {
        _startDate = startDate;
        _endDate = endDate;
    }

    public long getStartDate() {
        return _startDate;
    }

    public long getEndDate() {
        return _endDate;
    }
}
