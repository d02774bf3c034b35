/*
 * Drives the discovery accessor against running CameraStandIn devices. A search lists devices with
 * indices, and later calls address a device by that index once logged in with its own password.
 * The first test walks one device through each setting's set and get pair, firmware upload,
 * commit, reboot and reset, and two resolves in flight. The second covers discovery modules, a
 * failed lookup and a stopped device. Each call goes through Replies.run, which idles the main
 * looper until the completion fires and returns its arguments; index 0 is always the error string,
 * or null on success.
 */
package com.zentaro.megracloud;

import static com.zentaro.megracloud.Replies.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.zentaro.ipcviewer.common.ApplicationEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryAccessorTest {
    /**
     * Completions arrive through this main-looper handler, so they are delivered only while
     * Replies.run idles the looper.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Every camera a test starts goes here, so stopCameras stops them all even after a failed
     * assertion.
     */
    private final ArrayList<CameraStandIn> _cameras = new ArrayList<>();

    @After
    public void stopCameras() {
        for (CameraStandIn camera : _cameras) camera.stop();
    }

    /** Index of the device with this name in a search result, or -1. */
    static int indexOf(ArrayList<DiscoveryDeviceItem> devices, String name) {
        for (DiscoveryDeviceItem device : devices) {
            if (device.getName().equals(name)) return device.getIndex();
        }
        return -1;
    }

    /**
     * Every completion in these tests passes the error first, so the reply's first element is the
     * error String or null.
     */
    private static String error(Object[] reply) {
        return (String) reply[0];
    }

    @Test
    public void searchSetUpAndResolveDevices() throws Exception {
        DiscoveryAccessor discovery = ApplicationEx.getApplication().getMcDiscovery();
        CameraStandIn garden = CameraStandIn.start("Garden" + System.nanoTime(), 0, "admin", "garden-pw");
        // The two cameras have different passwords, so logging into one with the other's password
        // must fail.
        CameraStandIn hall = CameraStandIn.start("Hall" + System.nanoTime(), 0, "admin", "hall-pw");
        _cameras.addAll(Arrays.asList(garden, hall));

        ArrayList<DiscoveryDeviceItem> devices = (ArrayList<DiscoveryDeviceItem>) run(r -> discovery.search(_handler, (e, list) -> r.set(e, list)))[1];
        int g = indexOf(devices, garden.getName());
        int h = indexOf(devices, hall.getName());
        assertTrue(g >= 0 && h >= 0);
        // A lookup by name must give the same index the search assigned.
        assertEquals(h, run(r -> discovery.lookup(hall.getName(), _handler, (e, index) -> r.set(e, index)))[1]);

        // The login uses the hall camera's password on the garden camera.
        assertTrue(error(run(r -> discovery.login(g, "admin", "hall-pw", _handler, e -> r.set(e)))).contains("MC-MAS-002"));
        // After the failed login, reads are still refused with MC-DSC-003; the successful login on
        // the next line is what opens the device.
        assertTrue(error(run(r -> discovery.wifiGet(g, _handler, (e, on, ssid, region, security) -> r.set(e)))).contains("MC-DSC-003"));
        assertNull(error(run(r -> discovery.login(g, "admin", "garden-pw", _handler, e -> r.set(e)))));

        assertNull(error(run(r -> discovery.nameSet(g, "Porch", _handler, e -> r.set(e)))));
        assertEquals("Porch", run(r -> discovery.nameGet(g, _handler, (e, name) -> r.set(e, name)))[1]);
        assertNull(error(run(r -> discovery.ipV4Set(g, 8080, false, "192.0.2.10", "255.255.255.0", "192.0.2.1", "192.0.2.53", _handler, e -> r.set(e)))));
        // ipV4Get completes with the error and then six values, so the whole reply is compared in
        // order against what was set, with a null error first.
        assertEquals(Arrays.asList(null, 8080, false, "192.0.2.10", "255.255.255.0", "192.0.2.1", "192.0.2.53"),
                Arrays.asList(run(r -> discovery.ipV4Get(g, _handler, (e, port, dhcp, ip, mask, gateway, dns) -> r.set(e, port, dhcp, ip, mask, gateway, dns)))));
        ArrayList<DiscoveryWifiItem> networks = (ArrayList<DiscoveryWifiItem>) run(r -> discovery.wifiScan(g, _handler, (e, list) -> r.set(e, list)))[1];
        // The other camera's setup network, "camsetup-" followed by its name, is expected as the
        // scan's last entry.
        assertEquals("camsetup-" + hall.getName(), networks.get(networks.size() - 1).getSsid());
        assertNull(error(run(r -> discovery.wifiSet(g, true, "home", 2, 3, "wifi-pw", _handler, e -> r.set(e)))));
        assertEquals(Arrays.asList(null, true, "home", 2, 3),
                Arrays.asList(run(r -> discovery.wifiGet(g, _handler, (e, on, ssid, region, security) -> r.set(e, on, ssid, region, security)))));
        assertNull(error(run(r -> discovery.megraCloudSet(g, true, "owner", "endpoint-g", "endpoint-pw", "sso-key", "marker", _handler, e -> r.set(e)))));
        // The completion has eight values; only error, on, admin, endpoint and marker are kept, so
        // className, license and probeUrl are not checked, and the endpoint password and key are
        // never read back.
        Object[] cloud = run(r -> discovery.megraCloudGet(g, _handler, (e, on, admin, endpoint, className, license, probeUrl, marker) -> r.set(e, on, admin, endpoint, marker)));
        assertEquals(Arrays.asList(null, true, "owner", "endpoint-g", "marker"), Arrays.asList(cloud));
        assertNull(error(run(r -> discovery.ddnsSet(g, true, "ddns-user", "ddns-pw", "porch", _handler, e -> r.set(e)))));
        // ddnsGet returns the user and domain but not the password that was set.
        assertEquals(Arrays.asList(null, true, "ddns-user", "porch"),
                Arrays.asList(run(r -> discovery.ddnsGet(g, _handler, (e, on, user, domain) -> r.set(e, on, user, domain)))));
        assertNull(error(run(r -> discovery.customSet(g, "{\"room\":1}", _handler, e -> r.set(e)))));
        assertEquals("{\"room\":1}", run(r -> discovery.customGet(g, _handler, (e, data) -> r.set(e, data)))[1]);
        assertNull(error(run(r -> discovery.factorySet(g, new ArrayList<>(Arrays.asList(new DiscoveryFactoryItem("region", "eu"))), _handler, e -> r.set(e)))));
        ArrayList<DiscoveryFactoryItem> factory = (ArrayList<DiscoveryFactoryItem>) run(r -> discovery.factoryGet(g, _handler, (e, list) -> r.set(e, list)))[1];
        // The item just set is expected last, after any entries the device already had.
        DiscoveryFactoryItem last = factory.get(factory.size() - 1);
        assertEquals("region=eu", last.getKey() + "=" + last.getValue());

        // A firmware package starts with a "version=" line followed by its payload; the camera
        // takes its new version from that line.
        byte[] system = "version=3.2.1\nsystem image".getBytes(StandardCharsets.UTF_8);
        assertNull(error(run(r -> discovery.firmwareSystemSet(g, system, _handler, e -> r.set(e)))));
        assertEquals("3.2.1", garden.getSystemVersion());
        // The version comes back packed as a long: 3 × 1000000 + 2 × 1000 + 1 = 3002001.
        assertEquals(3002001L, run(r -> discovery.firmwareSystemGet(g, _handler, (e, version) -> r.set(e, version)))[1]);
        byte[] pages = "version=4.0.7\npages".getBytes(StandardCharsets.UTF_8);
        assertNull(error(run(r -> discovery.firmwareUserInterfaceSet(g, pages, _handler, e -> r.set(e)))));
        assertEquals("4.0.7", garden.getAppVersion());
        // Packed the same way: 4 × 1000000 + 0 × 1000 + 7 = 4000007.
        assertEquals(4000007L, run(r -> discovery.firmwareUserInterfaceGet(g, _handler, (e, version) -> r.set(e, version)))[1]);
        // A package without a version line is rejected with MC-DSC-011.
        assertTrue(error(run(r -> discovery.firmwareSystemSet(g, "no package".getBytes(StandardCharsets.UTF_8), _handler, e -> r.set(e)))).contains("MC-DSC-011"));

        // committed settings survive a reboot, others do not; a reset brings back the defaults
        assertNull(error(run(r -> discovery.actionCommit(g, _handler, e -> r.set(e)))));
        // "Shed" is set after the commit, so only "Porch" is stored when the reboot follows.
        assertNull(error(run(r -> discovery.nameSet(g, "Shed", _handler, e -> r.set(e)))));
        assertNull(error(run(r -> discovery.actionReboot(g, _handler, e -> r.set(e)))));
        assertEquals("Porch", run(r -> discovery.nameGet(g, _handler, (e, name) -> r.set(e, name)))[1]);
        assertNull(error(run(r -> discovery.actionReset(g, _handler, e -> r.set(e)))));
        // The reset restores the name the camera was started with, not the committed "Porch".
        assertEquals(garden.getName(), run(r -> discovery.nameGet(g, _handler, (e, name) -> r.set(e, name)))[1]);

        // two resolves in flight: each completion gets its own device's URL
        String[] first = new String[1];
        // This resolve is left pending; its callback only records the URL, and it runs when the
        // next call idles the looper.
        discovery.resolve(g, _handler, (e, url) -> first[0] = url);
        assertEquals("http://" + hall.getAddress(), run(r -> discovery.resolve(h, _handler, (e, url) -> r.set(e, url)))[1]);
        // Checked after the second completion, by which time the first is expected to have arrived
        // as well, with its own device's address, not hall's.
        assertEquals("http://" + garden.getAddress(), first[0]);

        // An index equal to the list size is expected to match no device, giving MC-DSC-001 and a
        // null name.
        Object[] unknown = run(r -> discovery.nameGet(devices.size(), _handler, (e, name) -> r.set(e, name)));
        assertTrue(error(unknown).contains("MC-DSC-001"));
        assertNull(unknown[1]);
    }

    @Test
    public void modulesAndLookupFailure() throws Exception {
        DiscoveryAccessor discovery = ApplicationEx.getApplication().getMcDiscovery();
        CameraStandIn camera = CameraStandIn.start("Attic" + System.nanoTime(), 0, "admin", "pw");
        _cameras.add(camera);

        ArrayList<DiscoveryModuleItem> modules = (ArrayList<DiscoveryModuleItem>) run(r -> discovery.moduleInfo(_handler, (e, list) -> r.set(e, list)))[1];
        // Module 0 starts enabled, and with it disabled the search below is expected to find no
        // devices at all.
        assertEquals(true, modules.get(0).getEnabled());
        assertNull(error(run(r -> discovery.moduleDisable(0, _handler, e -> r.set(e)))));
        modules = (ArrayList<DiscoveryModuleItem>) run(r -> discovery.moduleInfo(_handler, (e, list) -> r.set(e, list)))[1];
        assertEquals(false, modules.get(0).getEnabled());
        ArrayList<DiscoveryDeviceItem> devices = (ArrayList<DiscoveryDeviceItem>) run(r -> discovery.search(_handler, (e, list) -> r.set(e, list)))[1];
        assertTrue(devices.isEmpty());
        assertNull(error(run(r -> discovery.moduleEnable(0, _handler, e -> r.set(e)))));
        devices = (ArrayList<DiscoveryDeviceItem>) run(r -> discovery.search(_handler, (e, list) -> r.set(e, list)))[1];
        int index = indexOf(devices, camera.getName());
        assertTrue(index >= 0);

        // a failed lookup drops the context, and with it the devices found before
        Object[] lookup = run(r -> discovery.lookup("nobody", _handler, (e, i) -> r.set(e, i)));
        assertTrue(error(lookup).contains("MC-DSC-002"));
        // A failed lookup still completes with an index, 0, next to the error, so callers must
        // check the error first.
        assertEquals(0, lookup[1]);
        assertTrue(error(run(r -> discovery.nameGet(index, _handler, (e, name) -> r.set(e, name)))).contains("MC-DSC-001"));

        // a stopped device no longer answers
        assertEquals(index, run(r -> discovery.lookup(camera.getName(), _handler, (e, i) -> r.set(e, i)))[1]);
        camera.stop();
        // Since the device is known again, the resolve reaches the transport and fails there
        // instead of with MC-DSC-001.
        assertTrue(error(run(r -> discovery.resolve(index, _handler, (e, url) -> r.set(e, url)))).contains("Transport failed"));
    }
}
