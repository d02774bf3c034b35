/*
 * Stand-in for the native LAN discovery of the cloud SDK (finding and setting up cameras on the
 * local network), a library of the camera maker that cannot be had here. The devices on the LAN
 * are the running camera stand-ins (standin.CameraStandIn.running()); a device index is the
 * position in that list at the last search or lookup. Settings written to a device are active at
 * once, kept over a reboot only after a commit, and a reset brings back the defaults. Firmware
 * versions are those the camera stand-in reports. The redirector and dynamic DNS stand-ins find
 * the devices enrolled here.
 */
package com.zentaro.megracloud.jni;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.CameraStandIn;

public class FrontendDiscovery {
    private static final String BRANDING = "megracloud";
    private static final String[] MODULES = {"LAN broadcast"};
    /** functions every device offers, one bit each: name, IPv4, Wi-Fi, cloud, DDNS, custom data, factory data, firmware */
    private static final int FUNCTIONS = 0xff;

    private static final Map<CameraStandIn, Device> _devices = new HashMap<>();
    private static final Map<Long, Ctx> _ctxs = new HashMap<>();
    private static final Map<Long, Map<String, String>> _factoryWrites = new HashMap<>();
    private static long _nextHandle = 1;

    private static class Ctx {
        String error = "";
        boolean[] modules = {true};
        List<CameraStandIn> found = new ArrayList<>();
        Set<CameraStandIn> loggedIn = new HashSet<>();
    }

    private static class Settings implements Cloneable {
        String name, ip, mask, gateway, dns, ssid = "", wifiPassword = "", customData = "";
        int port, region, security;
        boolean dhcp = true, wifiEnabled, cloudEnabled, ddnsEnabled;
        String adminUsername = "", endpointUsername = "", endpointPassword = "", ssoSecretKey = "", probeMarker = "";
        String ddnsUsername = "", ddnsPassword = "", domain = "";

        Settings copy() {
            try {
                return (Settings) clone();
            } catch (CloneNotSupportedException exc) {
                throw new IllegalStateException(exc);
            }
        }
    }

    private static class Device {
        CameraStandIn camera;
        Settings current, saved;
        Map<String, String> factory = new LinkedHashMap<>();
    }

    public static synchronized long CtrlInit(boolean production) {
        _ctxs.put(_nextHandle, new Ctx());
        return _nextHandle++;
    }

    public static synchronized void CtrlDestroy(long ctx) {
        _ctxs.remove(ctx);
    }

    public static synchronized String CtrlError(long ctx) {
        Ctx c = _ctxs.get(ctx);
        return c == null ? null : c.error;
    }

    public static synchronized boolean CtrlModuleInfo(long ctx, FrontendDiscoveryCtrlModuleInfoCb cb) {
        Ctx c = _ctxs.get(ctx);
        if (c == null) return false;
        for (int i = 0; i < MODULES.length; i++) cb.onCtrlModuleInfo(i, MODULES[i], c.modules[i]);
        return true;
    }

    public static synchronized boolean CtrlModuleEnable(long ctx, int index) {
        return module(ctx, index, true);
    }

    public static synchronized boolean CtrlModuleDisable(long ctx, int index) {
        return module(ctx, index, false);
    }

    public static synchronized boolean CtrlSearch(long ctx, FrontendDiscoveryCtrlSearchCb cb) {
        Ctx c = _ctxs.get(ctx);
        if (c == null) return false;
        c.found = new ArrayList<>(c.modules[0] ? CameraStandIn.running() : new ArrayList<CameraStandIn>());
        for (int i = 0; i < c.found.size(); i++) {
            cb.onCtrlSearch(i, device(c.found.get(i)).current.name, c.loggedIn.contains(c.found.get(i)) ? 1 : 0, FUNCTIONS);
        }
        return true;
    }

