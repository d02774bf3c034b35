/*
 * Drives GestureControl and MicrophoneControl against a CameraStandIn on a local port, then reads
 * what the camera received from its private _ptzCommands and _soundBytes fields through
 * reflection. Touch events go straight to the control's GestureDetector, timed so that Android
 * sees drags, a single tap and a double tap. waitFor pumps the main looper while requests made on
 * other threads reach the camera, and fails the test if its condition never holds.
 */
package com.zentaro.ipcviewer.common.miscellaneous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zentaro.ipcviewer.common.model.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {
    private CameraStandIn _cameraStandIn;
    private Camera _camera;

    @Before
    public void setUp() throws Exception {
        _cameraStandIn = CameraStandIn.start("hall", 0, "admin", "secret");
        _camera = new Camera();
        _camera.setMode(0);
        _camera.setManualHost("127.0.0.1");
        _camera.setManualPort(_cameraStandIn.getPort());
        _camera.setAuthUsername("admin");
        _camera.setAuthPassword("secret");
    }

    @After
    public void tearDown() {
        _cameraStandIn.stop();
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds; the final assertTrue turns a timeout
     * into a test failure instead of a silent return.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The commands the camera received, in the order they arrived. */
    private List<Integer> ptzCommands() {
        // Copies the list while holding the CameraStandIn object's monitor and returns the copy,
        // so later arrivals cannot change what the test inspects.
        synchronized (_cameraStandIn) {
            return new ArrayList<>(ReflectionHelpers.<List<Integer>>getField(_cameraStandIn, "_ptzCommands"));
        }
    }

    private static void touch(GestureDetector detector, long downTime, long time, int action, float x, float y) {
        detector.onTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    @Test
    public void gesturesMoveTheCameraATapStopsItAndADoubleTapGoesToTheDelegate() throws Exception {
        int[] doubleTaps = new int[1];
        // The counter stands in for the double-tap delegate and only records how often it is
        // called.
        GestureControl control = new GestureControl(RuntimeEnvironment.getApplication(), _camera, true, () -> doubleTaps[0]++);
        GestureDetector detector = control.getGestureDetector();
        long now = SystemClock.uptimeMillis();

        // a drag down, then one to the right
        touch(detector, now, now, MotionEvent.ACTION_DOWN, 100, 100);
        touch(detector, now, now + 50, MotionEvent.ACTION_MOVE, 100, 160);
        touch(detector, now, now + 60, MotionEvent.ACTION_UP, 100, 160);
        touch(detector, now + 100, now + 100, MotionEvent.ACTION_DOWN, 100, 100);
        touch(detector, now + 100, now + 150, MotionEvent.ACTION_MOVE, 160, 100);
        touch(detector, now + 100, now + 160, MotionEvent.ACTION_UP, 160, 100);
        // a single tap, confirmed once no second tap follows
        now = SystemClock.uptimeMillis();
        touch(detector, now, now, MotionEvent.ACTION_DOWN, 50, 50);
        touch(detector, now, now + 20, MotionEvent.ACTION_UP, 50, 50);
        // Advancing the looper clock by 500 ms passes the double-tap timeout, so the detector
        // confirms the single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> ptzCommands().size() == 3);
        List<Integer> received = ptzCommands();
        Collections.sort(received);
        assertEquals(Arrays.asList(0, 1, 4), received);

        // a double tap sends nothing to the camera
        now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart on the same point form a double tap, which must call the delegate
        // once and send no command.
        touch(detector, now, now, MotionEvent.ACTION_DOWN, 50, 50);
        touch(detector, now, now + 20, MotionEvent.ACTION_UP, 50, 50);
        touch(detector, now + 100, now + 100, MotionEvent.ACTION_DOWN, 50, 50);
        touch(detector, now + 100, now + 120, MotionEvent.ACTION_UP, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, doubleTaps[0]);
        // The pause gives any stray request time to arrive before the count is checked again.
        Thread.sleep(200);
        assertEquals(3, ptzCommands().size());
    }

    @Test
    public void microphoneSoundIsSentToTheCamera() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Every read returns a full buffer of a rising ramp, so the microphone never sees
                // silence or a short read.
                for (int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = (short) (i * 64);
                return sizeInShorts;
            }
        });
        MicrophoneControl microphone = new MicrophoneControl(_camera);

        microphone.doAudio(true);
        // switched off and on again at once, only the second recording goes on
        Thread.sleep(500);
        microphone.doAudio(false);
        microphone.doAudio(true);
        // two seconds of 8 kHz sound go out as 16000 bytes
        waitFor(() -> ReflectionHelpers.<Long>getField(_cameraStandIn, "_soundBytes") >= 16000);
        // About one more second of pumping lets any surplus sound arrive, so the exact equality
        // below catches data from the stopped first recording or more than two seconds being sent.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        microphone.doAudio(false);
        assertEquals(16000L, (long) ReflectionHelpers.<Long>getField(_cameraStandIn, "_soundBytes"));
    }
}
