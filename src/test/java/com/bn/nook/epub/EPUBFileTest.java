/*
 * Checks the ePub reader against small books built on the fly in a temporary folder. zip writes
 * name/text pairs as entries, and epub adds a container, a package document and one chapter,
 * followed by any extra entries a test passes. Each test opens the result with EPUBFile in
 * try-with-resources, so the book is closed even when an assertion fails, and then checks the
 * metadata, manifest, spine direction and entry streams it reports. The other cases cover a
 * package naming an external DTD, a zip with no package, and an encrypted chapter with no licence
 * read.
 */
package com.bn.nook.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EPUBFileTest {
    /**
     * A fresh folder for each test, deleted after it, so book files from different tests never
     * collide.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a zip of the given name/text pairs. */
    public static File zip(File file, String... namesAndTexts) throws IOException {
        // Closing the ZipOutputStream writes the zip's central directory; without the
        // try-with-resources the file would not read back as a zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Steps by two: even indexes are entry names and the odd index after each is its text,
            // so the array must hold an even count. With an odd count the last name has no text
            // and indexing it throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                // Texts are stored as UTF-8 bytes, the same charset read uses to decode them.
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Returns the same File so calls can nest, as in new EPUBFile(zip(...)).
        return file;
    }

    /** An ePub: container, OPF (title, content kind, two manifest items, right-to-left spine), one chapter, and more entries. */
    public static File epub(File file, String contentKind, String... more) throws IOException {
        // Copies the six fixed strings (three entries) into an array that also has room for the
        // extras; Arrays.copyOf pads the tail with nulls for arraycopy to fill. For example, two
        // extras (one entry) give 8 slots, with indexes 6 and 7 taking the extra name and text.
        String[] entries = Arrays.copyOf(new String[] {
            "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile"
                + " full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
            "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Sea Tales</dc:title>"
                + "<meta name=\"BNContentKind\" content=\"" + contentKind + "\"/></metadata><manifest>"
                + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/></manifest>"
                + "<spine page-progression-direction=\"rtl\"><itemref idref=\"c1\"/></spine></package>",
            "OEBPS/ch1.xhtml", "<html><body>Chapter one</body></html>"}, 6 + more.length);
        // Extras land after the chapter, so they can only add entries: reusing a fixed name would
        // make ZipOutputStream throw ZipException for a duplicate entry.
        System.arraycopy(more, 0, entries, 6, more.length);
        return zip(file, entries);
    }

    /**
     * Reads a whole stream as UTF-8; the try closes the caller's stream, since s is the same
     * object.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void plainEpubIsRead() throws Exception {
        try (EPUBFile book = new EPUBFile(epub(tmp.newFile("sea.epub"), "book"))) {
            // The package path must match the rootfile full-path given in container.xml.
            assertEquals("OEBPS/content.opf", book.getPackagePath());
            assertEquals("Sea Tales", book.getTitle());
            assertEquals("book", book.getBNContentKind());
            // Manifest hrefs come back resolved against the package's folder: ch1.xhtml under
            // OEBPS/content.opf becomes OEBPS/ch1.xhtml. Filtered by media type only the chapter
            // matches, while the unfiltered list holds both items.
            assertEquals(Arrays.asList("OEBPS/ch1.xhtml"), book.getManifestItems("application/xhtml+xml"));
            assertEquals(2, book.getManifestItems().size());
            // The spine's rtl value is compared through fromString, so any string form that maps
            // to rightToLeft passes.
            assertEquals(Meta.ReadingDirection.rightToLeft, Meta.ReadingDirection.fromString(book.getReadingDirection()));
            // No META-INF/encryption.xml entry was written, so no encryption is reported.
            assertFalse(book.usesEncryption());
            // An unencrypted entry streams back exactly the text that was zipped.
            assertEquals("<html><body>Chapter one</body></html>", read(book.getInputStream("OEBPS/ch1.xhtml")));
        }
    }

    @Test
    public void packageThatNamesItsDtdIsRead() throws Exception {
        // older books name the package DTD, which the book does not hold
        File file = zip(tmp.newFile("old.epub"), "META-INF/container.xml", "<container><rootfiles><rootfile"
                + " full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
            "content.opf", "<?xml version=\"1.0\"?>"
                + "<!DOCTYPE package PUBLIC \"+//ISBN 0-9673008-1-9//DTD OEB 1.2 Package//EN\" \"oebpkg12.dtd\">"
                + "<package><metadata><dc:title>Old Tales</dc:title><meta name=\"BNContentKind\" content=\"book\"/>"
                + "</metadata></package>");
        // The package declares no namespaces, not even for the dc prefix, and names a DTD the zip
        // lacks; the title and content kind must still be read.
        try (EPUBFile book = new EPUBFile(file)) {
            assertEquals("Old Tales", book.getTitle());
            assertEquals("book", book.getBNContentKind());
        }
    }

    @Test(expected = IOException.class)
    public void zipWithoutPackageIsNoEpub() throws Exception {
        // The constructor must throw IOException for a zip with no container; close is reached
        // only if construction succeeds, and then the test fails for want of the exception.
        new EPUBFile(zip(tmp.newFile("comic.cbz"), "001.png", "png")).close();
    }

    @Test
    public void encryptedEntryStaysClosedWithoutLicence() throws Exception {
        // The CipherReference marks OEBPS/ch1.xhtml as encrypted, and KeyInfo ties it to the
        // resource id urn:uuid:1, which the rights token also names.
        String encryption = "<encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\">"
                + "<EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes128-cbc\"/>"
                + "<KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><resource xmlns=\"http://ns.adobe.com/adept\">"
                + "urn:uuid:1</resource></KeyInfo><CipherData><CipherReference URI=\"OEBPS/ch1.xhtml\"/></CipherData>"
                + "</EncryptedData></encryption>";
        // A rights entry for the same resource id, appended after the chapter through epub's
        // extras.
        String rights = "<rights xmlns=\"http://ns.adobe.com/adept\"><licenseToken>"
                + "<encryptedKey>AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=</encryptedKey>"
                + "<resource>urn:uuid:1</resource><operatorURL>http://localhost/op</operatorURL>"
                + "<permissions><display/></permissions></licenseToken>"
                + "<licenseServiceInfo><certificate>AAAA</certificate></licenseServiceInfo></rights>";
        try (EPUBFile book = new EPUBFile(epub(tmp.newFile("locked.epub"), "book",
                "META-INF/encryption.xml", encryption, "META-INF/rights.xml", rights))) {
            assertTrue(book.usesEncryption());
            // Encryption is tracked per entry: the chapter is listed, while content.opf is not and
            // still opens.
            assertTrue(book.isEntryEncrypted("OEBPS/ch1.xhtml"));
            assertNull(book.getDocumentLicense());
            // With no licence, getInputStream answers null for the encrypted entry instead of its
            // raw bytes.
            assertNull(book.getInputStream("OEBPS/ch1.xhtml"));
            // no licence was read, so the checks answer as for a book that carries no rights
            assertTrue(book.isDisplayALlowed());
            // getPrintingMaxDPI returns a floating value, so assertEquals takes a delta, here 0
            // for an exact -1.
            assertEquals(-1, book.getPrintingMaxDPI(), 0);
            // An entry not listed in encryption.xml reads normally even in a book that has
            // encrypted entries.
            assertTrue(read(book.getInputStream("OEBPS/content.opf")).contains("Sea Tales"));
        }
    }
}