    public static synchronized boolean CtrlLookup(long ctx, String identifier, FrontendDiscoveryCtrlLookupCb cb) {
        Ctx c = _ctxs.get(ctx);
        if (c == null) return false;
        c.found = new ArrayList<>(c.modules[0] ? CameraStandIn.running() : new ArrayList<CameraStandIn>());
        for (int i = 0; i < c.found.size(); i++) {
            if (device(c.found.get(i)).current.name.equals(identifier)) {
                cb.onCtrlLookup(i);
                return true;
            }
        }
        return fail(c, "MC-DSC-002 device not found");
    }

    public static synchronized boolean CtrlCheckFunction(long ctx, int index, int feature) {
        if (device(ctx, index, false) == null) return false;
        if (feature < 0 || feature > 30 || (FUNCTIONS & (1 << feature)) == 0) return fail(_ctxs.get(ctx), "MC-DSC-005 function not supported");
        return true;
    }

    public static synchronized boolean CtrlLogin(long ctx, int index, String login, String password) {
        Device d = device(ctx, index, false);
        if (d == null) return false;
        if (!d.camera.getUser().equals(login) || !d.camera.getPassword().equals(password)) return fail(_ctxs.get(ctx), "MC-MAS-002 wrong device user name or password");
        _ctxs.get(ctx).loggedIn.add(d.camera);
        return true;
    }

    public static synchronized boolean CtrlBrandingGet(long ctx, int index, FrontendDiscoveryCtrlBrandingGetCb cb) {
        if (device(ctx, index, false) == null) return false;
        cb.onCtrlBrandingGet(BRANDING);
        return true;
    }

    public static synchronized boolean CtrlNameGet(long ctx, int index, FrontendDiscoveryCtrlNameGetCb cb) {
        Device d = device(ctx, index, false);
        if (d == null) return false;
        cb.onCtrlNameGet(d.current.name);
        return true;
    }

