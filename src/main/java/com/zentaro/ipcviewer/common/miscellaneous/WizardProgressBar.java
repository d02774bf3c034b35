/*
 * Draws a flat horizontal progress bar. The left share, value divided by max, is painted with the
 * foreground paint (yellow by default) and the rest with the background paint (black by default).
 * setProgressValue stores the value and requests a redraw through postInvalidate. setMax and the
 * paint setters only store their values, which take effect on the next redraw. Until a max above
 * the current value is set, the whole view is drawn in the foreground paint.
 */
package com.zentaro.ipcviewer.common.miscellaneous;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class WizardProgressBar extends View{

    private int _maxValue;
    private int _actualValue;
    private Paint _foregroundPaint;
    private Paint _backgroundPaint;

    public WizardProgressBar(Context context) {
        super(context);
        sharedInit(context);
    }

    public WizardProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedInit(context);
    }

    public WizardProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedInit(context);
    }

    /**
     * Shared by all three constructors, so views built in code and views inflated from layouts
     * both start at max 0 and value 0.
     */
    private void sharedInit(Context context) {
        _maxValue = 0;
        _actualValue = 0;

        _foregroundPaint = new Paint();
        _foregroundPaint.setColor(Color.YELLOW);
        _backgroundPaint = new Paint();
        _backgroundPaint.setColor(Color.BLACK);
    }

    /**
     *  Override for drawing of elements
     *
     * @param canvas the canvas object
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The full foreground is drawn when max is 0 or less, or when the value has reached max,
        // so an unset bar and a finished bar look the same.
        if (_maxValue>0 && _maxValue>_actualValue) {
            // The split is computed in double and truncated. For example, value 3, max 10 and
            // width 200 give x = 60.
            int rectBackgroundPosX = (int) ((double)_actualValue / _maxValue * getWidth());
            Log.i("PROGRESSBAR_CHANGED", "(rectBackgroundPosX,_actualValue,_maxValue)" + rectBackgroundPosX + "," + _actualValue + "," + _maxValue + ",");
            Rect foregroundRect = new Rect(0, 0, rectBackgroundPosX, getHeight());
            Rect backgroundRect = new Rect(rectBackgroundPosX, 0, getWidth(), getHeight());

            canvas.drawRect(foregroundRect, _foregroundPaint);
            canvas.drawRect(backgroundRect, _backgroundPaint);
        }
        else {
            Rect bigForegroundRect = new Rect(0, 0, getWidth(), getHeight());
            canvas.drawRect(bigForegroundRect, _foregroundPaint);
        }
    }


    public void setMax(int max) {
        // No redraw is requested here, so the new max appears on the next invalidation, such as
        // the next setProgressValue.
        _maxValue = max;
    }

    public void setProgressValue(int value) {
        _actualValue = value;
        // postInvalidate may be called from any thread, so progress can be set from background
        // work.
        postInvalidate();
    }

    public int getProgressValue() {
        return _actualValue;
    }


    public void setForegroundPaint(Paint foregroundPaint) {
        if (foregroundPaint == null) {
            throw new NullPointerException();
        }
        // Like the background setter, this does not redraw; the new paint is used at the next
        // onDraw.
        _foregroundPaint = foregroundPaint;
    }

    public void setBackgroundPaint(Paint backgroundPaint) {
        if (backgroundPaint == null) {
            throw new NullPointerException();
        }
        _backgroundPaint = backgroundPaint;
    }
}
