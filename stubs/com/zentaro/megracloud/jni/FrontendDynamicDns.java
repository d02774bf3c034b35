/*
 * Stand-in for the native dynamic DNS client of the cloud SDK, a library of the camera maker that
 * cannot be had here. The service knows the devices whose DDNS setting (FrontendDiscovery
 * CtrlDdnsSet) is enabled, under their domain, bare or followed by the service name, and answers
 * the address of that camera stand-in.
 */
package com.zentaro.megracloud.jni;

import java.util.HashMap;
import java.util.Map;

import standin.CameraStandIn;

public class FrontendDynamicDns {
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

    public static synchronized boolean CtrlLookup(long ctx, String domain, String service, FrontendDynamicDnsCtrlLookupCb cb) {
        if (!_errors.containsKey(ctx)) return false;
        String suffix = "." + service;
        CameraStandIn camera = FrontendDiscovery.enrolled(false, domain);
        if (camera == null && domain.endsWith(suffix)) camera = FrontendDiscovery.enrolled(false, domain.substring(0, domain.length() - suffix.length()));
        if (camera == null) {
            _errors.put(ctx, "MC-DNS-001 domain not registered");
            return false;
        }
        cb.onCtrlLookup(camera.getAddress());
        return true;
    }
}
