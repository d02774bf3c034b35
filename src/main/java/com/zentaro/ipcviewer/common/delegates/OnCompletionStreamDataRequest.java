package com.zentaro.ipcviewer.common.delegates;

import com.zentaro.ipcviewer.common.timeline.SeekBarEventInfo;
import com.zentaro.ipcviewer.common.timeline.SeekBarSnapshotInfo;
import com.zentaro.ipcviewer.common.timeline.SeekBarStreamInfo;

import java.util.ArrayList;

/**
 * How a timeline day asks its host for its streams, snapshots and events, once, when it is first
 * drawn on screen. Times are timeline times (see DateHelper), from the day's start up to its end.
 * The host answers through the completion on the UI thread; an answer that comes after the draw
 * shows at the next redraw of the bar.
 */
public interface OnCompletionStreamDataRequest {
    void onStreamDataRequest(long dayStart, long dayEnd, Completion completion);

    interface Completion {
        void onCompleted(ArrayList<SeekBarStreamInfo> streams, ArrayList<SeekBarSnapshotInfo> snapshots, ArrayList<SeekBarEventInfo> events);
    }
}
