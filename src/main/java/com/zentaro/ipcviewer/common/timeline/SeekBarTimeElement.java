/*
 * Draws one labelled tick of a seek-bar timeline: a grey time string with a dark vertical line
 * below it, at an x position supplied by the caller. setParameters and resize store the element's
 * size and derive its horizontal offset from its index, and calculateDrawSizes splits the height
 * into a text band and a line band. The line paint is static and shared by all instances; only the
 * time paint belongs to each element. drawTimeElement draws nothing until setParameters has
 * created both paints.
 */
package com.zentaro.ipcviewer.common.timeline;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class SeekBarTimeElement extends SeekBarBaseElement {
    private static Paint _linePaint;
    private Paint  _timePaint;
    private int _id;
    private int _textHeight;
    private int _timeLeftPadding;
    private int _lineHeight;
    private int _lineOffset;
    private String _timeString;

    /**
     * Leaves the element without paints, so drawTimeElement draws nothing until setParameters is
     * called.
     */
    public SeekBarTimeElement() {
        _offset = 0;
        _id = 0;
        _timePaint = null;
        _linePaint = null;
        _textHeight = _timeLeftPadding = _lineHeight = _lineOffset = 0;
        _timeString = "";
    }

    public SeekBarTimeElement(int id, int drawWidth, int drawHeight, String string) {
        setParameters(id, drawWidth, drawHeight, string);
    }

    public void setParameters(int id, int drawWidth, int drawHeight, String string) {
        if (string == null) {
            throw new NullPointerException();
        }

        // Elements sit side by side, each one drawWidth wide; for example, id 3 with width 200
        // gives offset 600.
        _offset = id * drawWidth;
        _drawWidth = drawWidth;
        _drawHeight = drawHeight;
        _timeString = string;
        _id = id;
        _timePaint = new Paint();
        _timePaint.setColor(Color.rgb(171, 171, 171));
        // _textHeight is still unset at this point; calculateDrawSizes below sets the real size.
        _timePaint.setTextSize(_textHeight);
        _timePaint.setStyle(Paint.Style.FILL);
        _timePaint.setAntiAlias(true);
        _timePaint.setTextAlign(Paint.Align.LEFT);
        _timePaint.setLinearText(true);

        // The static line paint is created only once and then reused by every later element.
        if (_linePaint == null) {
            _linePaint = new Paint();
            _linePaint.setColor(Color.rgb(19, 19, 19));
            _linePaint.setStrokeWidth(3);
        }

        calculateDrawSizes();
    }

    /**
     * Keeps the id and the text but recomputes the offset and sizes, so that the paints match the
     * new height.
     */
    public void resize(int drawWidth, int drawHeight) {
        _offset = _id * drawWidth;
        _drawWidth = drawWidth;
        _drawHeight = drawHeight;
        calculateDrawSizes();
    }

    /**
     * The text takes the top quarter and the line fills the rest; for example, height 100 gives
     * text 25, padding 5 and a line from y=25 to y=100.
     */
    private void calculateDrawSizes() {
        _textHeight = (int) (_drawHeight * 0.25);
        _timePaint.setTextSize(_textHeight);
        _timeLeftPadding = (int) (_drawHeight * 0.05);
        _lineHeight = _drawHeight - _textHeight;
        _lineOffset = _textHeight;
    }

    public void drawTimeElement(float verticalLineXOffset, Canvas canvasToDrawOn) {
        if (canvasToDrawOn == null) {
            return;
        }

        boolean doSomeDrawing = (_timePaint != null && _linePaint != null);

        if (doSomeDrawing) {
            // The y value is the text baseline, so the text sits on the bottom edge of the top
            // band.
            canvasToDrawOn.drawText(_timeString, verticalLineXOffset + _timeLeftPadding, _textHeight, _timePaint);
            canvasToDrawOn.drawLine(verticalLineXOffset, _lineOffset, verticalLineXOffset, _lineOffset + _lineHeight, _linePaint);
        }
    }

}
