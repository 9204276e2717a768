/*
 * Checks that ProductView shows a locker product's cover file, and the generic cover when the file
 * is missing. shownThumb() builds the product from a one-row cursor, waits for the cover to be set
 * on the main thread, and returns the drawable. Native graphics mode lets the PNG really decode,
 * so a pixel of the shown cover can be checked.
 */
package com.bn.nook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.drawable.ThumbDrawable;
import com.bn.nook.model.product.Products;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A locker row's product, shown in a ProductView; returns the thumb that its cover request set. */
    private static ThumbDrawable shownThumb(String thumbImage) throws InterruptedException {
        // The three columns the locker product is read from; the row gives a fixed EAN, product
        // type 1 and the cover path.
        MatrixCursor row = new MatrixCursor(new String[] {"ean", "product_type", "thumb_image"});
        row.addRow(new Object[] {"9780000000001", 1, thumbImage});
        // A new cursor sits before its first row, so it must be moved before the product is read
        // from it.
        row.moveToFirst();
        // The view is sized 100×150, and the cover request starts when it is built.
        ProductView view = new ProductView(RuntimeEnvironment.getApplication(),
                new BadgeInfo.Builder().create(Products.newLockerProductFromCursor(row)), 100, 150);
        final int[] set = {0};
        view.setImageThumbListener(new ProductView.ImageThumbListener() {
            @Override public void onImageDrawableSet() { set[0]++; }
            @Override public void onImageDrawableCleared() {}
        });
        // the cover loads off the UI thread and is set on it
        for (int i = 0; i < 250 && set[0] == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one set, so the returned drawable is the one the request produced.
        assertEquals(1, set[0]);
        return (ThumbDrawable) view.getDrawable();
    }

    @Test
    public void coverFileIsShownAndAMissingOneGivesTheGenericCover() throws Exception {
        Bitmap cover = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        File file = tmp.newFile("cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ThumbDrawable thumb = shownThumb(file.getPath());
        assertFalse(thumb.isGeneric());
        Bitmap shown = thumb.getBitmap();
        // The centre pixel is red, so the bitmap shown is the decoded cover rather than the
        // generic one.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // The file was never written, so the generic cover is set instead.
        assertTrue(shownThumb(new File(tmp.getRoot(), "missing.png").getPath()).isGeneric());
    }
}
