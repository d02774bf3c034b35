/*
 * A Robolectric test of AuxiliaryAccessor. The application's accessor and a second one built with
 * true play the two sides. Each side turns the other's peerPropagate text into a named peer with
 * peerProvision, and data sent through a direction-1 stream to "camera" on one side is restored by
 * a direction-2 stream to "phone" on the other. A backup taken first and recovered last removes
 * the pairing, and recover also rejects damaged text.
 */
package com.zentaro.megracloud;

import static com.zentaro.megracloud.Replies.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.zentaro.ipcviewer.common.ApplicationEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AuxiliaryAccessorTest {
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /** Opens a stream, runs data through it, closes it, and returns the output. */
    private byte[] stream(AuxiliaryAccessor aux, int direction, String peer, byte[] data) throws Exception {
        // The open must succeed, and [1] holds the stream id.
        Object[] open = run(r -> aux.streamOpen(direction, peer, _handler, (e, id) -> r.set(e, id)));
        assertNull(open[0]);
        int id = (Integer) open[1];
        // The output buffer is the input length plus 1024 spare bytes; lengths[1] must equal the
        // input length, and lengths[2] is the output length used to trim.
        byte[] out = new byte[data.length + 1024];
        Object[] lengths = run(r -> aux.streamProcess(id, data, out, _handler, (e, in, length) -> r.set(e, in, length)));
        assertNull(lengths[0]);
        assertEquals((long) data.length, lengths[1]);
        assertNull(run(r -> aux.streamClose(id, _handler, e -> r.set(e)))[0]);
        return Arrays.copyOf(out, (int) (long) (Long) lengths[2]);
    }

    @Test
    public void backupRecoverPeersAndStreams() throws Exception {
        AuxiliaryAccessor aux = ApplicationEx.getApplication().getMcAuxiliary();
        AuxiliaryAccessor peer = new AuxiliaryAccessor(true);

        // The backup is taken before any provisioning, so recovering it later undoes the pairing.
        String recovery = (String) run(r -> aux.backup(_handler, (e, text) -> r.set(e, text)))[1];

        String own = (String) run(r -> aux.peerPropagate(_handler, (e, text) -> r.set(e, text)))[1];
        String other = (String) run(r -> peer.peerPropagate(_handler, (e, text) -> r.set(e, text)))[1];
        assertNull(run(r -> aux.peerProvision("camera", other, _handler, e -> r.set(e)))[0]);
        assertNull(run(r -> peer.peerProvision("phone", own, _handler, e -> r.set(e)))[0]);
        // Only "camera" was provisioned on aux, so "phone" reports false.
        assertEquals(true, run(r -> aux.peerSecured("camera", _handler, (e, secured) -> r.set(e, secured)))[1]);
        assertEquals(false, run(r -> aux.peerSecured("phone", _handler, (e, secured) -> r.set(e, secured)))[1]);

        byte[] plain = "GET /get_status.cgi?user=admin&pwd=secret".getBytes(StandardCharsets.UTF_8);
        byte[] packed = stream(aux, 1, "camera", plain);
        // The output differs from the input, the peer restores the exact bytes, and an empty peer
        // name gives output different from that for "camera".
        assertFalse(Arrays.equals(plain, packed));
        assertArrayEquals(plain, stream(peer, 2, "phone", packed));
        assertFalse(Arrays.equals(packed, stream(aux, 1, "", plain)));

        // recovering the backup taken before the provisioning forgets the peer
        assertNull(run(r -> aux.recover(recovery, _handler, e -> r.set(e)))[0]);
        assertEquals(false, run(r -> aux.peerSecured("camera", _handler, (e, secured) -> r.set(e, secured)))[1]);
        Object[] open = run(r -> aux.streamOpen(1, "camera", _handler, (e, id) -> r.set(e, id)));
        // After recovery, opening a stream to "camera" fails with MC-AUX-004 and id 0.
        assertTrue(((String) open[0]).contains("MC-AUX-004"));
        assertEquals(0, open[1]);
        // The text "damaged" is rejected with MC-AUX-001.
        assertTrue(((String) run(r -> aux.recover("damaged", _handler, e -> r.set(e)))[0]).contains("MC-AUX-001"));
    }
}
