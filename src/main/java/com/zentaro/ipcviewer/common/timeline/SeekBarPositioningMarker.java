package com.zentaro.ipcviewer.common.timeline;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The vertical marker line. Its position is kept in milliseconds from the start of the first day,
 * so it stays on its time when the bar is zoomed.
 */
public class SeekBarPositioningMarker {
    private Paint _paint;
    private long _positionInMillis;
    private int _width;
    private int _height;
    private float _pixelPerMillis;

    public SeekBarPositioningMarker(Paint paint) {
        _paint = paint;
    }

    public void drawLine(Canvas canvas, long actOffset) {
        float x = getPosMarkerOnScreenOffset(actOffset);

        canvas.drawLine(x, 0, x, _height, _paint);
    }

    public void addMillisToPositioningMarker(long millis) {
        _positionInMillis += millis;
    }

    public void setPositioningMarkerTo(long millis) {
        _positionInMillis = millis;
    }

    public boolean isPositionMarkerOnScreen(long actOffset) {
        long x = getPosMarkerOnScreenOffset(actOffset);

        return x >= 0 && x <= _width;
    }

    /**
     * The marker's x on screen: its pixel on the bar moved by the bar's scroll offset.
     */
    public long getPosMarkerOnScreenOffset(long actOffset) {
        return getActualPositionInPixel() + actOffset;
    }

    public void resize(int width, int height, float pixelPerMillis) {
        _width = width;
        _height = height;
        _pixelPerMillis = pixelPerMillis;
    }

    public long getActualPositionInPixel() {
        return (long) (_positionInMillis * _pixelPerMillis);
    }

    public long getActualPositionInMillis() {
        return _positionInMillis;
    }
}
