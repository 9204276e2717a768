package com.bn.nook.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore$Docs;

import com.bn.cchash.CcHashProvider;
import com.bn.cloud.CloudStore;
import com.bn.cloud.SyncDownloadService;
import com.bn.docs.DocsProvider;
import com.bn.nook.affiledownloadservice.AFFileDownloadService;
import com.bn.nook.home.HomeScreen;
import com.bn.nook.shop.ShopProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

/**
 * The device around the app: before the app's own onCreate runs (as on the device, whose providers and
 * services are up before any app starts), this registers the stand-ins of stubs/ under the names the
 * device holds them by. Robolectric applies it to every test and to the start through
 * src/test/resources/robolectric.properties.
 */
@Implements(Application.class)
public class DeviceHost extends ShadowApplication {
    @RealObject private Application application;

    @Implementation
    protected void onCreate() {
        install(application);
    }

    /** Registers each stand-in of stubs/ with the app's process. */
    static void install(Application app) {
        installFont("/system/fonts/AscenderSans.ttf", "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        Robolectric.buildContentProvider(DocsProvider.class).create(MediaStore$Docs.AUTHORITY);
        Robolectric.buildContentProvider(ShopProvider.class).create("com.bn.nook.shop");
        Robolectric.buildContentProvider(CcHashProvider.class).create("cchash");
        CloudStore.start();
        app.registerReceiver(new SyncDownloadService(), SyncDownloadService.requests());
        app.registerReceiver(new HomeScreen(), HomeScreen.requests());
        Intent bind = new Intent(AFFileDownloadService.PACKAGE).setPackage(AFFileDownloadService.PACKAGE);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(AFFileDownloadService.PACKAGE, AFFileDownloadService.class.getName()),
                Robolectric.setupService(AFFileDownloadService.class).onBind(bind));
        // the device's data folders that the readers' launch writes to (util.ReaderUtils, setting "device.data")
        Path data = Paths.get(System.getProperty("device.data", System.getProperty("java.io.tmpdir") + "/device-data"));
        data.resolve("logs").toFile().mkdirs();
        data.resolve("books").toFile().mkdirs();
    }

    /** Puts a copy of a font of this machine (Debian's fonts-dejavu-core) where the device has its own. */
    private static void installFont(String devicePath, String hostPath) {
        Path font = Paths.get(devicePath);
        if (Files.exists(font)) {
            return;
        }
        try {
            Files.createDirectories(font.getParent());
            // copied beside it first and then moved, so that no build running at the same time reads half a font
            Path part = Files.createTempFile(font.getParent(), "font", ".part");
            Files.copy(Paths.get(hostPath), part, StandardCopyOption.REPLACE_EXISTING);
            Files.move(part, font, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
