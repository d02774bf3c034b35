/*
 * Stand-in for the native cloud redirector client of the cloud SDK, a library of the camera maker
 * that cannot be had here. The redirector knows the devices whose cloud setting (FrontendDiscovery
 * CtrlMegraCloudSet) is enabled, under their endpoint user name. A lookup issues a fresh access
 * ticket, hands it to the camera stand-in (acceptTicket) and answers the camera's address.
 */
package com.zentaro.megracloud.jni;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.CameraStandIn;

public class FrontendRedirector {
    private static final Map<Long, String> _errors = new HashMap<>();
    private static long _nextHandle = 1;

    public static synchronized long CtrlInit(boolean production) {
        _errors.put(_nextHandle, "");
        return _nextHandle++;
    }

    public static synchronized void CtrlDestroy(long ctx) {
        _errors.remove(ctx);
    }

    public static synchronized String CtrlError(long ctx) {
        return _errors.get(ctx);
    }

    public static synchronized boolean CtrlDeviceLookup(long ctx, String endpoint, FrontendRedirectorCtrlDeviceLookupCb cb) {
        if (!_errors.containsKey(ctx)) return false;
        CameraStandIn camera = FrontendDiscovery.enrolled(true, endpoint);
        if (camera == null) {
            _errors.put(ctx, "MC-RDR-004 device not registered");
            return false;
        }
        if (!CameraStandIn.running().contains(camera)) {
            _errors.put(ctx, "MC-RDR-003 device not reachable");
            return false;
        }
        String ticket = UUID.randomUUID().toString().replace("-", "");
        camera.acceptTicket(ticket);
        cb.onCtrlDeviceLookup(camera.getAddress(), false, ticket);
        return true;
    }
}
