/*
 * Robolectric end-to-end test of a live ASF stream from a local CameraStandIn. It gets a
 * Connection from the app's connection factory and lets PlayerFactory build a player into a
 * RelativeLayout. It checks that a picture appears in the ImageView and that no sound is played
 * until doAudio(true). Sound is counted through a ShadowAudioTrack listener. After dispose,
 * neither the picture nor the sound count may change.
 */
package com.zentaro.ipcviewer.common.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.communications.Connection;
import com.zentaro.ipcviewer.common.model.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayerAsfTest {
    private CameraStandIn _cameraStandIn;
    /**
     * AtomicLong keeps the count consistent if the listener runs on a thread other than the
     * test's.
     */
    private final AtomicLong _soundBytes = new AtomicLong();
    private final ShadowAudioTrack.OnAudioDataWrittenListener _sound = (track, data, format) -> _soundBytes.addAndGet(data.length);

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(_sound);
        _cameraStandIn.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Waits up to 500 × 20 ms = 10 s, idling the main looper so posted work runs, then asserts
        // the condition.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void liveStreamShowsPicturesPlaysSoundReconnectsAndStops() throws Exception {
        _cameraStandIn = CameraStandIn.start("door", 0, "admin", "secret");
        Camera camera = new Camera();
        camera.setMode(0);
        camera.setManualHost("127.0.0.1");
        camera.setManualPort(_cameraStandIn.getPort());
        camera.setAuthUsername("admin");
        camera.setAuthPassword("secret");
        Context context = RuntimeEnvironment.getApplication();
        Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the lambda hand back the produced connection.
        Connection[] connection = new Connection[1];
        ApplicationEx.getApplication().getConnectionFactory().produce(handler, camera, (error, produced) -> connection[0] = produced);
        waitFor(() -> connection[0] != null);
        ShadowAudioTrack.addAudioDataListener(_sound);

        RelativeLayout container = new RelativeLayout(context);
        PlayerBase player = PlayerFactory.createPlayer(context, handler, container, connection[0], camera, false);
        // The player has added its ImageView as the container's first child.
        ImageView view = (ImageView) container.getChildAt(0);
        player.play();
        waitFor(() -> view.getDrawable() != null);
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() > 0);
        assertEquals(0, _soundBytes.get());

        // each stream of the camera ends after 50 frames with 640 bytes of sound each
        player.doAudio(true);
        // 50 × 640 = 32000 bytes is one full stream's sound. More than that can only arrive after
        // the player has connected again.
        waitFor(() -> _soundBytes.get() > 50 * 640);

        player.dispose();
        shadowOf(Looper.getMainLooper()).idle();
        Drawable last = view.getDrawable();
        long sound = _soundBytes.get();
        // The wait gives any work still running after dispose time to change the view or the sound
        // count before the checks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(last, view.getDrawable());
        assertEquals(sound, _soundBytes.get());
    }
}
