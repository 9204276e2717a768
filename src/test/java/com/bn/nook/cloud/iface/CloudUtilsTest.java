/*
 * Tests CloudUtils under Robolectric, checking the string forms it builds and the ContentValues
 * and broadcasts it writes. Author names are formatted into one string and split back. Cover URLs
 * are stored together with a derived local file name. Lend and sync requests are read back from
 * the broadcasts the application recorded.
 */
package com.bn.nook.cloud.iface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.bn.gpb.productinfo.ProductInfo.ContributorListV1;
import com.bn.gpb.productinfo.ProductInfo.ContributorV1;
import com.bn.gpb.productinfo.ProductInfo.ImagePairV1;
import com.bn.gpb.productinfo.ProductInfo.ImageV1;
import com.bn.gpb.productinfo.v2.ProductInfo.LibraryProductV2;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudUtilsTest {
    /**
     * Builds a contributor from its three name parts; the assertions below expect an empty part to
     * be left out together with its space.
     */
    private static ContributorV1 name(String first, String middle, String last) {
        return ContributorV1.newBuilder().setFirstName(first).setMiddleName(middle).setLastName(last).build();
    }

    @Test
    public void authorsAreJoinedWithCommasAndAFinalAndAndSplitBack() {
        // The first contributor has no middle name and the third has only a last name, so both
        // kinds of gap are covered.
        List<ContributorV1> three = List.of(name("Leo", "", "Tolstoy"), name("Anton", "P", "Chekhov"),
                name("", "", "Turgenev"));
        // With three names the first ones are joined by ", " and the last by " and "; the two-name
        // case through the ContributorListV1 overload below uses only " and ".
        assertEquals("Leo Tolstoy, Anton P Chekhov and Turgenev", CloudUtils.formatAuthor(three));
        assertEquals("Leo Tolstoy and Anton P Chekhov", CloudUtils.formatAuthor(
                ContributorListV1.newBuilder().addAllContributor(three.subList(0, 2)).build()));
        // getAuthorList splits on both separators and keeps the original order; an empty string
        // gives null, not an empty list.
        assertEquals(List.of("Leo Tolstoy", "Anton P Chekhov", "Turgenev"),
                CloudUtils.getAuthorList("Leo Tolstoy, Anton P Chekhov and Turgenev"));
        assertNull(CloudUtils.getAuthorList(""));

        ContentValues cv = new ContentValues();
        // Besides the joined names, the first contributor's last name is stored as the main
        // author's last name.
        CloudUtils.getAuthorValues(LibraryProductV2.newBuilder().addAllContributors(three).build(), cv);
        assertEquals("Leo Tolstoy, Anton P Chekhov and Turgenev", cv.getAsString("authors"));
        assertEquals("Tolstoy", cv.getAsString("mainAuthorLastName"));
        // A product without contributors writes a single space into "authors", replacing the
        // earlier value in the same ContentValues.
        CloudUtils.getAuthorValues(LibraryProductV2.getDefaultInstance(), cv);
        assertEquals(" ", cv.getAsString("authors"));
    }

    @Test
    public void coverUrlsAreStoredWithTheCoversLocalFile() {
        ContentValues cv = new ContentValues();
        // The large image goes to cover_image and the small one to thumb_image.
        CloudUtils.getImageURLs(ImagePairV1.newBuilder().setLargeImage(ImageV1.newBuilder().setUrl("https://img.invalid/l.jpg"))
                .setSmallImage(ImageV1.newBuilder().setUrl("https://img.invalid/s.jpg")).build(), cv);

        assertEquals("https://img.invalid/l.jpg", cv.getAsString("cover_image"));
        assertEquals("https://img.invalid/s.jpg", cv.getAsString("thumb_image"));
        // The local name is the large URL's String.hashCode in hex plus ".cache"; a hash of 255
        // would give "ff.cache".
        assertEquals("file:///data/data/com.bn.nook.affiledownloadservice/files/"
                + Integer.toHexString("https://img.invalid/l.jpg".hashCode()) + ".cache", cv.getAsString("local_cover_image"));
    }

    @Test
    public void lendAndSyncRequestsAreBroadcast() {
        // Robolectric's application records each broadcast it sends, so the four requests can be
        // read back afterwards.
        Application app = RuntimeEnvironment.getApplication();
        CloudUtils.sendLendOfferIntent(app, "E1", "friend@example.com", "enjoy", 1);
        CloudUtils.sendLendAcceptIntent(app, "E2");
        CloudUtils.sendLendRejectIntent(app, "E3");
        CloudUtils.syncLibraryCategory(app);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last four broadcasts are checked, in the order of the four calls; any earlier
        // ones are skipped.
        sent = sent.subList(sent.size() - 4, sent.size());
        assertEquals(CloudIntents.ACTION_BN_DO_LEND, sent.get(0).getAction());
        assertEquals("friend@example.com", sent.get(0).getStringExtra(CloudIntents.EXTRA_BN_DO_LEND_RECEPIENT));
        assertEquals("enjoy", sent.get(0).getStringExtra(CloudIntents.EXTRA_BN_DO_LEND_MESSAGE));
        // The getIntExtra default of 0 differs from the expected 1, so a missing extra fails the
        // check.
        assertEquals(1, sent.get(0).getIntExtra(CloudIntents.EXTRA_BN_LENDING_OP_PRODUCT_TYPE, 0));
        // Accept and reject carry only the EAN, under the lending-op EAN extra.
        assertEquals(CloudIntents.ACTION_BN_DO_ACCEPT_LEND, sent.get(1).getAction());
        assertEquals("E2", sent.get(1).getStringExtra(CloudIntents.EXTRA_BN_LENDING_OP_EAN));
        assertEquals(CloudIntents.ACTION_BN_DO_REJECT_LEND, sent.get(2).getAction());
        assertEquals("E3", sent.get(2).getStringExtra(CloudIntents.EXTRA_BN_LENDING_OP_EAN));
        // The sync request names its category as an int extra.
        assertEquals(CloudIntents.ACTION_BN_DO_SYNC, sent.get(3).getAction());
        assertEquals(SyncManagerIface.SYNC_CATEGORY_LIBRARY, sent.get(3).getIntExtra(CloudIntents.EXTRA_BN_DO_SYNC_CATEGORY, 0));
    }
}
