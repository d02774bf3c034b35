/*
 * Stand-in for the native update server client of the cloud SDK, a library of the camera maker
 * that cannot be had here. The server's packages are the files of the folder named by the system
 * property megracloud.update.dir, named <update code>-<dotted version>.bin. A package starts with
 * the line "version=<dotted>"; a line "important=true" among its first lines marks an important
 * update. CtrlInfo lists the packages of an update code newer than the version asked about, and
 * CtrlDownload reads one of that list.
 */
package com.zentaro.megracloud.jni;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrontendUpdate {
    private static final Map<Long, Ctx> _ctxs = new HashMap<>();
    private static long _nextHandle = 1;

    private static class Ctx {
        String error = "";
        String certificate;
        List<File> listed = new ArrayList<>();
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

    public static synchronized boolean CtrlSetCertificate(long ctx, String certificate) {
        Ctx c = _ctxs.get(ctx);
        if (c == null) return false;
        if (certificate.trim().isEmpty()) return fail(c, "MC-UPD-001 certificate not valid");
        c.certificate = certificate;
        return true;
    }

    public static synchronized boolean CtrlInfo(long ctx, String updateCode, long currentVersion, FrontendUpdateCtrlInfoCb cb) {
        Ctx c = _ctxs.get(ctx);
        if (c == null) return false;
        if (c.certificate == null) return fail(c, "MC-UPD-001 no certificate set");
        String folder = System.getProperty("megracloud.update.dir");
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files == null) return fail(c, "Transport failed: update server not reachable");
        Arrays.sort(files);
        c.listed = new ArrayList<>();
        for (File file : files) {
            String name = file.getName();
            int dash = name.lastIndexOf('-');
            if (dash <= 0 || !name.endsWith(".bin") || !name.substring(0, dash).equals(updateCode)) continue;
            String dotted = name.substring(dash + 1, name.length() - 4);
            if (!dotted.matches("\\d+(\\.\\d+)*") || FrontendDiscovery.version(dotted) <= currentVersion) continue;
            try {
                String head = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                boolean important = head.substring(0, Math.min(head.length(), 200)).contains("\nimportant=true\n");
                cb.onCtrlInfo(c.listed.size(), FrontendDiscovery.version(dotted), important);
                c.listed.add(file);
            } catch (Exception exc) {
                return fail(c, "Transport failed: " + exc.getMessage());
            }
        }
        return true;
    }

    public static synchronized boolean CtrlDownload(long ctx, int index, FrontendUpdateCtrlDownloadCb cb) {
        Ctx c = _ctxs.get(ctx);
        if (c == null) return false;
        if (index < 0 || index >= c.listed.size()) return fail(c, "MC-UPD-002 unknown package index");
        try {
            cb.onCtrlDownload(Files.readAllBytes(c.listed.get(index).toPath()));
            return true;
        } catch (Exception exc) {
            return fail(c, "Transport failed: " + exc.getMessage());
        }
    }

    private static boolean fail(Ctx c, String error) {
        c.error = error;
        return false;
    }
}
