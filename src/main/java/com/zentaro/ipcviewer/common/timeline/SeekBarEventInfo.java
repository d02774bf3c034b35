package com.zentaro.ipcviewer.common.timeline;

/**
 * An event on the timeline (timeline time, see DateHelper). Types are the capture types: 0 manual,
 * 1 motion, 2 external, 3 sound; -1 marks a combined event of mixed types.
 */
public class SeekBarEventInfo {
    private long _date;
    private int _eventType;

    public SeekBarEventInfo(long date, int eventType) {
        _date = date;
        _eventType = eventType;
    }

    public long getDate() {
        return _date;
    }

    public int getEventType() {
        return _eventType;
    }

    public void setEventType(int eventType) {
        _eventType = eventType;
    }
}
