/*
 * Checks ContactView's picture handling with native graphics, so PNGs really decode and pixels can
 * be read. Each view is measured and laid out at 100×100. The photo download runs through the
 * app's file download service, and settle() waits for that service and then for the shown bitmap
 * to change. The tests cover the generic picture, the downloaded photo, the cache that gives a
 * second view the same bitmap instance, the size limit on that cache, and the drop-down mark.
 */
package com.bn.nook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.bn.nook.app.EncoreUIApplication;
import com.bn.nook.model.ContactInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private ContactView shown(ContactInfo contact) {
        // The exact 100×100 measure and layout give the view a real size before it is drawn or
        // loads a photo.
        ContactView view = new ContactView(activity, Robolectric.buildAttributeSet().build());
        view.setContactInfo(contact);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        return view;
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Bitmap picture(ContactView view) {
        // Assumes the view's drawable is a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private String photo(String name, int size) throws Exception {
        // A solid red square of the given side, written as PNG; the file URI is what the contact's
        // picture URL takes.
        Bitmap photo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toString();
    }

    /** Waits, as the view does, for the download service, then for the view's picture to change. */
    private static void settle(ContactView view) throws InterruptedException {
        // Waits at most 250 rounds of 20 ms, about 5 s. With a null view it waits only for the
        // download service, which is what the first test does before building any view.
        for (int i = 0; i < 250 && (EncoreUIApplication.getFileDownloadService() == null
                || view != null && picture(view) == ContactView.GENERIC_CONTACT_BITMAP); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void photoIsDownloadedShownAndOnlySmallOnesCached() throws Exception {
        settle(null);
        String small = photo("ann.png", 60);
        ContactView ann = shown(new ContactInfo.Builder().pictureUrl(small).create());
        // The download has not run yet, so the shared generic bitmap is still shown.
        assertSame(ContactView.GENERIC_CONTACT_BITMAP, picture(ann));
        settle(ann);
        // The point (30, 30) is the middle of the 60 px photo.
        assertEquals(Color.RED, picture(ann).getPixel(30, 30));
        // the same contact elsewhere shows at once from the cache
        assertSame(picture(ann), picture(shown(new ContactInfo.Builder().pictureUrl(small).create())));

        // the cache keeps pictures under 100 px a side only
        String large = photo("bob.png", 120);
        ContactView bob = shown(new ContactInfo.Builder().pictureUrl(large).create());
        settle(bob);
        // A 120 px photo is still shown at full size. The next view with the same URL gets only
        // the generic picture, so the photo was not cached.
        assertEquals(120, picture(bob).getWidth());
        assertSame(ContactView.GENERIC_CONTACT_BITMAP, picture(shown(new ContactInfo.Builder().pictureUrl(large).create())));
    }

    @Test
    public void genericPictureUntilAPhotoArrivesAndAMarkForSeveralEmails() {
        ContactView single = shown(new ContactInfo.Builder().create());
        // The URL names a file that was never written, so no photo can replace the generic one.
        ContactView several = shown(new ContactInfo.Builder().pictureUrl(new File(tmp.getRoot(), "none.png").toURI().toString())
                .setDropDown(true).create());
        assertSame(ContactView.GENERIC_CONTACT_BITMAP, picture(single));
        assertSame(ContactView.GENERIC_CONTACT_BITMAP, picture(several));

        // the drop-down mark goes into the bottom right corner only
        Bitmap plain = drawn(single);
        Bitmap marked = drawn(several);
        // Pixel (5, 5) in the top left is untouched by the mark, yet the two bitmaps still differ.
        assertEquals(plain.getPixel(5, 5), marked.getPixel(5, 5));
        assertFalse(plain.sameAs(marked));
    }
}
