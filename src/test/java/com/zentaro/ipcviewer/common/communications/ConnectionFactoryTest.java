/*
 * Tests how the application's connection factory turns a manually addressed Camera into a
 * Connection, including the probe that decides whether the camera speaks the packed transport. The
 * produce helper hands the factory a handler on Robolectric's paused main looper, so the callback
 * runs only while the test pumps that looper. The first test follows one camera through the probe,
 * packed requests, a cached probe result and finally a camera whose probe fails. The second test
 * checks the reply classifier on its own, without any network.
 */
package com.zentaro.ipcviewer.common.communications;

import static com.zentaro.ipcviewer.common.communications.ConnectionTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.compat.HttpResponse;
import com.zentaro.ipcviewer.common.model.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Locale;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFactoryTest {
    /**
     * Callbacks posted to this handler run only when the test idles the main looper, as produce
     * and await do.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * The default locale is captured when the test object is built and restored after each test,
     * because Locale.setDefault changes JVM-wide state that would leak into later tests.
     */
    private final Locale _locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(_locale);
    }

    /**
     * Waits up to 250 rounds of 20 ms, about five seconds, sleeping so network threads can
     * progress and then idling the main looper so the posted callback can run; it returns null if
     * the factory never answers, and the callback itself asserts that no error came back.
     */
    private Connection produce(Camera camera) throws InterruptedException {
        // One-element arrays let the lambda write results, since it may only capture effectively
        // final locals.
        final Connection[] result = new Connection[1];
        final boolean[] done = new boolean[1];
        ApplicationEx.getApplication().getConnectionFactory().produce(_handler, camera, (error, connection) -> {
            assertNull(error);
            result[0] = connection;
            done[0] = true;
        });
        for (int i = 0; i < 250 && !done[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    private static Camera manualCamera(int port) {
        Camera camera = new Camera();
        camera.setMode(0);
        camera.setManualHost("127.0.0.1");
        camera.setManualPort(port);
        camera.setAuthUsername("admin");
        camera.setAuthPassword("secret");
        ApplicationEx.getApplication().getModel().getCameras().add(camera);
        return camera;
    }

    @Test
    public void manualCameraIsReachedPackedAndTheFlagIsCached() throws Exception {
        CameraStandIn standIn = CameraStandIn.start("porch", 0, "admin", "secret");
        Camera camera = manualCamera(standIn.getPort());

        // a phone set to Arabic still writes the port in plain digits
        Locale.setDefault(new Locale("ar", "EG"));
        Connection connection = produce(camera);
        // The address must match the CameraStandIn text exactly, so the port has to be written in
        // ASCII digits even under the Arabic locale set above.
        assertEquals(standIn.getAddress(), connection.getServerAddress());
        assertTrue(connection.getServerPpack());
        // With the packed flag set, buildRequest folds the CGI name and its parameters into a
        // "/~~~?ppack=" URL instead of addressing the CGI path directly.
        assertTrue(connection.buildRequest("get_params.cgi", new Hashtable<String, String>(), null, null).getUrl().contains("/~~~?ppack="));
        // replies, scripts and uploads travel packed
        assertEquals(2, ConnectionTest.<ConnectionSnapshotResponse>await(d -> connection.querySnapshot(_handler, d)).getStatus());
        assertEquals(2, ConnectionTest.<ConnectionParamsResponse>await(d -> connection.queryGetParams(_handler, d)).getStatus());
        byte[] firmware = "version=5.0.1\nfirmware image".getBytes(StandardCharsets.US_ASCII);
        assertEquals(2, await(d -> connection.queryUpgradeFirmware(_handler, firmware, d)).getStatus());
        // The camera takes its new version from the first line of the uploaded blob, so seeing
        // 5.0.1 shows the upload reached it intact through the packed transport.
        assertEquals("5.0.1", standIn.getSystemVersion());

        // within the cache time the flag is not probed again, even when the camera is gone
        standIn.stop();
        // With the camera stopped, any new probe would fail; extendCache keeps the earlier result
        // fresh, and the test reads cached[0] without pumping the looper, so it relies on the
        // factory answering a cached camera at once.
        ApplicationEx.getApplication().getConnectionFactory().extendCache(camera);
        final Connection[] cached = new Connection[1];
        ApplicationEx.getApplication().getConnectionFactory().produce(_handler, camera, (error, c) -> cached[0] = c);
        assertTrue(cached[0].getServerPpack());

        // a camera whose probe fails is addressed plainly
        Connection plain = produce(manualCamera(standIn.getPort()));
        assertNotNull(plain);
        assertFalse(plain.getServerPpack());
        assertEquals(4, await(d -> plain.queryStatus(_handler, d)).getStatus());
    }

    @Test
    public void onlyAPackedAnswerMeansThePackedTransport() {
        Hashtable<String, String> packed = new Hashtable<>();
        packed.put("Content-Type", "application/x-packed");
        Hashtable<String, String> html = new Hashtable<>();
        html.put("content-type", "text/html; charset=utf-8");
        assertEquals(2, new ConnectionPpackResponse(new HttpResponse(200, packed, new byte[4])).getStatus());
        assertEquals(5, new ConnectionPpackResponse(new HttpResponse(404, packed, new byte[4])).getStatus());
        assertEquals(5, new ConnectionPpackResponse(new HttpResponse(200, html, new byte[4])).getStatus());
    }
}
