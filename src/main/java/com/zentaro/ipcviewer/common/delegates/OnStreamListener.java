package com.zentaro.ipcviewer.common.delegates;

import com.zentaro.ipcviewer.common.timeline.SeekBarSnapshotInfo;

import java.util.ArrayList;

/**
 * A tap on the timeline: the stream's UTC start time (-1 when there is no stream) and the
 * snapshots at that spot (may be null).
 */
public interface OnStreamListener {
    void onClickStream(long utcMillis, ArrayList<SeekBarSnapshotInfo> snapshots);
}
