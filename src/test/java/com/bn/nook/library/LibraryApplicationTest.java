/*
 * Checks that Robolectric creates the manifest's application as a LibraryApplication, and that its
 * start sets up the shared context, DAO, preferences and EAN cache and broadcasts the init sync
 * action.
 */
package com.bn.nook.library;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.bn.nook.app.EncoreApplication;
import com.bn.nook.util.LockerEanCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LibraryApplicationTest {

    @Test
    public void manifestApplicationIsCreatedWithItsContext() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LibraryApplication);
        assertSame(app, EncoreApplication.getContext());
        assertNotNull(LibraryApplication.getDao());
        assertNotNull(LibraryApplication.getPreferences());
        boolean initSync = false;
        // Scans every broadcast sent since start, because the order and number of the others are
        // not fixed; |= keeps a match once one is found.
        for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
            initSync |= "com.bn.nook.intent.action.init.sync".equals(sent.getAction());
        }
        assertTrue(initSync);
        assertTrue(LockerEanCache.isInitialized());
    }
}
