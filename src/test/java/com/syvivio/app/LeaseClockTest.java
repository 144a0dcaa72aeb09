/*
 * Plain unit tests of LeaseClock timing, with no Android involved. valid stays true until the
 * lease runs out counted from the request time; it is cut short by the subscription end; and a
 * reply that comes too late after its request is refused.
 */
package com.syvivio.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeaseClockTest {
    @Test public void leaseHoldsOnTheElapsedClockUntilItsEnd() throws Exception {
        LeaseClock clock = new LeaseClock();
        assertFalse(clock.valid(0));
        // A 600 s lease (the subscription ends later) requested at 1 s and answered at 3 s.
        clock.accept(1_000, 1_600, 9_000, 1_000, 3_000);
        // 600 s counted from the request at 1_000 ms ends at 601_000, so 600_999 is the last valid
        // instant.
        assertTrue(clock.valid(3_000));
        assertTrue(clock.valid(600_999));
        assertFalse(clock.valid(601_000));
        clock.clear();
        assertFalse(clock.valid(3_000));
    }

    @Test public void theSubscriptionEndBoundsTheLeaseAndALateReplyIsStale() throws Exception {
        LeaseClock clock = new LeaseClock();
        // Subscription end 1_010 is only 10 s after 1_000, so from a request at 0, validity is
        // gone by 10_000.
        clock.accept(1_000, 1_600, 1_010, 0, 5_000);
        assertFalse(clock.valid(10_000));
        // A reply 600 s after its request is rejected as stale.
        assertThrows(LeaseClock.Stale.class, () -> clock.accept(1_000, 1_600, 9_000, 0, 600_000));
    }
}
