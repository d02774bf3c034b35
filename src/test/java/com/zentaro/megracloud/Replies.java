package com.zentaro.megracloud;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Test helper: makes one asynchronous call, runs the main looper until its completion arrived and
 * returns the completion's arguments.
 */
public class Replies {
    public interface Call {
        void start(Reply reply) throws Exception;
    }

    public static class Reply {
        volatile Object[] _values;

        public void set(Object... values) {
            _values = values;
        }
    }

    public static Object[] run(Call call) throws Exception {
        Reply reply = new Reply();
        call.start(reply);
        for (int i = 0; i < 250 && reply._values == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no completion", reply._values);
        return reply._values;
    }
}
