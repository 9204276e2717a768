/*
 * Stand-in for the DRM client library's XML helpers (com.adobe.adept.client.XMLUtil), handed on to
 * the JDK's XML parser. The licence signature check refuses every licence: no key is made for it
 * here, so no licence passes.
 */
package com.adobe.adept.client;

import java.io.InputStream;
import java.security.PublicKey;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XMLUtil {
    private static final String ADEPT_NS = "http://ns.adobe.com/adept";

    private XMLUtil() {}

    public static Document parseXML(InputStream stream) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(stream);
    }

    public static byte[] extractBinary(Element parent, String name) {
        String text = extractAdeptElementText(parent, name);
        return text == null ? null : Base64Util.decode(text);
    }

    public static String extractAdeptElementText(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && ADEPT_NS.equals(n.getNamespaceURI())
                    && name.equals(n.getLocalName())) {
                return n.getTextContent();
            }
        }
        return null;
    }

    public static boolean verifySignature(PublicKey key, Element signed) {
        return false;
    }
}
