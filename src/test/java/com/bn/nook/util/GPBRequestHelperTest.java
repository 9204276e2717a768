/*
 * Drives GPBRequestHelper against the in-process CloudStore, which holds one stored product. A
 * submit made before the helper is ready must throw. Once the main looper has run its queued work,
 * the same helper answers a real product-details request. Answers land in a one-slot queue, so the
 * test thread can wait for a callback that arrives on another thread.
 */
package com.bn.nook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.CloudStore;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsRequestV2;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsResponseV2;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GPBRequestHelperTest {
    @Test
    public void submitWaitsForTheServiceThenGetsTheCloudsAnswer() throws Exception {
        CloudStore.running().putProduct(ProductV2.newBuilder().setEan("9780000000024").addTitles("Tides").build());
        GPBRequestHelper helper = new GPBRequestHelper(RuntimeEnvironment.getApplication());
        final BlockingQueue<Object[]> answers = new ArrayBlockingQueue<>(1);
        try {
            // This callback must never run; if it did, it would fill the one-slot queue and the
            // later add would throw.
            helper.submit("ProductDetails", "2", new byte[0], (s, r, e) -> answers.add(new Object[] {s, r, e}));
            fail("submitted before the service was ready");
        } catch (ServiceUnavailableException e) {
            assertEquals("Service not ready", e.getMessage());
        }

        // Running the work queued on the main looper is what lets ready() report true below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.ready());
        helper.submit("ProductDetails", "2",
                ProductDetailsRequestV2.newBuilder().setEan("9780000000024").build().toByteArray(),
                (s, r, e) -> answers.add(new Object[] {s, r, e, Thread.currentThread()}));

        // Waits up to five seconds; on timeout poll returns null and the indexing below fails.
        Object[] found = answers.poll(5, TimeUnit.SECONDS);
        assertTrue(((BnCloudRequestStatus) found[0]).isOk());
        assertEquals("Tides", ProductDetailsResponseV2.parseFrom((byte[]) found[1]).getProduct().getTitles(0));
        assertNull(found[2]);
        // The callback records its own thread, showing the answer is delivered off the test
        // thread.
        assertNotSame(Thread.currentThread(), found[3]);
    }
}
