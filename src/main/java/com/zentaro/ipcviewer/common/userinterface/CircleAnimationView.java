/*
 * Draws a stroked circle in the navigation branding color and pulses it. startAnimation runs an
 * endless animator that grows the radius from zero to half the view height while fading the view
 * in and out, and stopAnimation cancels it. The animator reaches setRadius by the property name
 * "radius", and every call redraws the view.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zentaro.ipcviewer.common.R;

public class CircleAnimationView extends View {

    private float radius;
    private ObjectAnimator radiusAnimator;

    public CircleAnimationView(Context context) {
        super(context);
    }

    public CircleAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The name and float parameter must stay as they are, because the animator finds this setter
     * by the property name "radius".
     */
    public void setRadius(float radius) {
        this.radius = radius;

        // Beim Setzen vom Wert die View neu zeichnen lassen
        invalidate();
    }

    public void startAnimation(int duration) {

        // A new animator is built only when none is running, so repeated calls don't restart a
        // running pulse.
        if(radiusAnimator == null || (radiusAnimator != null && !radiusAnimator.isRunning())) {

            Keyframe radiusSpan0 = Keyframe.ofFloat(0f, 0);
            // The sizes come from the height at call time, using integer division. A height of 200
            // gives radius 0, then 50 at the halfway keyframe, then 100 at the end. Before layout
            // the height is 0, so the circle stays a point.
            Keyframe radiusSpan2 = Keyframe.ofFloat(0.5f, this.getHeight()/4);
            Keyframe radiusSpan3 = Keyframe.ofFloat(1f, this.getHeight()/2);

            Keyframe alphaSpan0 = Keyframe.ofFloat(0f, 0);
            Keyframe alphaSpan1 = Keyframe.ofFloat(0.5f,1f);
            Keyframe alphaSpan3 = Keyframe.ofFloat(1f,0f);

            PropertyValuesHolder pvhRadius = PropertyValuesHolder.ofKeyframe("radius", radiusSpan0, radiusSpan2, radiusSpan3);
            // One holder for the whole fade: in during the first half, out during the second.
            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofKeyframe("alpha", alphaSpan0, alphaSpan1, alphaSpan3);
            radiusAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pvhRadius, pvhAlpha);
            // The decelerating interpolator reshapes the time fraction, so the halfway keyframe
            // (largest alpha) is reached well before half the duration.
            radiusAnimator.setInterpolator(new DecelerateInterpolator(2f));
            radiusAnimator.setDuration(duration);
            // Repeats until stopAnimation. cancel leaves radius and alpha at whatever values they
            // had reached.
            radiusAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            radiusAnimator.start();
        }
    }

    public void stopAnimation() {
        if(radiusAnimator != null) {
            radiusAnimator.cancel();
            radiusAnimator = null;
        }
    }

    public boolean getAnimationRunning() {
        return (radiusAnimator != null && radiusAnimator.isRunning());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Bitmap bmp;

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.branding_color_navigation));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);

        try {
            // The circle's center is half the canvas size, with each side clamped to at least 1
            // pixel. For example, a 300x200 canvas gives center (150, 100).
            bmp = Bitmap.createBitmap(  width < 1 ? 1 : width,
                    height < 1 ? 1 : height,
                    Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError error) {
            bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        }

        canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2, radius, paint);
    }
}
