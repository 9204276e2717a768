/*
 * Exercises the download service the application publishes, using file: URLs into a temporary
 * folder so no network is needed. A permanent download is awaited through its callback, checked
 * against the cache path and the file's bytes, and then removed. After that, a cancelled request
 * and a request for a missing file are issued together. waitUntil sleeps and idles the main looper
 * in turns, so work posted to the main thread runs while the test waits.
 */
package com.bn.nook.filedownloadservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bn.nook.app.EncoreUIApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds; the final assert makes a timeout fail
        // the test instead of letting it go on.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Records what the service answers; cancels the requests it is told to. */
    private static class Answers extends AFFileDownloadCallback {
        final List<String> answers = new ArrayList<>();
        private final boolean cancelled;

        Answers(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public synchronized void fileDownloadComplete(String url, String filePath) {
            answers.add("complete " + filePath);
        }

        @Override
        public synchronized void fileDownloadFailed(String url, String reasonText) {
            answers.add("failed");
        }

        @Override
        public boolean isCancelled(String key) {
            // The same flag for every key, so a cancelling Answers refuses all of its requests.
            return cancelled;
        }

        synchronized List<String> answers() {
            return new ArrayList<>(answers);
        }
    }

    @Test
    public void coverIsDownloadedThroughTheAppsServiceThenFoundAndRemoved() throws Exception {
        // the application binds the device's service at start and publishes it once connected
        waitUntil(() -> EncoreUIApplication.getFileDownloadService() != null);
        FileDownloadService service = EncoreUIApplication.getFileDownloadService();
        File cover = tmp.newFile("cover.png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(cover.toPath(), bytes);
        String url = cover.toURI().toString();

        Answers answers = new Answers(false);
        service.downloadPermFile(url, answers);
        waitUntil(() -> answers.answers().size() == 1);
        // isInCache gives the stored file's path, which the completion answer must name exactly.
        String path = service.isInCache(url);
        assertEquals(List.of("complete " + path), answers.answers());
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        service.removePerm(url);
        // After removePerm the cache lookup answers null.
        assertNull(service.isInCache(url));

        // a cancelled request never starts; an unreadable URL fails
        Answers cancelled = new Answers(true);
        service.downloadFile(url, cancelled);
        // The missing file reports to the first Answers, whose count goes from one to two when it
        // fails; the cancelled request reports to its own object, which must stay empty.
        service.downloadFile(new File(tmp.getRoot(), "missing.png").toURI().toString(), answers);
        waitUntil(() -> answers.answers().size() == 2);
        assertEquals("failed", answers.answers().get(1));
        assertTrue(cancelled.answers().isEmpty());
        // The cancelled request stored nothing, so the URL removed earlier is still absent from
        // the cache.
        assertNull(service.isInCache(url));
    }
}
