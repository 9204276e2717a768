/*
 * Reads a signed license XML document and builds a License from it. Before building, it checks
 * that the license-service certificate verifies against the bundled root certificate, that both
 * licenseURL values match that certificate's common name, and that the token's signature verifies.
 * createLicenseFromStream is the only path that builds an instance, and the constructor fixes the
 * permission flags through parsePermissions. decryptKeyBytesWithPasshash must then succeed before
 * getDecryptedKeyBytes returns anything but null. It decrypts the stored key with AES-CBC, using
 * the first 16 bytes of the pass hash as the key.
 */
package com.bn.nook.epub;

import com.adobe.adept.client.Base64Util;
import com.adobe.adept.client.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <ul>
 * <li> Models a DRM license. </li>
 * <li> Parses it from XML and decrypts the key bytes with a pass hash. </li>
 * </ul>
 * <ul>
 * <li> does not handle shared licenses </li>
 * </ul>
 */

public class License {
    private String resourceID;
    /**
     * Kept as received: the first 16 bytes are the CBC IV and the rest is the ciphertext, split
     * that way in decryptKeyBytesWithPasshash.
     */
    private byte[] encryptedKeyBytes;
    /**
     * Null until decryptKeyBytesWithPasshash succeeds, which is what decryptedKeyBytesReady tests.
     */
    private byte[] decryptedKeyBytes;
    private String operator;
    private String userID; //null means exclusive (deviceLicense)
    /**
     * canView, canCopy, printDPI and canTTS are set only by parsePermissions during construction
     * and have no setters.
     */
    private boolean canView;
    private boolean canCopy;
    private double printDPI; //0 means canPring == false, -1 means unlimted printing, >0 means max printing dpi
    private boolean canTTS;

    /**
     * Returns null instead of throwing in these cases: a wrong root element, a missing
     * licenseToken, licenseServiceInfo or permissions element, a failed signature check, or an
     * empty key, resource or operator URL. Only errors from XML parsing or from the constructor
     * escape as exceptions.
     */
    public static License createLicenseFromStream( InputStream stream ) throws Exception {
        Document doc = XMLUtil.parseXML( stream );
        Element rights = doc.getDocumentElement();

        // The root must be a rights element in the namespace checked here, otherwise the stream is
        // not treated as a license.
        if ( !rights.getLocalName().equals( "rights" )  || !rights.getNamespaceURI().equals( "http://ns.adobe.com/adept" )  ) {
            return ( null );
        }

        Element licenseToken = getFirstChildByName( rights, "licenseToken" );
        if ( licenseToken == null ) {
            return ( null );
        }        

        Element licenseServiceInfo = getFirstChildByName( rights, "licenseServiceInfo" );
        if ( licenseServiceInfo == null ) {
            return ( null );
        }        

        // The signature is checked before any field is read, so no License is built from a token
        // that failed validation.
        if ( !validateLicenseSignature( licenseToken, licenseServiceInfo ) ) {
            return ( null );
        }

        byte[] encryptedKeyBytes = XMLUtil.extractBinary( licenseToken, "encryptedKey" );
        if ( ( encryptedKeyBytes == null ) || ( encryptedKeyBytes.length <= 0 ) ) {
            return ( null );
        }

        String resourceID = XMLUtil.extractAdeptElementText( licenseToken, "resource" );
        if ( ( resourceID == null ) || ( resourceID.length() == 0 ) ) {
            return ( null );
        }

        // A non-null user later makes decryptKeyBytesWithPasshash refuse, since only the user-less
        // case is decrypted there.
        String user = XMLUtil.extractAdeptElementText( licenseToken, "user" );
        // note: user may be null and still be valid

        String operator = XMLUtil.extractAdeptElementText( licenseToken, "operatorURL" );
        if ( ( operator == null ) || ( operator.length() == 0 ) ) {
            return ( null );
        }

        // getFirstChildByName searches all descendants, so a permissions element nested deeper
        // under licenseToken is also accepted.
        Element permissions = getFirstChildByName( licenseToken, "permissions" );
        if ( permissions == null ) {
            return ( null );
        }

        return( new License( resourceID, encryptedKeyBytes, operator, user, permissions ) );
    }

