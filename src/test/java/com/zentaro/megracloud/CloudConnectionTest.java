/*
 * Enrolls one camera through the discovery accessor (search, login, then dynamic DNS and cloud
 * settings), then builds Camera models and asks the application's ConnectionFactory for a
 * connection to each, reading the camera's status through it. The status helper chains two
 * asynchronous calls, each waited for by Replies.run on the main looper. The camera name, domain
 * and endpoint carry a System.nanoTime suffix, so the search finds this test's camera by name. The
 * failure cases come last because the final one needs the camera stopped.
 */
package com.zentaro.megracloud;

import static com.zentaro.megracloud.Replies.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.communications.Connection;
import com.zentaro.ipcviewer.common.communications.ConnectionFactory;
import com.zentaro.ipcviewer.common.communications.ConnectionStatusResponse;
import com.zentaro.ipcviewer.common.model.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import standin.CameraStandIn;

/**
 * Cameras reached through dynamic DNS (mode 1) and the cloud redirector (mode 2), enrolled as the
 * setup wizard does through discovery.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConnectionTest {
    /**
     * Completions are posted to this main-looper handler and run only while Replies.run idles the
     * looper.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private CameraStandIn _camera;

    /**
     * Runs after the test even when an assertion fails, so the started camera is stopped.
     */
    @After
    public void stopCamera() {
        _camera.stop();
    }

    /**
     * Callers pass null for whichever of domain or endpoint the mode does not use; the credentials
     * match those the camera is started with.
     */
    private Camera camera(int mode, String domain, String endpoint) {
        Camera camera = new Camera();
        camera.setMode(mode);
        camera.setDynamicDomain(domain);
        camera.setMegraCloudEndpoint(endpoint);
        camera.setAuthUsername("admin");
        camera.setAuthPassword("porch-pw");
        return camera;
    }

    /** The camera's status read through a produced connection, or the factory's error. */
    private Object status(Camera camera) throws Exception {
        ConnectionFactory factory = ApplicationEx.getApplication().getConnectionFactory();
        // produce completes with (error, connection), so index 0 holds the error and index 1 the
        // connection.
        Object[] produced = run(r -> factory.produce(_handler, camera, (e, connection) -> r.set(e, connection)));
        // A factory error goes back unchanged, so the test can compare the raw message or
        // translate it.
        if (produced[0] != null) return produced[0];
        // queryStatus completes with a single value, the status data, so index 0 is the response.
        return run(r -> ((Connection) produced[1]).queryStatus(_handler, data -> r.set(data)))[0];
    }

    @Test
    public void dynamicDnsAndCloudModesReachTheCamera() throws Exception {
        _camera = CameraStandIn.start("Porch" + System.nanoTime(), 0, "admin", "porch-pw");
        String domain = "porch" + System.nanoTime();
        String endpoint = "endpoint" + System.nanoTime();
        DiscoveryAccessor discovery = ApplicationEx.getApplication().getMcDiscovery();
        ArrayList<DiscoveryDeviceItem> devices = (ArrayList<DiscoveryDeviceItem>) run(r -> discovery.search(_handler, (e, list) -> r.set(e, list)))[1];
        int index = DiscoveryAccessorTest.indexOf(devices, _camera.getName());
        assertNull(run(r -> discovery.login(index, "admin", "porch-pw", _handler, e -> r.set(e)))[0]);
        assertNull(run(r -> discovery.ddnsSet(index, true, "ddns-user", "ddns-pw", domain, _handler, e -> r.set(e)))[0]);
        assertNull(run(r -> discovery.megraCloudSet(index, true, "owner", endpoint, "endpoint-pw", "sso-key", "marker", _handler, e -> r.set(e)))[0]);
        // Set after enrollment, so the reported version must be read from the live camera, not
        // from what discovery saw.
        _camera.setSystemVersion("5.1.2");

        // The mode 1 host is the registered domain plus the branded DDNS suffix, e.g. "porch123"
        // joined by a dot to that suffix.
        ConnectionStatusResponse status = (ConnectionStatusResponse) status(camera(1, domain + "." + Branding.getString(R.string.Branded_Ddns), null));
        assertEquals(2, status.getStatus());
        assertEquals("5.1.2", status.getSystemVersion());
        // the cloud connection carries the redirector's access ticket instead of user and password
        status = (ConnectionStatusResponse) status(camera(2, null, endpoint));
        assertEquals(2, status.getStatus());
        assertEquals("5.1.2", status.getSystemVersion());

        // An unregistered domain yields the factory's error text untranslated.
        assertEquals("MC-DNS-001 domain not registered", status(camera(1, "elsewhere", null)));
        // An unknown endpoint gives a code that ErrorHelper maps to the Error_McRdr004 text.
        assertEquals(Branding.getString(R.string.Error_McRdr004), ErrorHelper.translateError((String) status(camera(2, null, "unknown"))));
        _camera.stop();
        // The endpoint is still registered, but with the camera stopped the factory fails with the
        // code behind Error_McRdr003.
        assertEquals(Branding.getString(R.string.Error_McRdr003), ErrorHelper.translateError((String) status(camera(2, null, endpoint))));
    }
}
