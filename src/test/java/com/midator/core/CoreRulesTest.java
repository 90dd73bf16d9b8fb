/*
 * Checks two core fronts that live in process-wide state: EVSettings, which reads one stored
 * string as a boolean, int, float or int array, and the EVPublisherSubscriber singleton, which
 * delivers each published code only to subscribers listing it. Delivery goes through the main
 * looper, so every publish is followed by idling it before the assertions. Subscribers.remove
 * takes each test subscriber off the bus when the test is done.
 */
package com.midator.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midator.MidaTor;
import com.midator.MidaTorProperties;
import com.midator.listeners.MidaTorListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The rules of the core's Java fronts: typed settings, and the event bus.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void typedSettings() {
        // One key serves every case, and each setString overwrites the value before it.
        String key = "test_setting";
        // The case-insensitive word true and any nonzero number, including a fraction such as 0.5,
        // read as true.
        for (String value : new String[]{"TRUE", "1", "0.5"}) {
            EVSettings.setString(key, value);
            assertTrue(value, EVSettings.getBoolean(key));
        }
        // Only those forms count as true, so the other word yes reads false, just as false and 0
        // do.
        for (String value : new String[]{"false", "0", "yes"}) {
            EVSettings.setString(key, value);
            assertFalse(value, EVSettings.getBoolean(key));
        }

        // getInt truncates rather than rounds (3.9 gives 3) and accepts exponent notation (1e3
        // gives 1000).
        EVSettings.setString(key, "3.9");
        assertEquals(3, EVSettings.getInt(key));
        EVSettings.setString(key, "1e3");
        assertEquals(1000, EVSettings.getInt(key));
        assertEquals(1000f, EVSettings.getFloat(key), 0);

        // A null value reads as an empty string and is not reported by containsKey. Numbers then
        // read as 0 for int, NaN for float and null for arrays, yet getSettings still lists the
        // key with an empty value.
        EVSettings.setString(key, null);
        assertEquals("", EVSettings.getString(key));
        assertFalse(EVSettings.containsKey(key));
        assertEquals(0, EVSettings.getInt(key));
        assertFalse(EVSettings.getBoolean("never_stored_setting"));
        assertTrue(Float.isNaN(EVSettings.getFloat(key)));
        assertNull(EVSettings.getIntArray(key));
        assertEquals("", EVSettings.getSettings().get(key));

        // Spaces around elements are dropped, but an empty element throws instead of being
        // skipped.
        EVSettings.setString(key, "1, 5,7");
        assertArrayEquals(new int[]{1, 5, 7}, EVSettings.getIntArray(key));
        EVSettings.setString(key, "1,,2");
        assertThrows(NumberFormatException.class, () -> EVSettings.getIntArray(key));
    }

    /**
     * Records each event it hears as the code, a space, then the params map's toString.
     */
    static class Subscriber implements EVPublisherSubscriber.EVSubscriber {
        final List<Integer> codes;
        final List<String> heard = new ArrayList<>();

        Subscriber(Integer... codes) {
            this.codes = Arrays.asList(codes);
        }

        public void handleEvent(int code, Map<String, String> params) {
            heard.add(code + " " + params);
        }

        public List<Integer> getSubscriptions() {
            return codes;
        }
    }

    @Test
    public void eventsReachOnlyTheirSubscribers() throws Exception {
        MidaTor midaTor = new MidaTor(RuntimeEnvironment.getApplication(), (MidaTorListener) null, new MidaTorProperties());
        // One subscriber wants only 170, the other wants both 171 and 170.
        Subscriber began = new Subscriber(170), completed = new Subscriber(171, 170);
        EVPublisherSubscriber bus = EVPublisherSubscriber.getInstance();
        bus.addSubscriber(began);
        bus.addSubscriber(completed);
        // The second add of the same subscriber still yields a single delivery per event, as the
        // later assertion shows.
        bus.addSubscriber(began);

        bus.publishEvent(171, Collections.singletonMap("key", "value"));
        // Publishing without params delivers an empty map, which prints as {}.
        bus.publishEvent(170);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[170 {}]", began.heard.toString());
        assertEquals("[171 {key=value}, 170 {}]", completed.heard.toString());

        // After removal the first subscriber's count stays at 1 while the other's grows to 3.
        bus.removeSubscriber(began);
        bus.publishEvent(170);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, began.heard.size());
        assertEquals(3, completed.heard.size());
        // The MidaTor is passed as a subscriber too, so it leaves the bus with the other one.
        Subscribers.remove(completed, midaTor);

        // A dropped bus that is collected after a new one took its place leaves the new one working.
        EVPublisherSubscriber newBus = EVPublisherSubscriber.getInstance();
        assertNotSame(bus, newBus);
        newBus.addSubscriber(began);
        // Calling finalize on the old instance by hand plays its collection; the new bus must
        // still deliver afterwards.
        bus.finalize();
        newBus.publishEvent(170);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, began.heard.size());
        Subscribers.remove(began);
    }
}
