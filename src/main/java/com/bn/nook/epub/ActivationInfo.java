/*
 * Reads a device activation record and uses it to unlock a license's content key.
 * createActivationInfo parses activation.xml into a DOM and pairs it with a device fingerprint.
 * decryptEncryptionKey picks the first passHashList whose operatorURL equals the license's.
 * decryptLicenseWithPassHashList then decrypts each passHash with a key derived from the
 * fingerprint and offers it to the License until one is accepted.
 */
package com.bn.nook.epub;

import android.util.Log;

import com.adobe.adept.client.Base64Util;
import com.adobe.adept.client.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//This class contains the decoded information from an activation.xml file.
// The decryptEncryptionKey method uses the pass hashes it holds to unlock
// the content encryption key of a license read from rights.xml.

public class ActivationInfo {
	
	/**
	 * Fixed 16 bytes hashed after the fingerprint when deriving the pass-hash key; changing them
	 * changes every derived key.
	 */
	private final byte[] PASSHASHSECRET = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};   
	
	/**
	 * Starts the SHA-1 input in decryptPassHash, so a different fingerprint yields a different
	 * key.
	 */
	protected byte[] activationFingerprint;
	protected Document activationInfoDOM;
	private final static String TAG="ActivationInfo";
	/**
	 * Returns null when the file can't be opened or parsed. The assert only runs with assertions
	 * enabled; otherwise a document with another root is accepted and simply yields no
	 * passHashList later.
	 */
	public static ActivationInfo createActivationInfo(byte[] fingerprint, String activationFilePath) {
		InputStream actStream = null;
		Document actDoc = null;
		File actFile = new File(activationFilePath);
		
		try{
			actStream = new FileInputStream(actFile);
		}
		catch(FileNotFoundException e){
			Log.d(TAG, "activation.xml not found"+e.getMessage());
			return null;
		}
		
		try {
			actDoc = XMLUtil.parseXML(actStream);
		} catch (Exception e) {
			Log.d(TAG, "exception parsing activation.xml "+e.getMessage());
			return null;
		}
		assert(actDoc.getDocumentElement().getLocalName().equals("activationInfo"));
		return new ActivationInfo(fingerprint, actDoc);
	}
	
	/**
	 * Gives false at once for a license that reports a user or when there is no DOM. Only the
	 * first list with a matching operator URL is tried; if none of its pass hashes work, later
	 * lists are not examined.
	 */
	public boolean decryptEncryptionKey(License rightsDoc) {
		
		if(rightsDoc.getUser() != null)
			return false;
		
		if(activationInfoDOM == null)
			return false;
		
        NodeList pHL = activationInfoDOM.getDocumentElement().getElementsByTagNameNS("http://ns.adobe.com/adept", "passHashList");
        
        if(pHL.getLength() > 0) {        
            /*find the passhashlist that we're allowed to use for this license*/
            for(int i = 0; i< pHL.getLength(); i++) {        
            	Element passHash = (Element)pHL.item(i);
            	if(isValidPassHashListForLicense(passHash, rightsDoc))     {
            		return decryptLicenseWithPassHashList(rightsDoc, passHash);
            	} 
            }
        }

        return false;
	}
	
	/**
	 * Case-sensitive string equality; a null extracted URL never matches.
	 */
	protected boolean isValidPassHashListForLicense(Element passHashList, License rightsDoc)
    {
        /* check if the operator urls agree */
        String opURL = XMLUtil.extractAdeptElementText(passHashList, "operatorURL");
        
        if(opURL == null)
        	return false;

        return opURL.equals(rightsDoc.getOperatorURL());
    }
	
	/**
	 * Key is the first 16 of the 20 SHA-1 bytes over fingerprint then PASSHASHSECRET, since
	 * digest(input) adds its argument before finishing. The decoded text must be exactly 48 bytes:
	 * a 16-byte IV, then 32 bytes of AES-128-CBC ciphertext that unpad to 16 to 31 bytes of pass
	 * hash. Checked crypto failures, such as bad padding from a wrong fingerprint, return null.
	 */
	protected byte[] decryptPassHash(String base64EncryptedPassHashBytes) {
		
	     MessageDigest sha1;
	     byte[] passhash = null;
	     
	     try {
	     	sha1 = MessageDigest.getInstance("SHA-1");	
	     	sha1.update(this.activationFingerprint);
	     	byte[] phKeyDigest = sha1.digest(PASSHASHSECRET);
	     
	     	if(phKeyDigest == null || phKeyDigest.length < 16)
	     		return null;
	     		
	     	byte[] phKey = new byte[16];
	     	for(int i=0;i<16;i++) {
	     		phKey[i] = phKeyDigest[i];
	     	}
	     	
	     	SecretKeySpec passHashKey = new SecretKeySpec(phKey, "AES"); 
	     	
	     	byte[] cipherText = Base64Util.decode(base64EncryptedPassHashBytes);
	     	
	     	if(cipherText == null || cipherText.length != 48)
	     		return null;
	     		
	     	byte[] iv = new byte[16];
	     	for(int i=0;i<16;i++) {
	     		iv[i] = cipherText[i];
	     	}
	     	
	     	IvParameterSpec ips = new IvParameterSpec(iv);
	     	    
	     	byte[] message = new byte[32];
	         for(int i=0;i<32;i++) {
	             message[i] = cipherText[i+16];
	         }
	         
	         Cipher aesCipher;

	         aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	         aesCipher.init(Cipher.DECRYPT_MODE, passHashKey, ips);
	         
	         passhash = aesCipher.doFinal(message);
	         
	     } catch (NoSuchAlgorithmException e) {
	             return null;
	     } catch (NoSuchPaddingException e) {
	             return null;
	     } catch (InvalidKeyException e) {
	             return null;
	     } catch (InvalidAlgorithmParameterException e) {
	             return null;
	     } catch (IllegalBlockSizeException e) {
	             return null;
	     } catch (BadPaddingException e) {
	    	     return null;
	     }
	     
	     return passhash;
	}
	
	/**
	 * Pass hashes that fail to decrypt are skipped; the first the License accepts returns true.
	 */
	protected boolean decryptLicenseWithPassHashList(License rightsDoc, Element passHashList) {
		   
        NodeList pHL = passHashList.getElementsByTagNameNS("http://ns.adobe.com/adept", "passHash");

		if(pHL.getLength() > 0) {        
            /*try each pass hash until one unlocks the license key*/
			for(int i=0; i< pHL.getLength(); i++) {
	            Element passHashElement = (Element)pHL.item(i);
	            byte[] passHash = decryptPassHash(passHashElement.getTextContent());

	            if(passHash != null && rightsDoc.decryptKeyBytesWithPasshash(passHash)) {
	                return true;
	            }
			}
        }
        
        return false;
	}
	
    /**
     * The fingerprint array is stored by reference, so later changes to it by the caller alter the
     * derived key.
     */
    protected ActivationInfo(byte[] fingerprint, Document activation) {
        activationFingerprint = fingerprint;
        activationInfoDOM = activation;
        return;
    }
}
