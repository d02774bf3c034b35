package com.zentaro.ipcviewer.common.userinterface;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Surface the GStreamer players render into. The players set the size of the media when it is
 * known, and the view then keeps that aspect ratio inside the space it is given.
 */
public class GStreamerSurfaceView extends SurfaceView {

    public int media_width = 320;
    public int media_height = 240;

    public GStreamerSurfaceView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The side that is too long for the ratio is shortened: 320x240 media in 1000x1000 gives
        // 1000x750.
        if (width * media_height > height * media_width) {
            width = height * media_width / media_height;
        } else {
            height = width * media_height / media_width;
        }

        setMeasuredDimension(width, height);
    }
}
