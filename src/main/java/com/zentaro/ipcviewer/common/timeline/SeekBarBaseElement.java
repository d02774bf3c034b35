package com.zentaro.ipcviewer.common.timeline;

/**
 * A drawn part of the seek bar: _drawWidth x _drawHeight pixels whose left edge lies _offset
 * pixels from the start of the bar.
 */
public class SeekBarBaseElement {
    protected int _offset;
    protected int _drawWidth;
    protected int _drawHeight;

    public int getOffset() {
        return _offset;
    }

    public int getDrawWidth() {
        return _drawWidth;
    }

    public void setNewOffset(int offset) {
        _offset = offset;
    }
}
