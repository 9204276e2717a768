package com.bn.nook.host;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore$Docs;

import com.bn.cchash.CcHashProvider;
import com.bn.cloud.CloudStore;
import com.bn.cloud.SyncDownloadService;
import com.bn.docs.DocsProvider;
import com.bn.nook.affiledownloadservice.AFFileDownloadService;
import com.bn.nook.home.HomeScreen;
import com.bn.nook.shop.ShopProvider;
import com.bn.nook.util.Oauth;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device around the app: before the app's own onCreate runs (as on the device, whose providers and
 * services are up before any app starts), this registers the stand-ins of stubs/ under the names the
 * device holds them by. Robolectric applies it to every test and to the start through
 * src/test/resources/robolectric.properties.
 */
@Implements(Application.class)
public class DeviceHost extends ShadowApplication {
    /**
     * The application this shadow belongs to, set by Robolectric.
     */
    @RealObject private Application application;

    @Implementation
    protected void onCreate() {
        // Runs in place of Application.onCreate, so it runs on every application start, once per
        // test.
        install(application);
    }

    /** Registers each stand-in of stubs/ with the app's process. */
    static void install(Application app) {
        installFont("/system/fonts/AscenderSans.ttf", "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        // Created under the authorities the device uses, so the app's content URIs resolve to
        // these providers.
        Robolectric.buildContentProvider(DocsProvider.class).create(MediaStore$Docs.AUTHORITY);
        Robolectric.buildContentProvider(ShopProvider.class).create("com.bn.nook.shop");
        Robolectric.buildContentProvider(CcHashProvider.class).create("cchash");
        CloudStore.start();
        app.registerReceiver(new SyncDownloadService(), SyncDownloadService.requests());
        app.registerReceiver(new HomeScreen(), HomeScreen.requests());
        // The package name is both the action and the target package. A bind with an equal intent
        // gets the binder below at once.
        Intent bind = new Intent(AFFileDownloadService.PACKAGE).setPackage(AFFileDownloadService.PACKAGE);
        // onBind runs once here, so every bind gets the binder of this one service instance.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(AFFileDownloadService.PACKAGE, AFFileDownloadService.class.getName()),
                Robolectric.setupService(AFFileDownloadService.class).onBind(bind));
        // the device's data folders that the readers' launch writes to (util.ReaderUtils, setting "device.data")
        Path data = Paths.get(System.getProperty("device.data", System.getProperty("java.io.tmpdir") + "/device-data"));
        // mkdirs leaves existing folders alone, so repeated starts in one run go on.
        data.resolve("logs").toFile().mkdirs();
        data.resolve("books").toFile().mkdirs();
        // the SD card's root where the device mounts it, /sdcard (core.Constants.SD_CARD_FOLDER); unmounted until
        // a try mounts it
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard"));
        installPackage(app, "com.bn.nook.shop");
        // the social app, no network linked until a try links one (Oauth's settings in its own data folder)
        installPackage(app, Oauth.PACKAGE_SOCIAL);
    }

    /** An app of the device beside this one, with its own data folder (the shop's settings, read by Products). */
    private static void installPackage(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists(packageName).toString();
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Puts a copy of a font of this machine (Debian's fonts-dejavu-core) where the device has its own. */
    private static void installFont(String devicePath, String hostPath) {
        Path font = Paths.get(devicePath);
        // An existing file at the device path is kept as it is and never replaced.
        if (Files.exists(font)) {
            return;
        }
        try {
            Files.createDirectories(font.getParent());
            // copied beside it first and then moved, so that no build running at the same time reads half a font
            Path part = Files.createTempFile(font.getParent(), "font", ".part");
            // A missing host font throws NoSuchFileException here.
            Files.copy(Paths.get(hostPath), part, StandardCopyOption.REPLACE_EXISTING);
            Files.move(part, font, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Failures surface unchecked, so the application start fails rather than going on
            // without the font.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The device's package manager, which lists the options for an intent (util.LaunchUtils) where Robolectric's
     * answers none: the activities for each specific intent, then for the intent, each once, the caller left out.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class DevicePackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent,
                int flags) {
            // specifics may be null. The list is a copy because Arrays.asList is fixed-size and
            // the intent is appended.
            List<Intent> intents = new ArrayList<>(specifics == null ? new ArrayList<Intent>() : Arrays.asList(specifics));
            intents.add(intent);
            // Keyed by component, in insertion order. The first intent that yields an activity
            // decides its entry and place: one matched by specifics[0] and by intent shows once,
            // at the place of specifics[0].
            Map<ComponentName, ResolveInfo> options = new LinkedHashMap<>();
            for (Intent each : intents) {
                for (ResolveInfo option : queryIntentActivities(each, flags)) {
                    ComponentName name = new ComponentName(option.activityInfo.packageName, option.activityInfo.name);
                    // With a null caller equals is false, so nothing is left out.
                    if (!name.equals(caller)) {
                        options.putIfAbsent(name, option);
                    }
                }
            }
            return new ArrayList<>(options.values());
        }
    }
}
