/*
 * Asks VipChecker about the replacement server's signed-in email, waits for the callback, and
 * expects a refusal along with an empty VIP list afterwards.
 */
package org.calmelio.analytics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.calmelio.analytics.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class VipCheckerTest {

    @Test
    public void theEmptyVipListRefusesTheSignedInEmail() throws Exception {
        ReplacementServer server = Host.start(RuntimeEnvironment.getApplication());
        // Carries the answer from the callback. Null means no answer yet, which is what the wait
        // polls on.
        AtomicReference<Boolean> vip = new AtomicReference<>();
        try {
            VipChecker.checkVip(server.email(), vip::set);
            Host.waitFor(() -> vip.get() != null);
        } finally {
            server.stop();
        }
        assertFalse(vip.get());
        assertEquals("", VipChecker.getVipList());
    }
}
