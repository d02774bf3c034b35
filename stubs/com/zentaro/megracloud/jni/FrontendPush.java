/*
 * Stand-in for the native push client of the cloud SDK, a library of the camera maker that cannot
 * be had here. The push service records the phone tokens it is told to delete.
 */
package com.zentaro.megracloud.jni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrontendPush {
    private static final Map<Long, String> _errors = new HashMap<>();
    private static final List<String> _deletedTokens = new ArrayList<>();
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

    public static synchronized boolean CtrlTokenDelete(long ctx, String token) {
        if (!_errors.containsKey(ctx)) return false;
        if (token.isEmpty()) {
            _errors.put(ctx, "MC-PSH-001 token is empty");
            return false;
        }
        _deletedTokens.add(token);
        return true;
    }
}
