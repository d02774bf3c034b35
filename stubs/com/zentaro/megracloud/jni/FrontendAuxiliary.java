/*
 * Stand-in for the native auxiliary environment of the cloud SDK (per-peer keys and packed streams),
 * a library of the camera maker that cannot be had here. In-memory environments: each has its own
 * key and the keys of provisioned peers; a stream mixes the input with a SHA-256 key stream, adding
 * it for direction 1 (pack) and subtracting it for direction 2 (unpack). Peer "" uses one default
 * key, which Connection's packed transport and the camera stand-in share.
 */
package com.zentaro.megracloud.jni;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FrontendAuxiliary {
    private static final byte[] DEFAULT_KEY = "megracloud-default-peer".getBytes(StandardCharsets.UTF_8);
    private static final Map<Long, Env> _envs = new HashMap<>();
    private static long _nextHandle = 1;

    private static class Env {
        byte[] key = new byte[16];
        Map<String, byte[]> peers = new HashMap<>();
        Map<Integer, Stream> streams = new HashMap<>();
        int nextStream = 1;
        String error = "";
    }

    private static class Stream {
        int direction;
        byte[] key;
        long position;
    }

    public static synchronized long EnvInit(boolean production) {
        Env env = new Env();
        new SecureRandom().nextBytes(env.key);
        _envs.put(_nextHandle, env);
        return _nextHandle++;
    }

    public static synchronized void EnvDestroy(long env) {
        _envs.remove(env);
    }

    public static synchronized String EnvError(long env) {
        Env e = _envs.get(env);
        return e == null ? null : e.error;
    }

    public static synchronized boolean EnvBackup(long env, FrontendAuxiliaryEnvBackupCb cb) {
        Env e = _envs.get(env);
        if (e == null) return false;
        StringBuilder recovery = new StringBuilder(hex(e.key));
        for (Map.Entry<String, byte[]> peer : e.peers.entrySet()) {
            recovery.append('\n').append(hex(peer.getValue())).append(peer.getKey());
        }
        cb.onEnvBackup(recovery.toString());
        return true;
    }

    public static synchronized boolean EnvRecover(long env, String recovery) {
        Env e = _envs.get(env);
        if (e == null) return false;
        String[] lines = recovery.split("\n", -1);
        try {
            byte[] key = unhex(lines[0]);
            Map<String, byte[]> peers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                peers.put(lines[i].substring(32), unhex(lines[i].substring(0, 32)));
            }
            e.key = key;
            e.peers = peers;
            return true;
        } catch (RuntimeException exc) {
            return fail(e, "MC-AUX-001 recovery data is damaged");
        }
    }

    public static synchronized boolean EnvPeerPropagate(long env, FrontendAuxiliaryEnvPeerPropagateCb cb) {
        Env e = _envs.get(env);
        if (e == null) return false;
        cb.onEnvPeerPropagate(hex(e.key));
        return true;
    }

    public static synchronized boolean EnvPeerProvision(long env, String peerIdentifier, String provision) {
        Env e = _envs.get(env);
        if (e == null) return false;
        try {
            e.peers.put(peerIdentifier, unhex(provision));
            return true;
        } catch (RuntimeException exc) {
            return fail(e, "MC-AUX-002 provision data is damaged");
        }
    }

    public static synchronized boolean EnvPeerSecured(long env, String peerIdentifier, FrontendAuxiliaryEnvPeerSecuredCb cb) {
        Env e = _envs.get(env);
        if (e == null) return false;
        cb.onEnvPeerSecured(e.peers.containsKey(peerIdentifier));
        return true;
    }

    public static synchronized boolean EnvStreamOpen(long env, int direction, String peerIdentifier, FrontendAuxiliaryEnvStreamOpenCb cb) {
        Env e = _envs.get(env);
        if (e == null) return false;
        if (direction != 1 && direction != 2) return fail(e, "MC-AUX-003 unknown stream direction");
        Stream stream = new Stream();
        stream.direction = direction;
        if (peerIdentifier.isEmpty()) {
            stream.key = DEFAULT_KEY;
        } else {
            byte[] peerKey = e.peers.get(peerIdentifier);
            if (peerKey == null) return fail(e, "MC-AUX-004 peer is not secured");
            // both sides of a pair derive the same key from their two keys
            boolean ownFirst = hex(e.key).compareTo(hex(peerKey)) < 0;
            stream.key = sha256(ownFirst ? e.key : peerKey, ownFirst ? peerKey : e.key);
        }
        int id = e.nextStream++;
        e.streams.put(id, stream);
        cb.onEnvStreamOpen(id);
        return true;
    }

    public static synchronized boolean EnvStreamClose(long env, int streamIdentifier) {
        Env e = _envs.get(env);
        if (e == null) return false;
        if (e.streams.remove(streamIdentifier) == null) return fail(e, "MC-AUX-005 unknown stream");
        return true;
    }

    public static synchronized boolean EnvStreamProcess(long env, int streamIdentifier, byte[] inData, byte[] outData, FrontendAuxiliaryEnvStreamProcessCb cb) {
        Env e = _envs.get(env);
        if (e == null) return false;
        Stream stream = e.streams.get(streamIdentifier);
        if (stream == null) return fail(e, "MC-AUX-005 unknown stream");
        if (outData.length < inData.length) return fail(e, "MC-AUX-006 output buffer too small");
        byte[] block = null;
        for (int i = 0; i < inData.length; i++, stream.position++) {
            if (block == null || stream.position % 32 == 0) {
                block = sha256(stream.key, Long.toString(stream.position / 32).getBytes(StandardCharsets.UTF_8));
            }
            int k = block[(int) (stream.position % 32)];
            outData[i] = (byte) (stream.direction == 1 ? inData[i] + k : inData[i] - k);
        }
        cb.onEnvStreamProcess(inData.length, inData.length);
        return true;
    }

    private static boolean fail(Env e, String error) {
        e.error = error;
        return false;
    }

    private static byte[] sha256(byte[] a, byte[] b) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(a);
            digest.update(b);
            return digest.digest();
        } catch (Exception exc) {
            throw new IllegalStateException(exc);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static byte[] unhex(String text) {
        if (text.length() != 32) throw new IllegalArgumentException(text);
        byte[] data = new byte[16];
        for (int i = 0; i < 16; i++) data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
