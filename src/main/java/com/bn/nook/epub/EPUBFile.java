/*
 * Opens an EPUB archive as a ZipFile and adds book-level access on top. Every constructor runs
 * init, which finds the package document through META-INF/container.xml, then maps encrypted
 * entries from META-INF/encryption.xml, then loads a License from META-INF/rights.xml. A book
 * without a package path throws IOException, so a constructed object always has packagePath set.
 * Metadata getters re-parse the package document on each call. getInputStream uses the encryption
 * map to decide how an entry is opened, and the AES path needs the license's key bytes to be
 * ready.
 */
package com.bn.nook.epub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

//This class adds support for EPUB to the ZipFile class.
//On initialization it locates the encryption XML file, if present, and parses
//out the metadata about item encryption.
//It also locates the rights.xml file, if present, and parses out the license info.
//Once that is done, it is possible to get an inputstream for the decrypted
//contents of an encrypted item using the license key.

public class EPUBFile extends ZipFile{
	private final static String TAG = "EPUBFile";
	private static final String CONTENT_TAG = "content";
	private static final String METADATA_TAG = "metadata";
	private static final String OPF_METADATA_TAG = "opf:metadata";
	private static final String META_TAG = "meta";
	private static final String PROPERTY_ATTRIBUTE = "property";
	private static final String NAME_TAG = "name";
	private static final String BN_CONTENT_KIND = "BNContentKind";
	private static final String DC_TITLE_TAG = "dc:title";
	private static final String TITLE_TAG = "title";
	private static final String SPINE_TAG = "spine";
	private static final String DC_NS = "http://purl.org/dc/elements/1.1/";
	private static final String OPF_NS = "http://www.idpf.org/2007/opf";
	   /**
	    * Same value as the DOM constant Node.ELEMENT_NODE.
	    */
	   private static int ELEMENT_NODE=1; // XML parser element node ID
	// A book's XML may name external entities or DTDs; they resolve to nothing, so parsing
	// reads no other file and fetches nothing.
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};
	/**
	 * Archive path of the package document, e.g. "OEBPS/content.opf"; manifest hrefs are resolved
	 * against its folder.
	 */
	protected String packagePath;
	/**
	 * Null when rights.xml is absent or unreadable; the permission getters treat null as no
	 * restrictions.
	 */
	protected License docLicense;
	
	/**
	 * Keyed by each CipherReference URI exactly as written; stays null when there is no
	 * encryption.xml or no EncryptedData in it.
	 */
	protected HashMap<String, ItemEncryptionInfo> encryptionInfoMap;
	
	public EPUBFile(String fileName) throws IOException {
		super(fileName);

		init();
	}

	public EPUBFile(File file) throws ZipException, IOException {
		super(file);
		
		init();
	}

	/**
	 * mode is passed straight to ZipFile, e.g. ZipFile.OPEN_READ.
	 */
	public EPUBFile(File file, int mode) throws IOException {
		super(file, mode);

		init();
	}
	
	public ZipEntry getMimeTypeEntry() {
		return super.getEntry("mimetype");
	}
	
	public ZipEntry getContainerEntry() {
		return super.getEntry("META-INF/container.xml");
	}
	
	public String getPackagePath() {
		return packagePath;
	}
	
	/**
	 * The path is set after construction, but the entry itself may be absent, in which case
	 * getEntry gives null.
	 */
	public ZipEntry getPackageEntry() throws IOException {
		if(packagePath != null) {
			return super.getEntry(packagePath);
		} else {
			return null;
		}
	}
	
	private boolean isEncrypted() {
		ZipEntry encXml = super.getEntry("META-INF/encryption.xml");			
		if(encXml != null)
			return true;
		else
			return false;
	}

	public boolean usesEncryption() {
		return isEncrypted();
	}	
	
	/**
	 * Any parse failure is swallowed and the default "unknown" is returned.
	 */
	public String getTitle() throws IOException {
		ZipEntry packageEntry = getPackageEntry();
		InputStream packageStream = super.getInputStream(packageEntry);
		String title = "unknown";
		//load package document and parse for the document title
		try{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder dBuilder;
				dBuilder = dbFactory.newDocumentBuilder();
				dBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
				org.w3c.dom.Document doc;
				doc = dBuilder.parse(packageStream);

	            // The default factory is not namespace aware, so tags match by literal qualified
	            // name: "opf:metadata" is tried first, then plain "metadata", and only a title
	            // written as dc:title is found.
	            NodeList metaList = doc.getDocumentElement().getElementsByTagName(OPF_METADATA_TAG);
	            
	            if(metaList.getLength() == 0)
	            	metaList = doc.getDocumentElement().getElementsByTagName(METADATA_TAG);
	            
	            if(metaList.getLength() > 0) {
					 Element metadata = (org.w3c.dom.Element)metaList.item(0);
					 
					 NodeList titleList = metadata.getElementsByTagName(DC_TITLE_TAG);
					if (titleList.getLength() > 0) {
						Node titleElement = titleList.item(0);
						title =titleElement.getTextContent();
					}
	            }
		} catch (Exception e) {};
		
		return title;		
	}
	
	
	/**
	 * Looks for a meta element with name="BNContentKind" and returns its content attribute, which
	 * DOM gives as "" when missing. Returns "" when no such meta exists or parsing fails.
	 */
	public String getBNContentKind() throws IOException {
		ZipEntry packageEntry = getPackageEntry();
		InputStream packageStream = super.getInputStream(packageEntry);
		
		//load package document and parse for the BNContentKind meta item
		try{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder dBuilder;
				dBuilder = dbFactory.newDocumentBuilder();
				dBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
				org.w3c.dom.Document doc;
				doc = dBuilder.parse(packageStream);

	            NodeList metaList = doc.getDocumentElement().getElementsByTagName(OPF_METADATA_TAG);
	            
	            if(metaList.getLength() == 0)
	            	metaList = doc.getDocumentElement().getElementsByTagName(METADATA_TAG);
	            
	            if(metaList.getLength() > 0) {
					 Element metadata = (Element)metaList.item(0);
					 
					 NodeList metaItems = metadata.getElementsByTagName(META_TAG);
		             for(int i=0;i<metaItems.getLength();i++) {
		            	 Element mi = (Element)metaItems.item(i);
		            	 if(mi.getAttribute(NAME_TAG).equals(BN_CONTENT_KIND)) {
		            		 return mi.getAttribute(CONTENT_TAG);
		            	 }
		            }
	            }
		} catch (Exception e) {}
	    
	    return "";
	}
	
	   /**
	    * Matches the property attribute case-insensitively and returns the element's text, e.g.
	    * key "rendition:layout" with <meta property="rendition:layout">pre-paginated</meta> gives
	    * "pre-paginated". Returns "" if nothing matches.
	    */
	   public String getMetaItem(String key) throws IOException{
		   ZipEntry packageEntry = getPackageEntry();
		    InputStream packageStream = super.getInputStream(packageEntry);
			
			//load package document and parse for the meta item with the given property
			try{
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder dBuilder;
					dBuilder = dbFactory.newDocumentBuilder();
					dBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
					org.w3c.dom.Document doc;
					doc = dBuilder.parse(packageStream);

		            NodeList metaList = doc.getDocumentElement().getElementsByTagName(OPF_METADATA_TAG);
		            
		            if(metaList.getLength() == 0)
		            	metaList = doc.getDocumentElement().getElementsByTagName(METADATA_TAG);
		            
		            if(metaList.getLength() > 0) {
						 Element metadata = (Element)metaList.item(0);
						 
						 NodeList metaItems = metadata.getElementsByTagName(META_TAG);
			             for(int i=0;i<metaItems.getLength();i++) {
			            	 Element mi = (Element)metaItems.item(i);
			            	 String name = mi.getAttribute(PROPERTY_ATTRIBUTE);
			            	 if(name.equalsIgnoreCase(key)) {
			            		 return mi.getTextContent();
			            	 }
			            }
		            }
			} catch (Exception e) {}
		    
		    return "";
	   }
	   
		/**
		 * Returns the first spine's page-progression-direction, e.g. "rtl", or "" when the
		 * attribute, the spine or a parsable package is missing.
		 */
		public String getReadingDirection() throws IOException {
			ZipEntry packageEntry = getPackageEntry();
			InputStream packageStream = super.getInputStream(packageEntry);
			try{
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				dBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
				Document doc = dBuilder.parse(packageStream);
	            NodeList nl = doc.getDocumentElement().getElementsByTagName(SPINE_TAG);
				if(nl.getLength() > 0) {
					Element spine = (Element)nl.item(0);
					if(spine != null){
						return spine.getAttribute("page-progression-direction");	
					}
				}

			} catch (Exception e) {}
		    
		    return "";
		}

	/**
	 * Plain concatenation with the package folder: packagePath "OEBPS/content.opf" and href
	 * "Text/ch1.xhtml" give "OEBPS/Text/ch1.xhtml". A package at the archive root leaves hrefs
	 * unchanged. Paths starting with "/" or "http:" are returned as they are.
	 */
	protected String normalizeManifestPath(String href) {
		//handle absolute or fully qualified paths first
		if(href.startsWith("/"))
			return href;
		
		if(href.startsWith("http:"))
			return href;
		
		//make the path relative to containing folder of the package path
		int lastSep = packagePath.lastIndexOf('/');
		if(lastSep != -1) {
			String parentDir = packagePath.substring(0, lastSep + 1);
			String normalized = parentDir + href;
			return normalized;			
		} else {
			return href;
		}
	}
	
	/**
	 * A null or empty filter keeps every item; otherwise media-type must equal it exactly. Items
	 * with an empty href are skipped. A parse failure is swallowed, so the list may be empty or
	 * hold only items read before it.
	 */
	public java.util.ArrayList<String> getManifestItems(String mediaTypeFilter) throws IOException {
		java.util.ArrayList<String> itemList = new java.util.ArrayList<String>();
		ZipEntry packageEntry = getPackageEntry();
		InputStream packageStream = super.getInputStream(packageEntry);
		boolean filtering;
		
		if((mediaTypeFilter != null) && (mediaTypeFilter.length() > 0)) {
			filtering = true;
		} else {
			filtering = false;
		}
		
		try{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			dBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			org.w3c.dom.Document doc;
			doc = dBuilder.parse(packageStream);

            NodeList mList = doc.getDocumentElement().getElementsByTagName("item");
			
   		 for(int i=0;i<mList.getLength();i++) {
   			 Node itemNode = mList.item(i);
   			 if(itemNode.getNodeType() == ELEMENT_NODE) {
   				 Element itemElement = (Element)itemNode;
   				 boolean itemOK = true;
   				 if(filtering) {
   					 //check media type to see if it's a match
   					 String mediaType = itemElement.getAttribute("media-type");
   					if (!(mediaTypeFilter.equals(mediaType))) {
   						itemOK = false;
   					}
   				 }
   				 
   				 if (itemOK) {
   					 //add the href to the list
   					 String href = itemElement.getAttribute("href");
   					 if (href.length() > 0) {
   						 href = normalizeManifestPath(href);
   						 itemList.add(href);
   					 }
   				 }
   			 }
   		 }
   		    		 
		} catch (Exception e) {};
		return itemList;
	}
	
	public java.util.ArrayList<String> getManifestItems() throws IOException {
		return getManifestItems("");
	}
	
	/**
	 * The name must equal the entry's path in encryption.xml for decryption to apply. The AES
	 * branch returns null when no usable key is available.
	 */
	public InputStream getInputStream(String fileName) throws IOException {
		InputStream stream = null;

		if(isEntryEncrypted(fileName)) {
			ItemEncryptionInfo item = encryptionInfoMap.get(fileName);
			
			switch(item.getEncryptionMethod()) {
				case ItemEncryptionInfo.ALG_AES128CBC:
					stream = getAESDecryptedInputStream(fileName);
					break;
				case ItemEncryptionInfo.ALG_FONT_ADOBE:
					stream = getAdobeDemangledInputStream(fileName);
					break;
				case ItemEncryptionInfo.ALG_FONT_IDPF:
					stream = getIDPFDemangledInputStream(fileName);
					break;
			}
		} else {
			stream = super.getInputStream(getEntry(fileName));
		}
		
		return stream;
	}

	/**
	 * Exact, case-sensitive lookup against the URIs from encryption.xml.
	 */
	public boolean isEntryEncrypted(String entryName) {
		if(encryptionInfoMap != null) {
			return encryptionInfoMap.containsKey(entryName);
		} else {
			return false;
		}
	}
	
	public License getDocumentLicense() {
		return docLicense;
	}
	
	public boolean isDisplayALlowed() {
		if(docLicense == null) {
			/*if no rights specified, everything is allowed*/
			return true;
		} else {
			return docLicense.isDisplayAllowed();
		}
	}

	public boolean isCopyAllowed() {
		if(docLicense == null) {
			return true;
		} else {
			return docLicense.isCopyAllowed();
		}
	}

	public boolean isTTSAllowed() {
		if(docLicense == null) {
			return true;
		} else {
			return docLicense.isTTSAllowed();
		}
	}

	/**
	 * -1 when the book carries no license.
	 */
	public double getPrintingMaxDPI() {
		if(docLicense == null) {
			return -1;
		} else {
			return docLicense.getPrintingMaxDPI();
		}
	}

	/**
	 * The same license key serves every entry. Keys of 16 bytes or more are used whole, so 16
	 * bytes gives AES-128.
	 */
	protected SecretKeySpec getEntryCryptKey(String fileName) {
		if(docLicense == null) {
			return null;	/* no keys available */
		} else if(!docLicense.decryptedKeyBytesReady()) {
			return null;	/* keys not unwrapped */
		} else {
			byte[] keyBytes = docLicense.getDecryptedKeyBytes();
			
			if(keyBytes.length < 16) {
				return null;	/* not AES-128 */
			} else {
				SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
				return secretKey;
			}
		}
	}

	protected InputStream getIDPFDemangledInputStream(String entry) throws IOException {
		InputStream iStream = super.getInputStream(getEntry(entry));
		
		return iStream;
	}
	
	protected InputStream getAdobeDemangledInputStream(String entry) throws IOException {
		InputStream iStream = super.getInputStream(getEntry(entry));
		
		return iStream;
	}

	/**
	 * The entry is laid out as a 16-byte IV followed by AES-CBC ciphertext whose plaintext is raw
	 * deflate data. The chain is zip entry stream, then CipherInputStream, then an
	 * InflaterInputStream. Inflater(true) expects no zlib header.
	 */
	protected InputStream getAESDecryptedInputStream(String entry) throws IOException {
		SecretKeySpec secretKey = getEntryCryptKey(entry);

		if(secretKey == null) {
			return null;
		}

		InputStream iStream = super.getInputStream(getEntry(entry));
		byte[] iv = new byte[16];
		iStream.read(iv);
		
		try {
			IvParameterSpec ips = new IvParameterSpec(iv);
			Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ips);
			InputStream cStream = new javax.crypto.CipherInputStream(iStream, aesCipher);
			java.util.zip.Inflater inflate = new java.util.zip.Inflater(true);
			java.util.zip.InflaterInputStream infStream = new java.util.zip.InflaterInputStream(cStream, inflate);
	        return infStream;
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
	}
	
	/**
	 * Entries that ItemEncryptionInfo.parse rejects are skipped, and a later entry with the same
	 * path replaces an earlier one. Errors are swallowed, which can leave the map null or partly
	 * filled.
	 */
	protected void parseEncryptionXml() {
		ZipEntry encXml = super.getEntry("META-INF/encryption.xml");
		
		try {
			if(encXml != null) {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				dBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
				Document doc = dBuilder.parse(super.getInputStream(encXml));
		        Element root = doc.getDocumentElement();
		        assert(root.getNodeName().equals("encryption"));
		        NodeList edlist = root.getElementsByTagName("EncryptedData");
		        
		        if(edlist.getLength() > 0) {
		        	encryptionInfoMap = new HashMap<String, ItemEncryptionInfo>();
					for(int i = 0; i < edlist.getLength(); i++) {
						Element edata = (Element)edlist.item(i);
						ItemEncryptionInfo item = ItemEncryptionInfo.parse(edata);
						
                        if(item != null) {
                        	encryptionInfoMap.put(item.getPath(), item);
                        }
					}
		        }
			}
		} catch (Exception e) {}
	}
	
	/**
	 * The first rootfile whose media type is the OEBPS package type and whose full-path is
	 * non-empty wins. If container.xml is missing or unreadable, packagePath stays null and init
	 * throws.
	 */
	protected void findPackage() {
		ZipEntry cxml = getContainerEntry();
		InputStream cStream = null;
		
		//load container document and parse for the package filepath
		try {
			cStream = super.getInputStream(cxml);
		} catch (Exception e) {};
		
		if(cStream != null) {
			try{
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder dBuilder;
					dBuilder = dbFactory.newDocumentBuilder();
					dBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
					org.w3c.dom.Document doc;
					doc = dBuilder.parse(cStream);
					
					String packageMimeType = "application/oebps-package+xml";
					
		            NodeList mList = doc.getDocumentElement().getElementsByTagName("rootfile");

					 for(int i=0;i<mList.getLength();i++) {
						 Node itemNode = mList.item(i);
						
						 if((itemNode.getNodeType() == ELEMENT_NODE) && (itemNode.getNodeName().equals("rootfile"))) {
							 Element itemElement = (Element)itemNode;

							//check media type to see if it's a match
							String mediaType = itemElement.getAttribute("media-type");
							if (packageMimeType.equals(mediaType)) {
								//extract package path
								String fullPath = itemElement.getAttribute("full-path");
								if (fullPath.length() > 0) {
									packagePath = fullPath;
									return;
								}
							}
						 }
					 }
			} catch (Exception e) {};
		}
		
	}

	/**
	 * A missing rights.xml makes the stream lookup throw, which is caught, leaving docLicense
	 * null.
	 */
	protected void findLicense() {
		try {
			ZipEntry licenseEntry = super.getEntry("META-INF/rights.xml");			
			InputStream licenseStream = super.getInputStream(licenseEntry);
			docLicense = License.createLicenseFromStream(licenseStream);
		} catch (Exception e) {}
	}
	
	/**
	 * The package is located first because its absence aborts construction. Each field is reset
	 * before its step so a failed step leaves a defined null.
	 */
	protected void init() throws IOException {
		packagePath = null;
		findPackage();
		
		if (packagePath == null)
			throw new IOException();
		
		encryptionInfoMap = null;
		parseEncryptionXml();

		docLicense = null;
		findLicense();
	}
}
