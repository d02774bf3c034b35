package com.zentaro.ipcviewer.common.timeline;

import android.content.Context;
import android.widget.ImageView;
import android.util.AttributeSet;

/**
 * Image view of a snapshot thumbnail. The tag tells a download which row it was started for, and
 * the snapshot item which snapshot a tapped thumbnail shows.
 */
public class SnapshotImageView extends ImageView {
    private int _customTag;
    private SeekBarSnapshotInfo _snapshotItem;

    public SnapshotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCustomTag() {
        return _customTag;
    }

    public void setCustomTag(int tag) {
        _customTag = tag;
    }

    public SeekBarSnapshotInfo getSnapshotItem() {
        return _snapshotItem;
    }

    public void setSnapshotItem(SeekBarSnapshotInfo snapshotItem) {
        _snapshotItem = snapshotItem;
    }
}
