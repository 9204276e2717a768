/*
 * Holds what one EncryptedData element of encryption.xml says about an archive entry: its path,
 * how it is encrypted, and an optional key resource id. parse returns an object only when both a
 * path and a known algorithm are found.
 */
package com.bn.nook.epub;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//This class contains the encryption metadata for an item
//in the encryption.xml file from an EPUB file

public class ItemEncryptionInfo {
	protected String path;
	protected String resourceId;
	protected short encryptionMethod;

	/**
	 * These codes select the decoding branch in EPUBFile.getInputStream; parse never returns
	 * ALG_UNKNOWN.
	 */
	public static final short ALG_UNKNOWN = 0;
	public static final short ALG_AES128CBC = 1;
	public static final short ALG_FONT_ADOBE = 2;
	public static final short ALG_FONT_IDPF = 3;

	protected ItemEncryptionInfo(String resourcePath, short method, String resourceID) {
		path = resourcePath;
		encryptionMethod = method;
		resourceId = resourceID;
	}
	
	/**
	 * Element names match literally, so a prefixed name such as "enc:EncryptedData" is rejected.
	 * Only the first EncryptionMethod, CipherReference and resource found among the descendants
	 * are read. An unrecognised Algorithm leaves the method unknown and yields null. The resource
	 * id may be null.
	 */
	public static ItemEncryptionInfo parse(Element encryptedData) {
		if(!encryptedData.getNodeName().equals("EncryptedData")) {
    		return null;
    	}
    	
    	short method = ALG_UNKNOWN;
    	String path = null;
    	    	
    	NodeList emlist = encryptedData.getElementsByTagName("EncryptionMethod");
		
    	if(emlist.getLength() > 0) {        
	    	Element em = (Element)emlist.item(0);
    		String alg = em.getAttribute("Algorithm");
    		
    		if(alg.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc")) {
    			method = ALG_AES128CBC;
    		} else if(alg.equals("http://www.idpf.org/2008/embedding")) {
    			method = ALG_FONT_IDPF;
    		} else if(alg.equals("http://ns.adobe.com/pdf/enc#RC")) {
    			method = ALG_FONT_ADOBE;
    		}
    	}
		
    	NodeList cdlist = encryptedData.getElementsByTagName("CipherData");

    	if(cdlist.getLength() > 0) {
    		Element cd = (Element)cdlist.item(0);
        	NodeList crlist = cd.getElementsByTagName("CipherReference");
    		
        	if(crlist.getLength() > 0) {
        		Element cr = (Element)crlist.item(0);
        		path = cr.getAttribute("URI");
        	}
    	}
    	
    	String resourceID = null;
    	NodeList kilist = encryptedData.getElementsByTagName("KeyInfo");
    	
    	if(kilist.getLength() > 0) {
    		Element ki = (Element)kilist.item(0);
    		
    		NodeList rlist = ki.getElementsByTagName("resource");
    		
    		if(rlist.getLength() > 0) {
    			Element r = (Element)rlist.item(0);
    			resourceID = r.getTextContent();
    		}
    	}
    	
    	if(path != null && method != ALG_UNKNOWN) {
    		return new ItemEncryptionInfo(path, method, resourceID);
    	} else {
    		return null;
    	}
	}
	
	public String getPath() {
		return path;
	}
	
	public short getEncryptionMethod() {
		return encryptionMethod;
	}
	
	public String getResourceID() {
		return resourceId;
	}	
}
