package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.codec.PlayerGStreamer;
import com.zentaro.ipcviewer.common.codec.TimelineGStreamer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EventPlayerActivityTest {
    private HttpServer _server;
    private final AtomicInteger _requests = new AtomicInteger();
    private ActivityController<EventPlayerActivity> _controller;
    private final String _arch = System.getProperty("os.arch");

    /** A recording of 32000 bytes (2 s for the player) that starts with FLV metadata of 640x360. */
    @Before
    public void serveRecording() throws Exception {
        ByteBuffer recording = ByteBuffer.allocate(32000);
        recording.put("FLV\u0001\u0005onMetaData".getBytes("ISO-8859-1"));
        recording.put(new byte[] {0, 5}).put("width".getBytes()).put((byte) 0).putDouble(640);
        recording.put(new byte[] {0, 6}).put("height".getBytes()).put((byte) 0).putDouble(360);
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        _server.createContext("/record/event.flv", exchange -> {
            _requests.incrementAndGet();
            exchange.sendResponseHeaders(200, recording.capacity());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(recording.array());
            }
        });
        _server.start();
    }

    @After
    public void tearDown() {
        if (_controller != null) _controller.pause().stop().destroy();
        _server.stop(0);
        System.setProperty("os.arch", _arch);
    }

    private EventPlayerActivity start(boolean cloud) {
        Intent intent = new Intent()
                .putExtra(EventPlayerActivity.EXTRA_URL, "http://127.0.0.1:" + _server.getAddress().getPort() + "/record/event.flv")
                .putExtra(EventPlayerActivity.EXTRA_IS_CLOUD_URL, cloud)
                .putExtra(EventPlayerActivity.EXTRA_HEADER_TEXT, "Garden 10:30");
        _controller = Robolectric.buildActivity(EventPlayerActivity.class, intent).setup();
        return _controller.get();
    }

    /** The system creates the player's surface, which starts the pipeline. */
    private static GStreamerSurfaceView showSurface(EventPlayerActivity activity) {
        RelativeLayout container = activity.findViewById(R.id.eventPlayerContainer);
        GStreamerSurfaceView view = (GStreamerSurfaceView) container.getChildAt(0);
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 240);
        return view;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eventPlaysPausesAndRestartsAfterTheEnd() throws Exception {
        EventPlayerActivity activity = start(false);
        ImageButton button = activity.findViewById(R.id.eventButton);
        View loading = activity.findViewById(R.id.timelineLoadingBar);
        assertEquals("Garden 10:30", activity.getTitle());
        assertEquals(PlayerGStreamer.class, ReflectionHelpers.getField(activity, "_player").getClass());

        GStreamerSurfaceView first = showSurface(activity);
        waitFor(() -> loading.getVisibility() == View.INVISIBLE);
        assertEquals(R.drawable.timestopbutton, icon(button));

        button.performClick();
        assertEquals(R.drawable.timeplaybutton, icon(button));
        button.performClick();
        assertEquals(R.drawable.timestopbutton, icon(button));

        // at the end of the recording a tap builds the player again, which fetches it anew
        waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "_restart"));
        button.performClick();
        GStreamerSurfaceView second = showSurface(activity);
        assertNotSame(first, second);
        waitFor(() -> _requests.get() == 2);
    }

    @Test
    public void cloudEventPlaysInTheTimelinePlayerAtTheMediaSize() throws Exception {
        EventPlayerActivity activity = start(true);
        assertEquals(TimelineGStreamer.class, ReflectionHelpers.getField(activity, "_player").getClass());

        GStreamerSurfaceView view = showSurface(activity);
        waitFor(() -> activity.findViewById(R.id.timelineLoadingBar).getVisibility() == View.INVISIBLE);
        waitFor(() -> view.media_width == 640 && view.media_height == 360);
    }

    @Test
    public void deviceThatCannotRunGStreamerGetsTheErrorAndTheScreenCloses() {
        System.setProperty("os.arch", "mips");
        EventPlayerActivity activity = start(false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Stream_NotSupported_Device), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
