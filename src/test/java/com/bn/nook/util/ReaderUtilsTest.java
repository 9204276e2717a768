/*
 * Tests how ReaderUtils routes files to readers. Cases cover the search screen opening a viewed
 * file, launchReader choosing a target for each kind of file or folder, and MIME type lookup by
 * name pattern, folder contents and extension. The last case covers the credential prompt for a
 * protected epib. AsyncTask work runs inline and the main looper is idled after launches, so
 * started intents and broadcasts can be read right after each call. Files come from a temporary
 * folder, with epub and cbz archives built by EPUBFileTest helpers.
 */
package com.bn.nook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore$Docs;

import com.bn.nook.epub.EPUBFileTest;
import com.bn.nook.library.LibraryMainActivity;
import com.bn.nook.library.LibrarySearchActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ReaderUtilsTest {
    /**
     * A fresh folder for each test, deleted afterwards by the rule.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask background work runs on the calling thread, so it finishes before the next
        // statement; main-thread steps still wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void searchScreenOpensFileInItsReader() throws Exception {
        File pdf = tmp.newFile("Report.pdf");
        // Gives the file PDF bytes rather than leaving it empty.
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        ContentValues doc = new ContentValues();
        doc.put("_data", pdf.getPath());
        doc.put("title", "Report");
        // This Media row is the one whose date_last_accessed is polled at the end.
        app.getContentResolver().insert(MediaStore$Docs.Media.INTERNAL_CONTENT_URI, doc);

        // A VIEW intent with a file URI, as another app would send it, addressed to the search
        // screen.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)).setClass(app, LibrarySearchActivity.class);
        // Only create is run; the reader launch must already have happened by the time it returns.
        Robolectric.buildActivity(LibrarySearchActivity.class, view).create();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("file://" + pdf.getPath(), started.getDataString());
        assertEquals("application/pdf", started.getType());
        assertEquals("com.bn.nook.reader.activities.ReaderActivity", started.getComponent().getClassName());
        // The last broadcast is the reading announcement, and it carries the same MIME type as the
        // launch.
        Intent reading = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.bn.nook.launch.READING", reading.getAction());
        assertEquals("application/pdf", reading.getType());
        // The access date can be written after create returns, so the row is polled for up to five
        // seconds until it is nonzero.
        long deadline = System.currentTimeMillis() + 5000;
        long accessed = 0;
        while (accessed == 0 && System.currentTimeMillis() < deadline) {
            try (Cursor c = app.getContentResolver().query(MediaStore$Docs.Media.INTERNAL_CONTENT_URI,
                    new String[] {"date_last_accessed"}, "_data = ?", new String[] {pdf.getPath()}, null)) {
                c.moveToFirst();
                accessed = c.getLong(0);
            }
            Thread.sleep(20);
        }
        assertTrue(accessed > 0);
    }

    @Test
    public void eachKindGoesToItsLauncher() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).create().get();
        File comic = EPUBFileTest.zip(tmp.newFile("Heroes.cbz"), "001.png", "png");
        // A comic archive gets only a type and no component, so the system chooses the viewer; the
        // video is launched by its type with its file URI as data.
        ReaderUtils.launchReader(screen, "111", comic.getPath(), 0, null, null, false, true, false);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("application/cbz", started.getType());
        assertNull(started.getComponent());

        File video = tmp.newFile("Sea Clip.mp4");
        ReaderUtils.launchReader(screen, "112", video.getPath(), 0, null, null, false, true, false);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("video/mp4", started.getType());
        assertEquals(Uri.fromFile(video), started.getData());

        File ww = tmp.newFolder("ww");
        new File(ww, "magazine.xml").createNewFile();
        // A folder holding magazine.xml is announced by broadcast rather than started; its
        // broadcast is second to last because one more follows it.
        ReaderUtils.launchReader(screen, "222", ww.getPath(), false);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent wwLaunch = sent.get(sent.size() - 2);
        assertEquals("com.bn.nook.intent.action.launch.wwreader", wwLaunch.getAction());
        assertEquals(ww.getPath(), wwLaunch.getStringExtra("com.bn.nook.intent.extra.wwreader.issue.path"));

        File folio = tmp.newFolder("folio");
        // A folder holding Folio.xml goes to a fixed viewer entry, with the folder path wrapped in
        // args and folio tags as the data.
        new File(folio, "Folio.xml").createNewFile();
        ReaderUtils.launchReader(screen, "333", folio.getPath(), false);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("air.NookViewer.AppEntry", started.getComponent().getClassName());
        assertEquals("<args><folio>" + folio.getPath() + "</folio></args>", started.getDataString());

        File issue = tmp.newFolder("issue");
        // A folder with a publication subfolder is routed by action, with its path as issue_path.
        new File(issue, "publication").mkdir();
        ReaderUtils.launchReader(screen, "444", issue.getPath(), false);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.balthaser.android.reader.B3READER", started.getAction());
        assertEquals(issue.getPath(), started.getStringExtra("issue_path"));

        // An epub named with _drp and built with magazinedrp content is launched with type
        // application/rdge, unlike the application/drp that getMimeType gives from the name alone.
        File drp = EPUBFileTest.epub(tmp.newFile("Weekly_drp.epub"), "magazinedrp");
        ReaderUtils.launchReader(screen, "555", drp.getPath(), false);
        // This launch finishes on the main looper, so the looper is idled before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("application/rdge", started.getType());
        assertEquals("555", started.getStringExtra("product_details_ean"));
    }

    @Test
    public void mimeTypeByNamePatternFolderAndExtension() throws Exception {
        // Name patterns win over the extension: _drp before .epub gives drp and an EPIB marker
        // gives epib, while a bare drp.epub stays epub; uppercase extensions still match.
        assertEquals("application/drp", ReaderUtils.getMimeType("/b/Issue_drp.epub"));
        assertEquals("application/epib", ReaderUtils.getMimeType("/b/x-EPIB-2.EPUB"));
        assertEquals("application/epub", ReaderUtils.getMimeType("/b/drp.epub"));
        assertEquals("application/pdf", ReaderUtils.getMimeType("/b/Notes.PDF"));
        assertNull(ReaderUtils.getMimeType("/b/notes.xyz"));
        // A name without an extension is unsupported, and a folder whose publication entry is a
        // plain file has no MIME type.
        assertFalse(ReaderUtils.isSupportedFormat("/b/notes"));
        File b3c = tmp.newFolder("b3c");
        new File(b3c, "publication").createNewFile();
        assertNull(ReaderUtils.getMimeType(b3c.getPath()));
        // The first argument overrides the name: afs turns a PDF into amv, while none keeps the
        // type taken from the name.
        assertEquals("application/amv", ReaderUtils.getEffectiveMimeType("afs", "/b/Notes.pdf"));
        assertEquals("application/pdf", ReaderUtils.getEffectiveMimeType("none", "/b/Notes.pdf"));
        // With a null kind the boolean alone decides for a PDF, and the ofip kind makes even a
        // text file specific-reader-only.
        assertTrue(ReaderUtils.isOpenableWithSpecificReaderOnly(null, "/b/Notes.pdf", true));
        assertFalse(ReaderUtils.isOpenableWithSpecificReaderOnly(null, "/b/Notes.pdf", false));
        assertTrue(ReaderUtils.isOpenableWithSpecificReaderOnly("ofip", "/b/Notes.txt", false));
        // Reverse lookup of application/vnd.ms-excel yields xlt.
        assertEquals("xlt", ReaderUtils.getExtensionByMimeType("application/vnd.ms-excel"));
    }

    @Test
    public void protectedEpibAsksForCredentialsAndOpensNothing() throws Exception {
        // The device data root comes from the device.data property, falling back to a folder under
        // the temp directory, and it must match where the launch writes its config and log.
        File data = new File(System.getProperty("device.data", System.getProperty("java.io.tmpdir") + "/device-data"));
        File log = new File(data, "logs/epib_open_history.log");
        // Deleted so the open history holds only the opens made by this test.
        log.delete();
        LibraryMainActivity activity = Robolectric.buildActivity(LibraryMainActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        // Drains result launches made while the library screen set itself up, so later reads see
        // only this test's launches.
        while (screen.getNextStartedActivityForResult() != null) { }

        File plain = EPUBFileTest.epub(tmp.newFile("Open-epib.epub"), "");
        ReaderUtils.launchReader(activity, "666", plain.getPath(), false);
        shadowOf(Looper.getMainLooper()).idle();
        // A plain epib opens in the viewer entry, and a config pointing at its unpacked OEBPS
        // folder under books is written.
        Intent viewer = screen.getNextStartedActivityForResult().intent;
        assertEquals("app.com.book.fava.FavaApp.AppEntry", viewer.getComponent().getClassName());
        assertTrue(new String(Files.readAllBytes(new File(data, "books/config.xml").toPath()))
                .contains("<baseurl>books/Open-epib/OEBPS/</baseurl>"));

        // encryption.xml and rights.xml in META-INF make the epub protected, so opening it asks
        // for credentials with request code 1001 and does not log the path.
        File locked = EPUBFileTest.epub(tmp.newFile("Locked-epib.epub"), "", "META-INF/encryption.xml", "<encryption/>",
                "META-INF/rights.xml", "<rights/>");
        ReaderUtils.launchReader(activity, "777", locked.getPath(), false);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult ask = screen.getNextStartedActivityForResult();
        assertEquals("com.encore.intent.action.usercredentials", ask.intent.getAction());
        assertEquals(1001, ask.requestCode);
        assertFalse(Files.readAllLines(log.toPath()).contains(locked.getPath()));
        // Each of two more taps gives exactly one credentials request, with nothing else started
        // alongside it.
        for (int tap = 2; tap <= 3; tap++) {
            ReaderUtils.launchReader(activity, "777", locked.getPath(), false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1001, screen.getNextStartedActivityForResult().requestCode);
            assertNull(screen.getNextStartedActivityForResult());
        }
        // A plain book still opens in the viewer between prompts for the locked one.
        ReaderUtils.launchReader(activity, "666", plain.getPath(), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("app.com.book.fava.FavaApp.AppEntry",
                screen.getNextStartedActivityForResult().intent.getComponent().getClassName());
        ReaderUtils.launchReader(activity, "777", locked.getPath(), false);
        shadowOf(Looper.getMainLooper()).idle();
        ask = screen.getNextStartedActivityForResult();

        // Even an OK result carrying credentials leads only to another request with the same code.
        Intent creds = new Intent().putExtra("user_name", "reader").putExtra("credit_card", "4111111111111111");
        screen.receiveResult(ask.intent, Activity.RESULT_OK, creds);
        ShadowActivity.IntentForResult again = screen.getNextStartedActivityForResult();
        assertEquals(1001, again.requestCode);
        assertNull(screen.getNextStartedActivityForResult());

        // Cancelling ends the prompts; the locked path never enters the open history, while the
        // plain book's path does.
        screen.receiveResult(again.intent, Activity.RESULT_CANCELED, null);
        assertFalse(Files.readAllLines(log.toPath()).contains(locked.getPath()));
        assertTrue(Files.readAllLines(log.toPath()).contains(plain.getPath()));
    }
}