    public static synchronized boolean CtrlNameSet(long ctx, int index, String name) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        if (name.trim().isEmpty()) return fail(_ctxs.get(ctx), "MC-DSC-006 name is empty");
        d.current.name = name;
        return true;
    }

    public static synchronized boolean CtrlIpV4Get(long ctx, int index, FrontendDiscoveryCtrlIpV4GetCb cb) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        Settings s = d.current;
        cb.onCtrlIpV4Get(s.port, s.dhcp, s.ip, s.mask, s.gateway, s.dns);
        return true;
    }

    public static synchronized boolean CtrlIpV4Set(long ctx, int index, int port, boolean dhcp, String ip, String mask, String gateway, String dns) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        String quad = "(\\d{1,3}\\.){3}\\d{1,3}";
        if (port <= 0 || port > 65535 || (!dhcp && !(ip.matches(quad) && mask.matches(quad) && gateway.matches(quad)))) {
            return fail(_ctxs.get(ctx), "MC-DSC-007 address not valid");
        }
        Settings s = d.current;
        s.port = port;
        s.dhcp = dhcp;
        s.ip = ip;
        s.mask = mask;
        s.gateway = gateway;
        s.dns = dns;
        return true;
    }

    public static synchronized boolean CtrlWifiScan(long ctx, int index, FrontendDiscoveryCtrlWifiScanCb cb) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        // the networks in reach are the setup access points of the other devices
        for (CameraStandIn other : CameraStandIn.running()) {
            if (other != d.camera) {
                int port = other.getPort();
                cb.onCtrlWifiScan("camsetup-" + device(other).current.name, String.format("02:00:00:00:%02x:%02x", port >> 8, port & 0xff), 70);
            }
        }
        return true;
    }

    public static synchronized boolean CtrlWifiGet(long ctx, int index, FrontendDiscoveryCtrlWifiGetCb cb) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        cb.onCtrlWifiGet(d.current.wifiEnabled, d.current.ssid, d.current.region, d.current.security);
        return true;
    }

    public static synchronized boolean CtrlWifiSet(long ctx, int index, boolean enabled, String ssid, int region, int security, String password) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        if (enabled && ssid.isEmpty()) return fail(_ctxs.get(ctx), "MC-DSC-008 network name is empty");
        Settings s = d.current;
        s.wifiEnabled = enabled;
        s.ssid = ssid;
        s.region = region;
        s.security = security;
        s.wifiPassword = password;
        return true;
    }

    public static synchronized boolean CtrlMegraCloudGet(long ctx, int index, FrontendDiscoveryCtrlMegraCloudGetCb cb) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        Settings s = d.current;
        cb.onCtrlMegraCloudGet(s.cloudEnabled, s.adminUsername, s.endpointUsername, "ipcamera", d.factory.get("serial"),
                "http://" + d.camera.getAddress() + "/get_status.cgi", s.probeMarker);
        return true;
    }

    public static synchronized boolean CtrlMegraCloudSet(long ctx, int index, boolean enabled, String adminUsername, String endpointUsername, String endpointPassword, String endpointSsoSecretKey, String probeMarker) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        if (enabled && endpointUsername.isEmpty()) return fail(_ctxs.get(ctx), "MC-DSC-009 endpoint user name is empty");
        Settings s = d.current;
        s.cloudEnabled = enabled;
        s.adminUsername = adminUsername;
        s.endpointUsername = endpointUsername;
        s.endpointPassword = endpointPassword;
        s.ssoSecretKey = endpointSsoSecretKey;
        s.probeMarker = probeMarker;
        return true;
    }

    public static synchronized boolean CtrlDdnsGet(long ctx, int index, FrontendDiscoveryCtrlDdnsGetCb cb) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        cb.onCtrlDdnsGet(d.current.ddnsEnabled, d.current.ddnsUsername, d.current.domain);
        return true;
    }

    public static synchronized boolean CtrlDdnsSet(long ctx, int index, boolean enabled, String username, String password, String domain) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        if (enabled && domain.isEmpty()) return fail(_ctxs.get(ctx), "MC-DSC-010 domain is empty");
        Settings s = d.current;
        s.ddnsEnabled = enabled;
        s.ddnsUsername = username;
        s.ddnsPassword = password;
        s.domain = domain;
        return true;
    }

    public static synchronized boolean CtrlCustomGet(long ctx, int index, FrontendDiscoveryCtrlCustomGetCb cb) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        cb.onCtrlCustomGet(d.current.customData);
        return true;
    }

    public static synchronized boolean CtrlCustomSet(long ctx, int index, String customData) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        d.current.customData = customData;
        return true;
    }

    public static synchronized boolean CtrlFactoryGet(long ctx, int index, FrontendDiscoveryCtrlFactoryGetCb cb) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        for (Map.Entry<String, String> pair : d.factory.entrySet()) cb.onCtrlFactoryGet(pair.getKey(), pair.getValue());
        return true;
    }

    /** The callback gets a write handle and hands the pairs to CtrlFactorySetOne; they are stored after it returns. */
    public static synchronized boolean CtrlFactorySet(long ctx, int index, FrontendDiscoveryCtrlFactorySetCb cb) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        long write = _nextHandle++;
        _factoryWrites.put(write, new LinkedHashMap<String, String>());
        cb.onCtrlFactorySet(write);
        d.factory.putAll(_factoryWrites.remove(write));
        return true;
    }

    public static synchronized boolean CtrlFactorySetOne(long ctx, String key, String value) {
        Map<String, String> write = _factoryWrites.get(ctx);
        if (write == null) return false;
        write.put(key, value);
        return true;
    }

    public static synchronized boolean CtrlFirmwareSystemGet(long ctx, int index, FrontendDiscoveryCtrlFirmwareSystemGetCb cb) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        cb.onCtrlFirmwareSystemGet(version(d.camera.getSystemVersion()));
        return true;
    }

    public static synchronized boolean CtrlFirmwareSystemSet(long ctx, int index, byte[] data) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        String dotted = packageVersion(data);
        if (dotted == null) return fail(_ctxs.get(ctx), "MC-DSC-011 firmware package not valid");
        d.camera.setSystemVersion(dotted);
        return true;
    }

    public static synchronized boolean CtrlFirmwareUserInterfaceGet(long ctx, int index, FrontendDiscoveryCtrlFirmwareUserInterfaceGetCb cb) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        cb.onCtrlFirmwareUserInterfaceGet(version(d.camera.getAppVersion()));
        return true;
    }

    public static synchronized boolean CtrlFirmwareUserInterfaceSet(long ctx, int index, byte[] data) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        String dotted = packageVersion(data);
        if (dotted == null) return fail(_ctxs.get(ctx), "MC-DSC-011 firmware package not valid");
        d.camera.setAppVersion(dotted);
        return true;
    }

    public static synchronized boolean CtrlActionCommit(long ctx, int index) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        d.saved = d.current.copy();
        return true;
    }

    /** Settings not committed are lost. */
    public static synchronized boolean CtrlActionReboot(long ctx, int index) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        d.current = d.saved.copy();
        return true;
    }

    /** Back to the defaults; factory data stays. */
    public static synchronized boolean CtrlActionReset(long ctx, int index) {
        Device d = device(ctx, index, true);
        if (d == null) return false;
        d.current = defaults(d.camera);
        d.saved = d.current.copy();
        return true;
    }

    public static synchronized boolean CtrlResolve(long ctx, int index, FrontendDiscoveryCtrlResolveCb cb) {
        Device d = device(ctx, index, false);
        if (d == null) return false;
        cb.onCtrlResolve("http://" + d.camera.getAddress());
        return true;
    }

    /** The camera enrolled at the cloud under this endpoint user (cloud) or at dynamic DNS under this domain, or null. */
    static synchronized CameraStandIn enrolled(boolean cloud, String identifier) {
        for (Device d : _devices.values()) {
            Settings s = d.current;
            if (cloud ? s.cloudEnabled && s.endpointUsername.equals(identifier) : s.ddnsEnabled && s.domain.equals(identifier)) return d.camera;
        }
        return null;
    }

    /** 1.4.3 -> 1004003: three decimal digits per component */
    static long version(String dotted) {
        long version = 0;
        for (String component : dotted.split("\\.")) version = version * 1000 + Long.parseLong(component.trim());
        return version;
    }

    /** The dotted version of a firmware package (first line "version=<dotted>"), or null. */
    private static String packageVersion(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int end = text.indexOf('\n');
        if (!text.startsWith("version=") || end < 0) return null;
        String dotted = text.substring(8, end).trim();
        return dotted.matches("\\d+(\\.\\d+)*") ? dotted : null;
    }

    private static boolean module(long ctx, int index, boolean enabled) {
        Ctx c = _ctxs.get(ctx);
        if (c == null) return false;
        if (index < 0 || index >= MODULES.length) return fail(c, "MC-DSC-012 unknown module index");
        c.modules[index] = enabled;
        return true;
    }

    /** The device at a search index, or null with the error set; some requests need a device login first. */
    private static Device device(long ctx, int index, boolean needLogin) {
        Ctx c = _ctxs.get(ctx);
        if (c == null) return null;
        if (index < 0 || index >= c.found.size()) {
            fail(c, "MC-DSC-001 unknown device index");
            return null;
        }
        CameraStandIn camera = c.found.get(index);
        if (!CameraStandIn.running().contains(camera)) {
            fail(c, "Transport failed: the device does not answer");
            return null;
        }
        if (needLogin && !c.loggedIn.contains(camera)) {
            fail(c, "MC-DSC-003 not logged in to the device");
            return null;
        }
        return device(camera);
    }

    private static Device device(CameraStandIn camera) {
        Device d = _devices.get(camera);
        if (d == null) {
            d = new Device();
            d.camera = camera;
            d.current = defaults(camera);
            d.saved = d.current.copy();
            d.factory.put("serial", UUID.nameUUIDFromBytes(camera.getAddress().getBytes(StandardCharsets.UTF_8)).toString());
            _devices.put(camera, d);
        }
        return d;
    }

    private static Settings defaults(CameraStandIn camera) {
        Settings s = new Settings();
        String address = camera.getAddress();
        s.name = camera.getName();
        s.ip = address.substring(0, address.lastIndexOf(':'));
        s.port = camera.getPort();
        s.mask = "255.0.0.0";
        s.gateway = s.ip;
        s.dns = s.ip;
        return s;
    }

    private static boolean fail(Ctx c, String error) {
        c.error = error;
        return false;
    }
}
