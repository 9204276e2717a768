/*
 * Builds a product-details response with protobuf builders and round-trips it through its byte
 * form. It then hands the parsed product to ShopProviderHelper.storeProduct and inspects the last
 * insert recorded by Robolectric's shadow content resolver. The assertions fix how each message
 * field maps onto a shop products column.
 */
package com.bn.nook.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.bn.gpb.extras.Extras.ExtrasInfoV1;
import com.bn.gpb.extras.Extras.SupportInfoV1;
import com.bn.gpb.productinfo.ProductInfo.ContributorV1;
import com.bn.gpb.productinfo.ProductInfo.ImagePairV1;
import com.bn.gpb.productinfo.ProductInfo.ImageV1;
import com.bn.gpb.productinfo.ProductInfo.ProductTypeV1;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsResponseV2;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.nook.constants.ShopItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsMessageTest {
    @Test
    public void cloudAnswerIsStoredInShopColumns() throws Exception {
        ImagePairV1 shot = ImagePairV1.newBuilder()
                .setLargeImage(ImageV1.newBuilder().setUrl("L1"))
                .setSmallImage(ImageV1.newBuilder().setUrl("S1")).build();
        // Serializing and parsing back means storeProduct receives a product parsed from bytes,
        // not the built instance.
        byte[] answer = ProductDetailsResponseV2.newBuilder().setProduct(ProductV2.newBuilder()
                .setEan("9780000000017").setProductType(ProductTypeV1.EXTRA).addTitles("Chess")
                .addContributors(ContributorV1.newBuilder().setFirstName("Ann").setLastName("Lee"))
                .addContributors(ContributorV1.newBuilder().setFirstName("Bo").setLastName("Ng"))
                .setSubAuthDiscount("0.25").setImages(shot)
                .setExtrasInfo(ExtrasInfoV1.newBuilder().setVersionCode(7).addScreenshots(shot)
                        .setSupportInfo(SupportInfoV1.newBuilder().setEmail("help@example.org"))
                        .addSupportedDeviceVersions("1.0").addSupportedDeviceVersions("1.1")))
                .build().toByteArray();

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ShopProviderHelper.storeProduct(resolver, ProductDetailsResponseV2.parseFrom(answer).getProduct());

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver).getInsertStatements();
        // Only the last recorded insert is checked, so any earlier inserts made by storeProduct
        // are not examined.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        // The row URI is the products content URI with the EAN appended as a path segment.
        assertEquals(ShopItems.Products.CONTENT_URI + "/9780000000017", insert.getUri().toString());
        ContentValues cv = insert.getContentValues();
        // ProductTypeV1.EXTRA is stored as producttype 4.
        assertEquals(4, (int) cv.getAsInteger("producttype"));
        assertEquals("Chess", cv.getAsString("title"));
        // Each contributor is written as first name then last name, and the contributors are
        // joined with " and ".
        assertEquals("Ann Lee and Bo Ng", cv.getAsString("author"));
        // The thumbnail column takes the small image URL of the product's image pair, and the
        // discount string "0.25" is stored as the float 0.25.
        assertEquals("S1", cv.getAsString("imgthumburl"));
        assertEquals(0.25f, cv.getAsFloat("subauthdisc_value"), 0f);
        assertEquals(7, (int) cv.getAsInteger("extra_version_code"));
        assertEquals("help@example.org", cv.getAsString("extra_support_email"));
        // Screenshot URLs are the large then the small URL of each pair, each followed by one
        // space, hence the trailing space. Supported versions are joined with a comma and a space.
        assertEquals("L1 S1 ", cv.getAsString("extra_screenshot_urls"));
        assertEquals("1.0, 1.1", cv.getAsString("extra_supported_versions"));
    }
}
