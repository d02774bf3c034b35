/*
 * Tests UpdateManager against a CameraStandIn and a set of package files in a temporary folder,
 * which the megracloud update code reads through the megracloud.update.dir system property. Both
 * ways of reaching a device are covered: a manual Camera, and a device found and logged in through
 * the application's discovery accessor; each checks, installs and rechecks the system and
 * user-interface packages. Replies.run turns each callback call into an array of the values passed
 * to Reply.set. Versions are compared in an encoded number form, and -1 means no update.
 */
package com.zentaro.ipcviewer.common.miscellaneous;

import static com.zentaro.megracloud.Replies.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.delegates.UpdateManagerDelegate;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.megracloud.DiscoveryAccessor;
import com.zentaro.megracloud.DiscoveryDeviceItem;
import com.zentaro.megracloud.Replies;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * The package names below begin with the model's "dome-system" and "dome-pages" prefixes; the
     * "other" package has neither prefix, and 9.0.0 never shows up in the results.
     */
    private final DeviceModel _model = new DeviceModel("Dome", 0, "dome-system", "dome-pages", "dome", "camera", 0, 0);
    private CameraStandIn _camera;

    @Before
    public void startServers() throws Exception {
        // The version is the text after the last dash; only 1.0.5 carries the important=true line.
        for (String name : new String[] {"dome-system-1.0.1", "dome-system-1.0.5", "dome-system-1.1.0", "dome-pages-2.0.0", "other-9.0.0"}) {
            String version = name.substring(name.lastIndexOf('-') + 1);
            String head = name.equals("dome-system-1.0.5") ? "important=true\n" : "";
            Files.write(new File(_folder.getRoot(), name + ".bin").toPath(), ("version=" + version + "\n" + head + "image").getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("megracloud.update.dir", _folder.getRoot().getPath());
        // The name is made unique with System.nanoTime so the discovery search picks this camera
        // out by name among others started in earlier tests.
        _camera = CameraStandIn.start("Dome" + System.nanoTime(), 0, "admin", "dome-pw");
    }

    @After
    public void stopServers() {
        _camera.stop();
        // Clearing the property keeps the update folder from leaking into other tests.
        System.clearProperty("megracloud.update.dir");
    }

    /**
     * Adapts both callbacks to one Reply: an availability check records the error and the version,
     * and an install records only the error.
     */
    private static UpdateManagerDelegate delegate(Replies.Reply reply) {
        return new UpdateManagerDelegate() {
            @Override
            public void onUpdateAvailable(String error, long version) {
                reply.set(error, version);
            }

            @Override
            public void onUpdateComplete(String error) {
                reply.set(error);
            }
        };
    }

    /** Checks system and user interface, installs both and checks again; returns what the checks found. */
    private long[] checkAndInstall(UpdateManager manager) throws Exception {
        // Holds the system check, the interface check, then both rechecks after installing, in
        // that order.
        long[] found = new long[4];
        Object[] system = run(r -> manager.checkSystemUpdate(delegate(r)));
        assertNull(system[0]);
        found[0] = (Long) system[1];
        assertNull(run(r -> manager.updateSystem(delegate(r)))[0]);
        Object[] pages = run(r -> manager.checkUserInterfaceUpdate(delegate(r)));
        assertNull(pages[0]);
        found[1] = (Long) pages[1];
        assertNull(run(r -> manager.updateInterface(delegate(r)))[0]);
        found[2] = (Long) run(r -> manager.checkSystemUpdate(delegate(r)))[1];
        found[3] = (Long) run(r -> manager.checkUserInterfaceUpdate(delegate(r)))[1];
        return found;
    }

    /** The running camera stand-in as a manual camera. */
    private Camera standInCamera() {
        String address = _camera.getAddress();
        Camera camera = new Camera();
        camera.setManualHost(address.substring(0, address.lastIndexOf(':')));
        camera.setManualPort(_camera.getPort());
        camera.setAuthUsername("admin");
        camera.setAuthPassword("dome-pw");
        return camera;
    }

    @Test
    public void updatesCameraAndDiscoveredDevice() throws Exception {
        Camera camera = standInCamera();
        _camera.setSystemVersion("1.0.2");
        _camera.setAppVersion("1.5.0");
        UpdateManager manager = new UpdateManager(camera, _model);
        // Versions encode as major*1000000 + minor*1000 + patch, so 1.1.0 is 1001000 and 2.0.0 is
        // 2000000; after installing, both rechecks find nothing and give -1.
        assertArrayEquals(new long[] {1001000, 2000000, -1, -1}, checkAndInstall(manager));
        assertEquals("1.1.0", _camera.getSystemVersion());
        assertEquals("2.0.0", _camera.getAppVersion());

        _camera.setSystemVersion("1.0.7");
        _camera.setAppVersion("1.0.0");
        DiscoveryAccessor discovery = ApplicationEx.getApplication().getMcDiscovery();
        // The search's list is the second value recorded; the device index is taken from the entry
        // whose name matches this camera.
        ArrayList<DiscoveryDeviceItem> devices = (ArrayList<DiscoveryDeviceItem>) run(r -> discovery.search(_handler, (e, list) -> r.set(e, list)))[1];
        int index = -1;
        for (DiscoveryDeviceItem device : devices) if (device.getName().equals(_camera.getName())) index = device.getIndex();
        final int device = index;
        assertNull(run(r -> discovery.login(device, "admin", "dome-pw", _handler, e -> r.set(e)))[0]);
        // After the versions are set back, the same check-and-install through discovery must find
        // and install the same packages.
        assertArrayEquals(new long[] {1001000, 2000000, -1, -1}, checkAndInstall(new UpdateManager(discovery, device, _model)));
        assertEquals("1.1.0", _camera.getSystemVersion());
        assertEquals("2.0.0", _camera.getAppVersion());
    }

    @Test
    public void versionsImportanceAndServerErrors() throws Exception {
        Camera camera = standInCamera();
        _camera.setSystemVersion("1.0.2");
        UpdateManager manager = new UpdateManager(camera, _model);

        // any listed package marks the update important, not only the newest
        assertEquals(1001000L, run(r -> manager.checkSystemUpdate(delegate(r)))[1]);
        assertEquals(1000002L, manager.getCurrentSystemVersion());
        // At 1.0.2, the newer packages are 1.0.5 and 1.1.0, while 1.0.1 is older and left out;
        // 1.0.5 is important, so the whole update counts as important even though 1.1.0 is the
        // newest.
        assertEquals(2, manager.getSystemUpdates().size());
        assertTrue(manager.isImportantSystemUpdateAvailable());
        assertEquals("1.1.0", UpdateManager.convertVersionToString(manager.getSystemUpdate().getPackageVersion()));
        // At 1.0.5 only 1.1.0 is still newer, so the check reports no error and 1001000, and the
        // update is no longer important.
        _camera.setSystemVersion("1.0.5");
        assertEquals(Arrays.asList(null, 1001000L), Arrays.asList(run(r -> manager.checkSystemUpdate(delegate(r)))));
        assertFalse(manager.isImportantSystemUpdateAvailable());
        // Version 0 converts to an empty string.
        assertEquals("", UpdateManager.convertVersionToString(0));

        // Without the folder property the check fails: the error text starts with "Transport
        // failed" and the version is -1.
        System.clearProperty("megracloud.update.dir");
        Object[] failed = run(r -> manager.checkUserInterfaceUpdate(delegate(r)));
        assertTrue((String) failed[0], ((String) failed[0]).startsWith("Transport failed"));
        assertEquals(-1L, failed[1]);
    }

    /**
     * Gives the tests a short name for JUnit's long[] comparison, which reports the first index
     * that differs.
     */
    private static void assertArrayEquals(long[] expected, long[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }
}