    public String getUser() {
        return ( userID );
    }
    public String getOperatorURL() {
        return ( operator );
    }
    public byte[] getDecryptedKeyBytes() {
        return ( decryptedKeyBytes );
    }
    public boolean decryptedKeyBytesReady() {
        return ( ( decryptedKeyBytes != null ) ? true : false );
    }
    public boolean isDisplayAllowed() {
        return canView;
    }
    public boolean isCopyAllowed() {
        return canCopy;
    }
    public boolean isTTSAllowed() {
        return canTTS;
    }
    public double getPrintingMaxDPI() {
        return ( printDPI ); //0 means not allowed, -1 means unlimited, > 0 means maxDPI
    }

    public String getResourceID() {
        return resourceID;
    }

    /**
     * Stores the key and returns true only when there is no user, display is granted, the hash has
     * at least 16 bytes, and decryption yields at least 16 bytes. Every other case returns false
     * and leaves decryptedKeyBytes unchanged.
     */
    public boolean decryptKeyBytesWithPasshash( byte[] passHash ) {
        if ( userID != null ) {
            return ( false ); //simple implementation: doesn't support shared licenses
        }

        if ( !canView ) {
            return ( false ); //can only "view"
        }

        if ( ( passHash == null ) || ( passHash.length < 16 ) ) {
            return( false ); //passhash is expected to be 16 bytes
        }

        /* key is the first 16 bytes of hash */
        byte[] key = new byte[16];
        // Only the first 16 bytes are used, which gives an AES-128 key; any further bytes of a
        // longer hash are ignored.
        for ( int i = 0 ; i < 16 ; i++ ) {
            key[i] = passHash[i];
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec( key, "AES" );

        /* iv is the first 16 bytes of encryptedKeyBytes */
        byte[] iv = new byte[16];
        for ( int j = 0 ; j < 16 ; j++ ) {
            iv[j] = encryptedKeyBytes[j];
        }
        IvParameterSpec ivSpec = new IvParameterSpec( iv );

        /* cypherText is the rest of the  encryptedKeyBytes - iv  */
        int cipherTextLength = encryptedKeyBytes.length - 16;
        // Example: a 48-byte encryptedKeyBytes gives 32 bytes of ciphertext, two whole AES blocks.
        // A length that is not a multiple of 16 makes doFinal throw, which returns false below.
        byte[] cipherText = new byte[ cipherTextLength ];
        for ( int i = 0 ; i < cipherTextLength ; i++ ) {
            cipherText[i] = encryptedKeyBytes[16 + i];
        }

        byte[] returnEncryptionKeyBytes = null;
        try {
            Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
            cipher.init( Cipher.DECRYPT_MODE, secretKeySpec, ivSpec );
            // Any exception from getInstance, init or doFinal, including a padding failure from a
            // wrong key, makes the method return false.
            returnEncryptionKeyBytes = cipher.doFinal( cipherText );
        } catch( Exception e ) {
            return ( false );
        }

        // A plaintext shorter than 16 bytes is not accepted as a key.
        if ( ( returnEncryptionKeyBytes == null) || ( returnEncryptionKeyBytes.length < 16 ) ) {
            return false;
        }

        decryptedKeyBytes = returnEncryptionKeyBytes;

        return( true );
    }
    /**
     * Returns false for every input, so only the pass-hash path can fill decryptedKeyBytes.
     */
    public boolean decryptKeyBytesWithUserCredential( byte[] pks12bytes, byte[] password ) {
        return ( false );
    }

    /**
     * Returns the first descendant, in document order, whose tag name equals childName. It returns
     * null when parent is null or when no element matches.
     */
    protected static Element getFirstChildByName( Element parent, String childName ) {
        if ( parent == null ) {
            return( null );
        }
        NodeList list = parent.getElementsByTagName( childName ); // returns all children in the tree recursively
        if ( list.getLength() <= 0 ) {
            return( null );
        }
        Element retval = (Element)list.item( 0 );
        if ( retval.getNodeName().equals( childName ) ) {
            return( retval );
        }
        return( null );
    }

    /**
     * Returns true only when four checks all pass. First, the base64 certificate under
     * licenseServiceInfo must verify against the root certificate's public key. Second, the
     * licenseURL text under licenseServiceInfo must equal the one under licenseToken. Third, that
     * URL must equal the certificate subject's CN. Fourth, XMLUtil.verifySignature must accept
     * licenseToken with the certificate's public key.
     */
    protected static boolean validateLicenseSignature( Element licenseToken, Element licenseServiceInfo )  {
        boolean result = false;
        try {
            Element cert = getFirstChildByName( licenseServiceInfo, "certificate" );
            // If the certificate element is missing, cert is null and the resulting
            // NullPointerException reaches the catch, giving false. The licenseURL lookups below
            // behave the same way.
            String certS = cert.getTextContent();
            InputStream pemStream = new ByteArrayInputStream( Base64Util.decode( certS ) );

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cacert = (X509Certificate)cf.generateCertificate( pemStream );

            InputStream s = new ByteArrayInputStream( ADEPT_ROOT_CERT_BYTES );
            X509Certificate adeptCert = (X509Certificate)cf.generateCertificate( s );
            // verify throws if the certificate was not signed by the root key, which also ends in
            // false.
            cacert.verify( adeptCert.getPublicKey() );

            Element infoServiceURL = getFirstChildByName( licenseServiceInfo, "licenseURL" );
            String infoServiceURLText = infoServiceURL.getTextContent();

            Element licenseServiceURL = getFirstChildByName( licenseToken, "licenseURL" );
            String licenseServiceURLText = licenseServiceURL.getTextContent();

            Principal sbjt = cacert.getSubjectDN();
            // getNamePart matches keys case-sensitively, so the lower-case key is tried when the
            // upper-case one is absent.
            String cn = getNamePart(sbjt, "CN"); // common Name 
            if ( cn == null ) {
                cn = getNamePart(sbjt, "cn");
            }

            // compareTo demands exact, case-sensitive equality, with no trimming of whitespace
            // around the URL text.
            if ( ( infoServiceURLText == null ) || ( licenseServiceURLText == null) || (cn == null) ) {
                result = false;
            } else if ( infoServiceURLText.compareTo(licenseServiceURLText) != 0 ) {
                result = false;
            } else if ( infoServiceURLText.compareTo( cn) != 0 ) {
                result = false;
            } else {
                PublicKey publicKey = cacert.getPublicKey();
                result = XMLUtil.verifySignature(publicKey,licenseToken);
            }
        } catch( Exception e ) {
            System.out.println( e );
            result = false;
        }
        return ( result );
    }

    /**
     * Finds namePart followed by '=' in principal.getName() and returns the text up to the next
     * comma, with no trimming. For example, "CN=svc,OU=X" with "CN" gives "svc". It returns null
     * when the key is absent or no comma follows the value.
     */
    protected static String getNamePart( Principal principal, String namePart ) {
        String value = null;
        String name = principal.getName();
        String temp = namePart + "=";
        int start =  name.indexOf(temp);
        if (start == -1) {
            value = null;
        } else {
            start += temp.length();
            int end = name.indexOf(',',start);
            if ( end == -1 ) {
                value = null;
            } else {
                value = name.substring(start,end);
            }
        }
        return ( value );
    }

    /**
     * Used for display, excerpt and play. An element with no child elements grants the right. Each
     * child element must be an until whose date has not yet passed. Any other child element, an
     * unparseable date or a past date gives false.
     */
    protected boolean parsePermission( Element perm ) {
        NodeList lst = perm.getChildNodes();
        if ( lst == null ) {
            return true; //no child means OK.
        } else if ( lst.getLength() < 1 ) {
            return true;
        }
        for ( int i = 0 ; i < lst.getLength() ; i++ ) {
            Node n = lst.item( i );
            if ( n.getNodeType() != Node.ELEMENT_NODE ) {
                continue;
            } else {
                String n_name = n.getNodeName();
                if ( n_name.compareTo( "until" ) != 0 ) {
                    return false;
                } else {
                    try {
                        // getDateInstance uses the default style and locale, so the text must
                        // follow that locale's date format. parse reads a leading date and need
                        // not consume the whole string.
                        Date exp = DateFormat.getDateInstance().parse( n.getTextContent() );
                        Date now = new Date( System.currentTimeMillis() );
                        // exp is the start of the parsed day in the default time zone, so the
                        // right lapses at the first moment of that day.
                        if ( now.after( exp ) ) {
                            return false;
                        }
                    } catch( Exception e ) {
                        return ( false );
                    }
                }
            }
        }
        return ( true );
    }

    /**
     * Starts at -1, meaning unlimited. A past or unparseable until, or any child element other
     * than until and MaxDPI, gives 0. Each MaxDPI replaces the limit, so the last one wins. For
     * example, a print element holding MaxDPI 300 gives 300, and an empty print element gives -1.
     */
    protected double parsePrintPermission( Element perm ) {
        double maxDPI = -1.0;
        NodeList lst = perm.getChildNodes();
        if ( lst == null ) {
            return ( maxDPI ); //-1.0 means unlimited print
        } else if ( lst.getLength() < 1 ) {
            return ( maxDPI ); //-1.0 means unlimited print
        }
        for ( int i = 0 ; i < lst.getLength() ; i++ ) {
            Node n = lst.item( i );
            if ( n.getNodeType() != Node.ELEMENT_NODE ) {
                continue;
            } else {
                String n_name = n.getNodeName();
                if ( n_name.compareTo( "until" ) == 0 ) {
                    try {
                        Date exp = DateFormat.getDateInstance().parse( n.getTextContent() );
                        Date now = new Date( System.currentTimeMillis() );
                        if ( now.after( exp ) ) {
                            return 0.0; //print not allowed
                        }
                    } catch( Exception e ) {
                        return ( 0.0 ); //print not allowed
                    }
                } else if ( n_name.compareTo( "MaxDPI" ) == 0 ) {
                    // The text goes through Double parsing, so surrounding whitespace is accepted.
                    // Any NumberFormatException is not caught here.
                    maxDPI = ( new Double( n.getTextContent() ) ).doubleValue();
                } else {
                    return ( 0.0 ); //print not allowed
                }
            }
        }
        return ( maxDPI );
    }

    /**
     * Each right is re-evaluated only while it is still unset, so repeated elements of one kind
     * combine like an OR. One valid display element enables viewing even if another display
     * element has expired. For print, a later element is consulted only while printDPI is still 0.
     * Unrecognised names are skipped.
     */
    protected void parsePermissions( Element permissions ) {
        NodeList lst = permissions.getChildNodes();
        if ( ( lst == null ) || ( lst.getLength() <= 0 ) ) {
            return;
        }

        for ( int i = 0 ; i < lst.getLength() ; i++ ) {
            Node n = lst.item( i );
            if ( n.getNodeType() != Node.ELEMENT_NODE ) {
                continue;
            }
            String n_name = n.getNodeName();

            if ( n_name.compareTo("display") == 0 ) {
                if ( !canView ) {
                    canView = parsePermission( (Element)n );
                }
            } else if ( n_name.compareTo("excerpt" ) == 0 ) {
                if ( !canCopy ) {
                    canCopy = parsePermission( (Element)n );
                }
            } else if ( n_name.compareTo( "print" ) == 0 ) {
                if ( printDPI == 0 ) {
                    printDPI = parsePrintPermission( (Element)n );
                }
            } else if ( n_name.compareTo("play") == 0 ) {
                if ( !canTTS ) {
                    canTTS = parsePermission( (Element)n );
                }
            }
        }
    }

    /**
     * Every right is denied before parsePermissions runs, so permissions with no recognised child
     * leave the license unable to view, copy, print or use play.
     */
    protected License( String resourceID, byte[] encryptedKeyBytes, String operator, String userID, Element permissions ) {
        this.resourceID = resourceID;
        this.encryptedKeyBytes = encryptedKeyBytes;
        this.decryptedKeyBytes = null;
        this.operator = operator;
        this.userID = userID;
        this.canView = false;
        this.canCopy = false;
        this.printDPI = 0.0; //default: not allowed to print
        this.canTTS = false;
        parsePermissions( permissions );
    }

    /**
     * Root certificate bytes that validateLicenseSignature parses with CertificateFactory to check
     * the license-service certificate.
     */
    protected static final byte[] ADEPT_ROOT_CERT_BYTES = {
        48,-126,04,-8,48,-126,03,-32,-96,03,02,01,02,02,04,71,106,-72,90,48,13,06,
        9,42,-122,72,-122,-9,13,01,01,05,05,00,48,-127,-124,49,11,48,9,06,03,85,04,06,
        19,02,85,83,49,35,48,33,06,03,85,04,10,19,26,65,100,111,98,101,32,83,
        121,115,116,101,109,115,32,73,110,99,111,114,112,111,114,97,116,101,100,49,
        27,48,25,06,03,85,04,11,19,18,68,105,103,105,116,97,108,32,80,117,98,
        108,105,115,104,105,110,103,49,51,48,49,06,03,85,04,03,19,42,65,100,
        111,98,101,32,67,111,110,116,101,110,116,32,83,101,114,118,101,114,32,67,
        101,114,116,105,102,105,99,97,116,101,32,65,117,116,104,111,114,105,116,121,
        48,30,23,13,48,55,49,50,50,48,49,56,49,53,52,56,90,23,13,50,
        55,49,50,50,48,49,56,52,53,52,56,90,48,-127,-124,49,11,48,9,
        06,03,85,04,06,19,02,85,83,49,35,48,33,06,03,85,04,10,19,26,
        65,100,111,98,101,32,83,121,115,116,101,109,115,32,73,110,99,111,114,112,
        111,114,97,116,101,100,49,27,48,25,06,03,85,04,11,19,18,68,105,103,
        105,116,97,108,32,80,117,98,108,105,115,104,105,110,103,49,51,48,49,06,
        03,85,04,03,19,42,65,100,111,98,101,32,67,111,110,116,101,110,116,32,
        83,101,114,118,101,114,32,67,101,114,116,105,102,105,99,97,116,101,32,65,
        117,116,104,111,114,105,116,121,48,-126,01,34,48,13,06,9,42,-122,72,-122,
        -9,13,01,01,01,05,00,03,-126,01,15,00,48,-126,01,10,02,-126,01,01,
        00,-59,39,-29,-20,61,115,44,105,-31,00,104,-126,-68,47,-26,-30,106,74,-60,
        38,-43,82,30,-125,-84,-125,102,-80,20,88,54,-113,46,-73,-64,29,45,122,
        -05,-63,124,-124,-31,52,-12,-102,-52,18,56,-120,96,03,-102,-117,-46,-31,
        102,-75,-28,-78,91,38,-86,35,-17,01,-31,-55,81,35,-109,34,-84,113,-12,
        117,38,-63,-42,01,20,87,46,89,-3,-64,93,-6,22,-103,75,113,-60,51,
        39,123,-60,59,-47,-45,01,82,59,8,69,13,125,67,-74,33,49,28,-124,
        -34,121,-42,-52,111,30,-29,-67,112,-98,46,79,-8,-124,-56,-114,-100,-102,
        -51,41,47,-106,-92,-47,-53,-2,-110,-51,23,101,50,-21,-126,-44,-53,-6,
        8,108,-113,53,-128,-44,-118,26,60,94,-74,-39,-18,-98,-3,-48,-40,26,
        -40,-98,-96,105,-34,-123,-90,-80,113,18,111,-29,51,121,57,-6,-92,75,
        -29,92,16,37,-30,-24,-117,57,99,-63,37,110,62,103,20,-89,95,99,
        15,-119,15,122,05,-96,-53,107,-2,58,42,81,67,109,81,-83,-75,-113,
        -124,-33,-112,36,-4,-80,76,-17,-42,-83,80,-71,27,24,80,72,60,-44,
        33,-118,73,-19,-40,87,109,-2,-11,-3,-108,40,-63,124,-14,-54,55,
        02,03,01,00,01,-93,-126,01,110,48,-126,01,106,48,17,06,9,96,-122,
        72,01,-122,-8,66,01,01,04,04,03,02,00,07,48,-127,-83,06,03,85,
        29,31,04,-127,-91,48,-127,-94,48,-127,-97,-96,-127,-100,-96,-127,-103,-92,
        -127,-106,48,-127,-109,49,11,48,9,06,03,85,04,06,19,02,85,83,49,
        35,48,33,06,03,85,04,10,19,26,65,100,111,98,101,32,83,121,115,116,
        101,109,115,32,73,110,99,111,114,112,111,114,97,116,101,100,49,27,48,25,
        06,03,85,04,11,19,18,68,105,103,105,116,97,108,32,80,117,98,108,105,
        115,104,105,110,103,49,51,48,49,06,03,85,04,03,19,42,65,100,111,98,
        101,32,67,111,110,116,101,110,116,32,83,101,114,118,101,114,32,67,101,114,
        116,105,102,105,99,97,116,101,32,65,117,116,104,111,114,105,116,121,49,13,
        48,11,06,03,85,04,03,19,04,67,82,76,49,48,43,06,03,85,29,16,
        04,36,48,34,-128,15,50,48,48,55,49,50,50,48,49,56,49,53,52,56,
        90,-127,15,50,48,50,55,49,50,50,48,49,56,52,53,52,56,90,48,11,
        06,03,85,29,15,04,04,03,02,01,06,48,31,06,03,85,29,35,04,24,
        48,22,-128,20,-117,-18,-16,-127,96,-55,-94,-38,30,14,82,-63,88,12,04,-80,
        67,-9,-113,-24,48,29,06,03,85,29,14,04,22,04,20,-117,-18,-16,-127,
        96,-55,-94,-38,30,14,82,-63,88,12,04,-80,67,-9,-113,-24,48,12,06,
        03,85,29,19,04,05,48,03,01,01,-1,48,29,06,9,42,-122,72,-122,-10,
        125,07,65,00,04,16,48,14,27,8,86,54,46,48,58,52,46,48,03,02,
        04,-112,48,13,06,9,42,-122,72,-122,-9,13,01,01,05,05,00,03,-126,01,
        01,00,73,-19,04,-67,53,23,28,-18,-63,-55,115,-27,02,59,-63,45,-88,
        59,-126,58,89,120,-122,13,20,105,104,89,35,43,-83,-67,-64,-109,71,81,
        53,05,28,-81,02,-91,61,24,-120,53,-92,82,-58,103,-33,56,87,26,-11,
        -25,-44,8,-89,125,-27, -72,-54,-57,-59,42,64,71,53,-21,-48,50,-4,16,
        20,53,-23,66,23,-81,-33,115,-62,55,-19,-15,-125,70,57,-80,-31,84,26,
        15,-94,-27,59,01,-77,109,-9,-19,-56,109,119,23,105,-55,81,-70,-35,-107,
        81,87,-80,66,-112,27,127,-2,-51,57,-78,116,-65,-117,53,-125,124,07,-38,
        -37,-106,82,-67,-10,-97,00,-58,-102,54,00,-3,74,04,-25,07,-41,50,
        -111,43,63,-127,-74,36,-74,-18,25,-87,85,-21,28,32,99,122,-12,-29,
        -51,-27,96,32,-32,56,-100,69,104,-9,-76,42,-84,24,-57,69,-2,-102,
        -89,-82,-21,71,72,-90,06,-42,-64,-22,115,-2,114,-104,98,87,-121,39,
        75,-86,-9,-115,56,-103,-123,20,-100,105,-35,-107,101,-46,75,-86,56,110,
        116,11,-48,90,-86,-62,-48,74,-27,26,-128,-71,36,36,-51,-124,-26,30,
        84,-26,-46,-11,-104,-80,-3,-32,-64,-106,-71,-12,92,45,-9,-66,-117
    };

}
