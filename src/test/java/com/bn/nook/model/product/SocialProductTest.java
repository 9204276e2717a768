/*
 * Checks Products.getSocialProduct. An EAN missing from the shop cache is fetched through a cloud
 * request handler, its fields are readable from the returned Product, and it is kept so that a
 * later call without a handler still finds it. An EAN the cloud does not know gives an invalid
 * Product and stores nothing.
 */
package com.bn.nook.model.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.CloudStore;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.productinfo.ProductInfo.ContributorV1;
import com.bn.gpb.productinfo.ProductInfo.ProductTypeV1;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.nook.model.QueryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialProductTest {
    @Test
    public void aProductNotInTheShopCacheIsFetchedFromTheCloudAndKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the product that the running CloudStore will answer with.
        CloudStore.running().putProduct(ProductV2.newBuilder().setEan("9780000000062")
                .setProductType(ProductTypeV1.EBOOK).addTitles("Harbour Lights").setOnlinePrice(4.5f).setSalesRank(12)
                .addContributors(ContributorV1.newBuilder().setFirstName("Ida").setLastName("Moss")).build());
        // A one-element array lets the anonymous callback hand the handler out, since captured
        // locals must be effectively final.
        final IBnCloudRequestHandler[] handler = new IBnCloudRequestHandler[1];
        BnCloudRequestManager.getRequestHandler(context, new IBnCloudRequestHandler.IUser() {
            @Override
            public void bnCloudRequestHandlerReady(IBnCloudRequestHandler h) {
                handler[0] = h;
            }

            @Override
            public void bnCloudRequestHandlerFailure() {
            }
        });
        // Idling the main looper runs any posted callbacks, so the ready callback has filled
        // handler[0] before it is used.
        shadowOf(Looper.getMainLooper()).idle();

        Product product = Products.getSocialProduct(context, "9780000000062", handler[0]);
        assertTrue(product.isValid());
        assertEquals("Harbour Lights", product.getTitle());
        assertEquals("Ida Moss", product.getAuthor());
        assertEquals(4.5f, product.getPrice(), 0f);
        assertEquals(12, product.getSalesRank());
        product.close();
        // The call with a null handler is expected to find the product in the shop cache, where
        // the first call stored it.
        Product cached = Products.getSocialProduct(context, "9780000000062", null);
        assertEquals("Harbour Lights", cached.getTitle());
        cached.close();

        Product unknown = Products.getSocialProduct(context, "9780000000079", handler[0]);
        assertFalse(unknown.isValid());
        unknown.close();
        assertNull(QueryHelper.queryShopProviderForEan(context, "9780000000079"));
    }
}
