/*
 * Drives ArrowControlView by sending touch events to its child views by id. Every integer the pad
 * passes to its control listener is recorded in order, and the whole sequence is compared once at
 * the end. Presets go through the list dialog that each preset button opens.
 */
package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zentaro.ipcviewer.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArrowControlViewTest {

    /**
     * Dispatches straight to the child found by id, at (10, 10) in that child's own coordinates.
     */
    private static void touch(ArrowControlView pad, int id, int action) {
        pad.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private static void press(ArrowControlView pad, int id) {
        touch(pad, id, MotionEvent.ACTION_DOWN);
        touch(pad, id, MotionEvent.ACTION_UP);
    }

    @Test
    public void padSendsMoveStopPatrolAndPresetCommands() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrowControlView pad = new ArrowControlView(activity);
        activity.setContentView(pad);
        List<Integer> commands = new ArrayList<>();
        pad.setControlListener(commands::add);

        // an arrow moves while it is held, and shows as pressed meanwhile
        touch(pad, R.id.arrowUp, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.arrow_up_pressed, shadowOf(((ImageView) pad.findViewById(R.id.arrowUp)).getDrawable()).getCreatedFromResId());
        touch(pad, R.id.arrowUp, MotionEvent.ACTION_UP);
        press(pad, R.id.arrowRight);
        press(pad, R.id.arrowDown);
        press(pad, R.id.arrowLeft);
        // a hold that the system takes away stops the camera too
        touch(pad, R.id.arrowLeft, MotionEvent.ACTION_DOWN);
        touch(pad, R.id.arrowLeft, MotionEvent.ACTION_CANCEL);
        assertEquals(R.drawable.arrow_left, shadowOf(((ImageView) pad.findViewById(R.id.arrowLeft)).getDrawable()).getCreatedFromResId());
        press(pad, R.id.patrolHorizontal);
        press(pad, R.id.patrolVertical);
        press(pad, R.id.stopButton);

        // presets: save position 3, load position 1
        press(pad, R.id.savepos);
        // Clicking a dialog item, not the preset button, is what emits the command; item indexes
        // start at zero.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        press(pad, R.id.loadpos);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // In order: up gives 0 on press and 1 on release. Right, down and left each give their own
        // code, then 1. The cancelled left hold gives 4 and then 1, just as a release does. Each
        // patrol button gives one value, and the stop button gives 1. Each preset gives one value,
        // and only once its dialog item is chosen.
        assertEquals(Arrays.asList(0, 1, 6, 1, 2, 1, 4, 1, 4, 1, 28, 26, 1, 34, 31), commands);
    }
}
