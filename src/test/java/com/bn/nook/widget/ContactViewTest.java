package com.bn.nook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.bn.nook.model.ContactInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private ContactView shown(ContactInfo contact) {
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
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void genericPictureUntilAPhotoArrivesAndAMarkForSeveralEmails() {
        ContactView single = shown(new ContactInfo.Builder().create());
        ContactView several = shown(new ContactInfo.Builder().pictureUrl(new File(tmp.getRoot(), "none.png").toURI().toString())
                .setDropDown(true).create());
        assertSame(ContactView.GENERIC_CONTACT_BITMAP, picture(single));
        assertSame(ContactView.GENERIC_CONTACT_BITMAP, picture(several));

        // the drop-down mark goes into the bottom right corner only
        Bitmap plain = drawn(single);
        Bitmap marked = drawn(several);
        assertEquals(plain.getPixel(5, 5), marked.getPixel(5, 5));
        assertFalse(plain.sameAs(marked));
    }
}
