/*
 * Drives GenericPurchaseButton and ProductDownloadProgressBar through purchase, download and
 * install by sending, on the activity, the broadcasts the widgets listen for. Each test builds a
 * fresh activity whose content is a LinearLayout, and adds its widgets there. broadcast() idles
 * the main looper after each send, so every assert sees the state the receivers left. State passes
 * from one broadcast to the next in order, so steps such as processing, purchased, downloading and
 * read must come in the sequence the tests use.
 */
package com.bn.nook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;

import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.LockerEanCache;
import com.lorvoro.commonui.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * The widgets that follow a product through purchase, download and install, told by the broadcasts that the
 * shop and the download service send.
 */
@RunWith(RobolectricTestRunner.class)
public class PdiWidgetsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final PlatformIface.DownloadConsts pdi = PlatformIface.getImpl().DownloadConsts;
    private Activity activity;
    private LinearLayout screen;

    @Before
    public void setUp() throws Exception {
        // Each test is a new app process; the manager's callbacks of an earlier test's views went with it.
        Field callbacks = PurchaseDownloadInstallManager.class.getDeclaredField("mCallbackMap");
        // The field is private, so reflection must lift access before the map can be read and
        // cleared.
        callbacks.setAccessible(true);
        ((Map<?, ?>) callbacks.get(PurchaseDownloadInstallManager.getInstance())).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new LinearLayout(activity);
        activity.setContentView(screen);
    }

    private GenericPurchaseButton button(String ean, int productType) {
        GenericPurchaseButton button = new GenericPurchaseButton(activity, null);
        screen.addView(button);
        // The price passed here is the text shown while the product can be bought.
        button.reinitialize(ean, productType, "$4.99");
        return button;
    }

    private void broadcast(String action, String eanKey, String ean, Object... extras) {
        Intent intent = new Intent(action).putExtra(eanKey, ean);
        // Extras come as key/value pairs. Integer values are put as int extras and every other
        // value is cast to String, so any other type throws ClassCastException, and an odd count
        // runs past the array's end.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        activity.sendBroadcast(intent);
        // Receivers run on the main looper, so without idling the widgets would not have changed
        // yet.
        ShadowLooper.idleMainLooper();
    }

    /** The device has this app installed with a launcher entry. */
    static void launchable(ComponentName main) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registering both the activity and a MAIN/LAUNCHER filter lets the package's launch
        // intent resolve to this component.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    private String text(int resId) {
        return activity.getString(resId);
    }

    @Test
    public void buyConfirmsThenGoesToTheShopsPurchaseActivity() {
        GenericPurchaseButton button = button("9780000001401", 1);
        assertEquals("$4.99", button.getText().toString());
        assertTrue(button.isEnabled());

        // The first click only changes the text to ask for confirmation and starts nothing. The
        // second click starts the shop's purchase activity for a result.
        button.performClick();
        assertEquals(text(R.string.btn_confirm), button.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        button.performClick();
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.encore.intent.action.purchase", purchase.intent.getAction());
        assertEquals("9780000001401", purchase.intent.getStringExtra("product_details_ean"));
        assertEquals(7562, purchase.requestCode);
    }

    @Test
    public void periodicalBuyNowShowsItsDetails() {
        // Product type 2 shows "buy now" and opens the product details instead of a purchase.
        GenericPurchaseButton button = button("9780000001402", 2);
        assertEquals(text(R.string.btn_buy_now), button.getText().toString());
        button.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bn.nook.shop.action.show.details", details.getAction());
        assertEquals("9780000001402", details.getStringExtra("product_details_ean"));
    }

    @Test
    public void downloadedBookReadsInItsReader() throws Exception {
        // The locker EAN cache must be set up before the button takes the download broadcasts.
        LockerEanCache.initialize(activity);
        String ean = "9780000001403";
        GenericPurchaseButton button = button(ean, 1);
        broadcast("com.bn.nook.intent.action.do.purchase", "com.bn.intent.extra.do.purchase.ean", ean);
        assertEquals(text(R.string.btn_processing), button.getText().toString());
        // While processing, the button is disabled and drawn in the disabled text colour. The
        // colour returns to opaque black once the book can be read.
        assertFalse(button.isEnabled());
        assertEquals(0xFF616161, button.getCurrentTextColor());

        broadcast("com.bn.nook.intent.action.purchase.complete", "com.bn.intent.extra.purchase.ean", ean);
        assertEquals(text(R.string.btn_purchased), button.getText().toString());
        broadcast(pdi.ACTION_DOWNLOAD_REQUEST, pdi.EXTRA_REQ_EAN, ean);
        assertEquals(text(R.string.btn_downloading), button.getText().toString());

        File book = tmp.newFile("book.epub");
        broadcast(pdi.ACTION_POST_DOWNLOAD_BROADCAST, pdi.EXTRA_DOWNLOADED_EAN, ean,
                pdi.EXTRA_DOWNLOADED_PATH, book.getPath(), pdi.EXTRA_REQ_PRODUCT_TYPE, 1);
        assertEquals(text(R.string.btn_read), button.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals(0xFF000000, button.getCurrentTextColor());

        button.performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertEquals("file://" + book.getPath(), read.getDataString());
        assertEquals(ean, read.getStringExtra("product_details_ean"));
    }

    @Test
    public void installedAppOpens() {
        LockerEanCache.initialize(activity);
        String ean = "9780000001404";
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        launchable(game);
        GenericPurchaseButton button = button(ean, 4);

        // Product type 4 goes to "installing" after the download rather than to "read".
        broadcast(pdi.ACTION_POST_DOWNLOAD_BROADCAST, pdi.EXTRA_DOWNLOADED_EAN, ean,
                pdi.EXTRA_DOWNLOADED_PATH, "/cache/game.apk", pdi.EXTRA_REQ_PRODUCT_TYPE, 4);
        assertEquals(text(R.string.btn_installing), button.getText().toString());

        // Install result 1 with the installed package's name turns the button to "open", and the
        // click starts the package's launcher activity registered above.
        broadcast(pdi.ACTION_INSTALLATION_FINISHED, pdi.EXTRA_DOWNLOADED_EAN, ean,
                pdi.EXTRA_APP_PKG_NAME, game.getPackageName(), pdi.EXTRA_STALLATION_RESULTCODE, 1);
        assertEquals(text(R.string.btn_open), button.getText().toString());
        button.performClick();
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void progressBarShowsTheDownloadOfItsProduct() {
        String ean = "9780000001405";
        ProductDownloadProgressBar bar = new ProductDownloadProgressBar(activity);
        bar.updateBadgeInfo(new BadgeInfo.Builder().showDownloadProgress()
                .create(new ParcelableProduct.ManualBuilder().setEan(ean).setProductType(1).create()));
        screen.addView(bar);
        // The bar stays hidden until a download of its own EAN is requested.
        assertEquals(View.GONE, bar.getVisibility());

        broadcast(pdi.ACTION_DOWNLOAD_REQUEST, pdi.EXTRA_REQ_EAN, ean);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A request with no progress yet shows as an indeterminate bar.
        assertTrue(bar.isIndeterminate());

        // the first progress report moves the state to downloading and shows on the bar
        broadcast(pdi.ACTION_BROADCAST_PROGRESS_FOR_EAN, pdi.EXTRA_DOWNLOADING_EAN, ean,
                pdi.EXTRA_DOWNLOADING_PERCENT, 35);
        assertFalse(bar.isIndeterminate());
        assertEquals(35, bar.getProgress());

        // A failed download hides the bar again.
        broadcast(pdi.ACTION_BROADCAST_FAILED_DOWNLOAD, pdi.EXTRA_FAILED_EAN, ean);
        assertEquals(View.GONE, bar.getVisibility());
    }
}
