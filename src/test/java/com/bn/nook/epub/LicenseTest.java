/*
 * Gives License a rights document whose token has a key, resource, operator and licence URLs and a
 * display permission but no signature, and expects createLicenseFromStream to answer null instead
 * of building a licence.
 */
package com.bn.nook.epub;

import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @Test
    public void licenceWithoutValidSignatureIsRefused() throws Exception {
        String xml = "<rights xmlns=\"http://ns.adobe.com/adept\"><licenseToken>"
                + "<encryptedKey>AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=</encryptedKey>"
                + "<resource>urn:uuid:1</resource><operatorURL>http://localhost/op</operatorURL>"
                + "<licenseURL>http://localhost/lic</licenseURL><permissions><display/></permissions>"
                + "</licenseToken><licenseServiceInfo><licenseURL>http://localhost/lic</licenseURL>"
                + "<certificate>MIIB\nAAAA</certificate></licenseServiceInfo></rights>";

        // The XML has no declaration, so its bytes are encoded as UTF-8, the XML default.
        assertNull(License.createLicenseFromStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }
}
