package com.zentaro.ipcviewer.common.timeline;

import java.util.ArrayList;

/**
 * Creates the combined Events by:
 *      Class with one Element: Single event
 *      Class with more then one Elements: combined Event
 */


public class SeekBarCombinedEvent {

    private ArrayList<SeekBarEventInfo> _eventList;

    public SeekBarCombinedEvent(SeekBarEventInfo eventInfo) {

        if(eventInfo == null)
            throw new NullPointerException();

        _eventList = new ArrayList<>();

        _eventList.add(eventInfo);
    }

    public void addEvent(SeekBarEventInfo eventInfo) {

        if(eventInfo == null)
            throw new NullPointerException();

        // Once types differ, the first event's type becomes -1 and stays so for later additions
        // unless one also has type -1.
        if(_eventList.get(0).getEventType() != eventInfo.getEventType())
            _eventList.get(0).setEventType(-1);

        _eventList.add(eventInfo);
    }


    public ArrayList<SeekBarEventInfo> getEventList() {
        return (_eventList);
    }



}
