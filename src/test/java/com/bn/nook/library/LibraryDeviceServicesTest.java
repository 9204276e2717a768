package com.bn.nook.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.cloud.CloudStore;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.gpb.sync.SyncGPB.DisplaytStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The library's jobs that the device's services carry out: sync, download, archive, delete, app updates, home. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDeviceServicesTest {
    private CloudStore cloud;
    private LibraryMainActivity library;

    @Before
    public void signIn() {
        cloud = CloudStore.running();
        cloud.setUser(1);
    }

    private void putBook(String ean, String title, String url) {
        cloud.putProduct(ProductV2.newBuilder().setEan(ean).addTitles(title).build());
        cloud.putLockerItem(new CloudStore.LockerItem(ean, 1, DisplaytStatus.ACTIVE, null, 0, url));
    }

    /** Idles the main looper until the condition holds, while the services work on their threads. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String header() {
        return ((TextView) library.findViewById(R.id.media_group_title)).getText().toString();
    }

    @Test
    public void initAndSyncButtonFillTheLibraryFromTheLockerWithTheSyncEventsShown() throws Exception {
        putBook("9780000000011", "First", null);
        library = Robolectric.buildActivity(LibraryMainActivity.class).setup().get();
        waitUntil(() -> header().equals("Books (1)"));

        putBook("9780000000012", "Second", null);
        final ImageView syncBtn = library.findViewById(R.id.sync_btn);
        final List<String> seen = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getIntExtra("com.bn.intent.extra.sync.event.status", -1) + " "
                        + (syncBtn.getDrawable() instanceof AnimationDrawable));
            }
        }, new IntentFilter("com.bn.nook.intent.action.sync.event"));
        syncBtn.performClick();
        waitUntil(() -> header().equals("Books (2)"));
        assertEquals(List.of("2 true", "0 false"), seen);
    }
}
