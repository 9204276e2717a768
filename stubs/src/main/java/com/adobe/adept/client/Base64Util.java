/*
 * Stand-in for the DRM client library's Base64 decoder (com.adobe.adept.client.Base64Util), handed
 * on to the JDK's (MIME form, so line breaks in the text are skipped).
 */
package com.adobe.adept.client;

import java.util.Base64;

public final class Base64Util {
    private Base64Util() {}

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
