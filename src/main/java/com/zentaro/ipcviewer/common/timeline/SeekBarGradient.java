package com.zentaro.ipcviewer.common.timeline;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Background of the seek bar: dark below the top band, shading lighter down to the text line.
 */
public class SeekBarGradient {
    private Paint _paint;
    private int _top;
    private int _bottom;
    private int _width;

    public SeekBarGradient(int topViewHeight, int width, int textHeight) {
        _top = topViewHeight;
        _bottom = topViewHeight + textHeight;
        _width = width;

        _paint = new Paint();
        _paint.setShader(new LinearGradient(0, _top, 0, _bottom, Color.rgb(40, 40, 40), Color.rgb(90, 90, 90), Shader.TileMode.CLAMP));
    }

    public void drawGradient(Canvas canvas) {
        canvas.drawRect(0, _top, _width, _bottom, _paint);
    }
}
