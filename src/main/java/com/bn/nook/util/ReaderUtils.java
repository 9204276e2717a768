/*
 * Resolves a file path or launcher type to a MIME type and starts the matching reader, then
 * broadcasts that reading began. Every public launchReader overload builds a Product and an extras
 * Bundle and ends in doLaunchReader. doLaunchReader looks up the MIME type (launcher-type table
 * first, then file-name patterns, directory markers and the extension table) and either hands off
 * to a format-specific launcher or sends a generic ACTION_VIEW intent. For epib books, a
 * background task writes a config file and opens the book through AdobeNativeInterface, unlocking
 * DRM with stored hashes. It keeps up to MAX_EPIB_CACHE_SIZE recent books in a launch log. The
 * static fields mFile, mContent, isEncrypted, ISBOOKOPEN and mCCHash link loadBook to
 * onActivityResult, so a host activity must pass request 1001 back here for a credential retry to
 * reopen the same book.
 */
package com.bn.nook.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.bn.nook.epub.EPUBFile;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bravo.util.AdobeNativeInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All state lives in static fields, so every caller in the process shares one open-book record,
 * one background handler and one lastIntents table.
 */
public class ReaderUtils {
	
	/**
	 * Used both as the log tag and as the name of the background handler thread.
	 */
	private static String TAG = ReaderUtils.class.getSimpleName();
	
	/**
	 * onActivityResult treats any request code at or above this value as a document launch whose
	 * intent may be stored in lastIntents for a fallback relaunch.
	 */
	public static final int QUICK_OFFICE_ON_ACTIVITY_RESULT = 975000;
	private static final String QUICK_OFFICE_PACKAGE_NAME = "com.bn.nook.reader";
	private static final String QUICK_OFFICE_ENTRY_NAME = "com.qo.android.quickoffice.QuickofficeDispatcher";
	// The device's /data folder; where the host has none, a folder of this machine set by the system
	// property "device.data" (default: "device-data" under java.io.tmpdir).
	private static final String DATA_DIR = System.getProperty("device.data", System.getProperty("java.io.tmpdir") + "/device-data");
	/**
	 * Launch log read and rewritten by doLaunchEpibReader and onActivityResult: one book path per
	 * line, oldest first, at most MAX_EPIB_CACHE_SIZE lines.
	 */
	private static final String EPIB_LAUNCH_LOG_FILE_PATH = DATA_DIR + "/logs/epib_open_history.log"; 
	private static final String EPUB_READER_PACKAGE_NAME = "com.bn.nook.reader.activities"; 
	/**
	 * Explicit target for non-sideloaded PDFs in doLaunchReader; other generic launches leave the
	 * target to intent resolution by MIME type.
	 */
	private static final String EPUB_READER_ENTRY_NAME = "com.bn.nook.reader.activities.ReaderActivity";
	
	/**
	 * Launcher-type keys looked up in launcherTypeVsMimeType; a product whose launcher type equals
	 * one of these is routed by that type regardless of its file name.
	 */
	private static final String LAUNCHER_TYPE_AMV = "afs";
	public static final String LAUNCHER_TYPE_B3READER = "b3c";
	public static final String LAUNCHER_TYPE_WWREADER_BNWWS = "bnwws";	
	public static final String LAUNCHER_TYPE_WWREADER_OFIP = "ofip";
	
	private static final boolean USE_RDGE = true;
	
	/**
	 * Extensions are lowercase because getMimeType lowercases the path's extension before looking
	 * it up, so "PDF" and "pdf" resolve alike.
	 */
	private static final String FILE_EXT_EPUB	= "epub";
	private static final String FILE_EXT_CBZ	= "cbz";
	private static final String FILE_EXT_VPUB	= "vpub";
	private static final String FILE_EXT_PDF	= "pdf";
	private static final String FILE_EXT_DOC	= "doc";
	private static final String FILE_EXT_XLS	= "xls";
	private static final String FILE_EXT_PPT	= "ppt";
	private static final String FILE_EXT_PPS	= "pps";
	private static final String FILE_EXT_DOCX	= "docx";
	private static final String FILE_EXT_XLSX	= "xlsx";
	private static final String FILE_EXT_PPTX	= "pptx";
	private static final String FILE_EXT_PPSX	= "ppsx";
	private static final String FILE_EXT_DOCM	= "docm";
	private static final String FILE_EXT_XLSM	= "xlsm";
	private static final String FILE_EXT_PPTM	= "pptm";
	private static final String FILE_EXT_PPSM	= "ppsm";
	private static final String FILE_EXT_DOT	= "dot";
	private static final String FILE_EXT_XLT	= "xlt";
	private static final String FILE_EXT_POT	= "pot";
	private static final String FILE_EXT_DOTX	= "dotx";
	private static final String FILE_EXT_XLTX	= "xltx";
	private static final String FILE_EXT_POTX	= "potx";
	private static final String FILE_EXT_DOTM	= "dotm";
	private static final String FILE_EXT_XLTM	= "xltm";
	private static final String FILE_EXT_POTM	= "potm";
	private static final String FILE_EXT_TXT	= "txt";
	private static final String FILE_EXT_XHTML	= "xhtml";
	private static final String FILE_EXT_HTML	= "html";
	private static final String FILE_EXT_HTM	= "htm";
	private static final String FILE_EXT_JPEG	= "jpeg";
	private static final String FILE_EXT_JPG	= "jpg";
	private static final String FILE_EXT_PNG	= "png";
	private static final String FILE_EXT_GIF	= "gif";
	private static final String FILE_EXT_BMP	= "bmp";
	private static final String FILE_EXT_MID	= "mid";
	private static final String FILE_EXT_MIDI	= "midi";
	private static final String FILE_EXT_MP3	= "mp3";
	private static final String FILE_EXT_M4A	= "m4a";
	private static final String FILE_EXT_WAV	= "wav";
	private static final String FILE_EXT_AAC	= "aac";
	private static final String FILE_EXT_AMR	= "amr";
	private static final String FILE_EXT_MP4	= "mp4";
	private static final String FILE_EXT_M4V	= "m4v";
	private static final String FILE_EXT_3GP	= "3gp";
	private static final String FILE_EXT_3G2	= "3g2";
	private static final String FILE_EXT_OGG	= "ogg";
	private static final String FILE_EXT_DRP	= "drp";
	private static final String FILE_EXT_EPIB	= "epib";

	/**
	 * Several constants share a string value (doc and dot, ppt, pps and pot, htm and html, jpg and
	 * jpeg, mp4 and m4v), which decides how the reverse map fileMimeTypeVsExt resolves.
	 */
	private static final String MIME_TYPE_EPUB		= "application/epub";
	private static final String MIME_TYPE_CBZ		= "application/cbz";
	private static final String MIME_TYPE_VPUB		= "application/vpub";
	private static final String MIME_TYPE_PDF		= "application/pdf";
	private static final String MIME_TYPE_DOC		= "application/msword";
	private static final String MIME_TYPE_XLS		= "application/vnd.ms-excel";
	private static final String MIME_TYPE_PPT		= "application/vnd.ms-powerpoint";
	private static final String MIME_TYPE_PPS		= "application/vnd.ms-powerpoint";
	private static final String MIME_TYPE_DOCX		= "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	private static final String MIME_TYPE_XLSX		= "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	private static final String MIME_TYPE_PPTX		= "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	private static final String MIME_TYPE_PPSX		= "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
	private static final String MIME_TYPE_DOCM		= "application/vnd.ms-word.document.macroenabled.12";
	private static final String MIME_TYPE_XLSM		= "application/vnd.ms-excel.sheet.macroenabled.12";
	private static final String MIME_TYPE_PPTM		= "application/vnd.ms-powerpoint.presentation.macroenabled.12";
	private static final String MIME_TYPE_PPSM		= "application/vnd.ms-powerpoint.slideshow.macroenabled.12";
	private static final String MIME_TYPE_DOT		= "application/msword";
	private static final String MIME_TYPE_XLT		= "application/vnd.ms-excel";
	private static final String MIME_TYPE_POT		= "application/vnd.ms-powerpoint";
	private static final String MIME_TYPE_DOTX		= "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
	private static final String MIME_TYPE_XLTX		= "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
	private static final String MIME_TYPE_POTX		= "application/vnd.openxmlformats-officedocument.presentationml.template";
	private static final String MIME_TYPE_DOTM		= "application/vnd.ms-word.template.macroenabled.12";
	private static final String MIME_TYPE_XLTM		= "application/vnd.ms-excel.template.macroenabled.12";
	private static final String MIME_TYPE_POTM		= "application/vnd.ms-powerpoint.presentation.macroenabled.12";
	private static final String MIME_TYPE_TXT		= "text/plain";
	private static final String MIME_TYPE_XHTML		= "application/xhtml+xml";
	private static final String MIME_TYPE_HTML		= "text/html";
	private static final String MIME_TYPE_HTM		= "text/html";
	private static final String MIME_TYPE_JPEG		= "image/jpeg";
	private static final String MIME_TYPE_JPG		= "image/jpeg";
	private static final String MIME_TYPE_PNG		= "image/png";
	private static final String MIME_TYPE_GIF		= "image/gif";
	private static final String MIME_TYPE_BMP		= "image/bmp";
	private static final String MIME_TYPE_MID		= "audio/mid";
	private static final String MIME_TYPE_MIDI		= "audio/mid";
	private static final String MIME_TYPE_MP3		= "audio/mpeg";
	private static final String MIME_TYPE_M4A		= "audio/mp4";
	private static final String MIME_TYPE_WAV		= "audio/x-wav";
	private static final String MIME_TYPE_AAC		= "audio/x-aac";
	private static final String MIME_TYPE_AMR		= "audio/amr";
	private static final String MIME_TYPE_MP4		= "video/mp4";
	private static final String MIME_TYPE_M4V		= "video/mp4";
	private static final String MIME_TYPE_3GP		= "video/3gpp";
	private static final String MIME_TYPE_3G2		= "video/3gpp2";
	private static final String MIME_TYPE_OGG		= "video/ogg";
	private static final String MIME_TYPE_DRP		= "application/drp";
	private static final String MIME_TYPE_EPIB		= "application/epib";
	private static final String MIME_TYPE_WOODWING	= "application/ofip";
	private static final String MIME_TYPE_AMV		= "application/amv";
	private static final String MIME_TYPE_B3C		= "application/b3c";
	private static final String MIME_TYPE_RDGE		= "application/rdge";

	/**
	 * Matches the whole path case-insensitively: at least one character, then "-" or "_", then
	 * "drp", anything, and ".epub". For example "/sdcard/My_DRP_v2.EPUB" matches, while
	 * "/sdcard/drp.epub" does not, because no separator precedes "drp".
	 */
	private static final Pattern PATTERN_FILE_NAME_DRP = Pattern.compile(".+[-_]drp.*\\." + FILE_EXT_EPUB, Pattern.CASE_INSENSITIVE);
	/**
	 * Same shape with "epib". getMimeType tests the DRP pattern first, so "/b/x-drp-epib.epub"
	 * counts as DRP.
	 */
	private static final Pattern PATTERN_FILE_NAME_EPIB = Pattern.compile(".+[-_]epib.*\\."+ FILE_EXT_EPUB, Pattern.CASE_INSENSITIVE);

	/**
	 * Extension to MIME type, consulted only as getMimeType's last step; the capacity of 10 is
	 * just an initial size.
	 */
	private static final HashMap<String,String> fileExtVsMimeType = new HashMap<String,String>(10);
	/**
	 * Launcher type to MIME type, consulted first by getEffectiveMimeType, before anything about
	 * the path.
	 */
	private static final HashMap<String,String> launcherTypeVsMimeType = new HashMap<String,String>(10);
    /**
     * MIME type back to extension, used only by getExtensionByMimeType.
     */
    private static final HashMap<String,String> fileMimeTypeVsExt = new HashMap<String,String>(10);

	static {
		// File extension to MIME type mappings
		fileExtVsMimeType.put(FILE_EXT_EPUB		, MIME_TYPE_EPUB);
		fileExtVsMimeType.put(FILE_EXT_CBZ		, MIME_TYPE_CBZ);
		fileExtVsMimeType.put(FILE_EXT_VPUB		, MIME_TYPE_VPUB);
		fileExtVsMimeType.put(FILE_EXT_PDF		, MIME_TYPE_PDF);
		fileExtVsMimeType.put(FILE_EXT_DOC		, MIME_TYPE_DOC);
		fileExtVsMimeType.put(FILE_EXT_XLS		, MIME_TYPE_XLS);
		fileExtVsMimeType.put(FILE_EXT_PPT		, MIME_TYPE_PPT);
		fileExtVsMimeType.put(FILE_EXT_PPS		, MIME_TYPE_PPS);
		fileExtVsMimeType.put(FILE_EXT_DOCX		, MIME_TYPE_DOCX);
		fileExtVsMimeType.put(FILE_EXT_XLSX		, MIME_TYPE_XLSX);
		fileExtVsMimeType.put(FILE_EXT_PPTX		, MIME_TYPE_PPTX);
		fileExtVsMimeType.put(FILE_EXT_PPSX		, MIME_TYPE_PPSX);
		fileExtVsMimeType.put(FILE_EXT_DOCM		, MIME_TYPE_DOCM);
		fileExtVsMimeType.put(FILE_EXT_XLSM		, MIME_TYPE_XLSM);
		fileExtVsMimeType.put(FILE_EXT_PPTM		, MIME_TYPE_PPTM);
		fileExtVsMimeType.put(FILE_EXT_PPSM		, MIME_TYPE_PPSM);
		fileExtVsMimeType.put(FILE_EXT_DOT		, MIME_TYPE_DOT);
		fileExtVsMimeType.put(FILE_EXT_XLT		, MIME_TYPE_XLT);
		fileExtVsMimeType.put(FILE_EXT_POT		, MIME_TYPE_POT);
		fileExtVsMimeType.put(FILE_EXT_DOTX		, MIME_TYPE_DOTX);
		fileExtVsMimeType.put(FILE_EXT_XLTX		, MIME_TYPE_XLTX);
		fileExtVsMimeType.put(FILE_EXT_POTX		, MIME_TYPE_POTX);
		fileExtVsMimeType.put(FILE_EXT_DOTM		, MIME_TYPE_DOTM);
		fileExtVsMimeType.put(FILE_EXT_XLTM		, MIME_TYPE_XLTM);
		fileExtVsMimeType.put(FILE_EXT_POTM		, MIME_TYPE_POTM);
		fileExtVsMimeType.put(FILE_EXT_TXT		, MIME_TYPE_TXT);
		fileExtVsMimeType.put(FILE_EXT_HTM		, MIME_TYPE_HTM);
		fileExtVsMimeType.put(FILE_EXT_HTML		, MIME_TYPE_HTML);
		fileExtVsMimeType.put(FILE_EXT_XHTML	, MIME_TYPE_XHTML);
		fileExtVsMimeType.put(FILE_EXT_JPG		, MIME_TYPE_JPG);
		fileExtVsMimeType.put(FILE_EXT_JPEG		, MIME_TYPE_JPEG);
		fileExtVsMimeType.put(FILE_EXT_PNG		, MIME_TYPE_PNG);
		fileExtVsMimeType.put(FILE_EXT_GIF		, MIME_TYPE_GIF);
		fileExtVsMimeType.put(FILE_EXT_BMP		, MIME_TYPE_BMP);
		fileExtVsMimeType.put(FILE_EXT_MID		, MIME_TYPE_MID);
		fileExtVsMimeType.put(FILE_EXT_MIDI		, MIME_TYPE_MIDI);
		fileExtVsMimeType.put(FILE_EXT_MP3		, MIME_TYPE_MP3);
		fileExtVsMimeType.put(FILE_EXT_M4A		, MIME_TYPE_M4A);
		fileExtVsMimeType.put(FILE_EXT_WAV		, MIME_TYPE_WAV);
		fileExtVsMimeType.put(FILE_EXT_AAC		, MIME_TYPE_AAC);
		fileExtVsMimeType.put(FILE_EXT_AMR		, MIME_TYPE_AMR);
		fileExtVsMimeType.put(FILE_EXT_MP4		, MIME_TYPE_MP4);
		fileExtVsMimeType.put(FILE_EXT_M4V		, MIME_TYPE_M4V);
		fileExtVsMimeType.put(FILE_EXT_3GP		, MIME_TYPE_3GP);
		fileExtVsMimeType.put(FILE_EXT_3G2		, MIME_TYPE_3G2);
		fileExtVsMimeType.put(FILE_EXT_OGG		, MIME_TYPE_OGG);
		
		fileExtVsMimeType.put(FILE_EXT_CBZ		, MIME_TYPE_CBZ);
		
		// When two extensions share a MIME type, the later put wins: "text/html" maps to "html",
		// "image/jpeg" to "jpg", "audio/mid" to "midi", "video/mp4" to "m4v",
		// "application/vnd.ms-excel" to "xlt" and "application/vnd.ms-powerpoint" to "pot".
		fileMimeTypeVsExt.put(MIME_TYPE_EPUB	, FILE_EXT_EPUB);
		fileMimeTypeVsExt.put(MIME_TYPE_CBZ		, FILE_EXT_CBZ);
		fileMimeTypeVsExt.put(MIME_TYPE_VPUB	, FILE_EXT_VPUB);
		fileMimeTypeVsExt.put(MIME_TYPE_PDF		, FILE_EXT_PDF);
		fileMimeTypeVsExt.put(MIME_TYPE_DOC		, FILE_EXT_DOC);
		fileMimeTypeVsExt.put(MIME_TYPE_XLS		, FILE_EXT_XLS);
		fileMimeTypeVsExt.put(MIME_TYPE_PPT		, FILE_EXT_PPT);
		fileMimeTypeVsExt.put(MIME_TYPE_PPS		, FILE_EXT_PPS);
		fileMimeTypeVsExt.put(MIME_TYPE_DOCX	, FILE_EXT_DOCX);
		fileMimeTypeVsExt.put(MIME_TYPE_XLSX	, FILE_EXT_XLSX);
		fileMimeTypeVsExt.put(MIME_TYPE_PPTX	, FILE_EXT_PPTX);
		fileMimeTypeVsExt.put(MIME_TYPE_PPSX	, FILE_EXT_PPSX);
		fileMimeTypeVsExt.put(MIME_TYPE_DOCM	, FILE_EXT_DOCM);
		fileMimeTypeVsExt.put(MIME_TYPE_XLSM	, FILE_EXT_XLSM);
		fileMimeTypeVsExt.put(MIME_TYPE_PPTM	, FILE_EXT_PPTM);
		fileMimeTypeVsExt.put(MIME_TYPE_PPSM	, FILE_EXT_PPSM);
		fileMimeTypeVsExt.put(MIME_TYPE_XLT		, FILE_EXT_XLT);
		fileMimeTypeVsExt.put(MIME_TYPE_POT		, FILE_EXT_POT);
		fileMimeTypeVsExt.put(MIME_TYPE_DOTX	, FILE_EXT_DOTX);
		fileMimeTypeVsExt.put(MIME_TYPE_XLTX	, FILE_EXT_XLTX);
		fileMimeTypeVsExt.put(MIME_TYPE_POTX	, FILE_EXT_POTX);
		fileMimeTypeVsExt.put(MIME_TYPE_DOTM	, FILE_EXT_DOTM);
		fileMimeTypeVsExt.put(MIME_TYPE_XLTM	, FILE_EXT_XLTM);
		fileMimeTypeVsExt.put(MIME_TYPE_POTM	, FILE_EXT_POTM);
		fileMimeTypeVsExt.put(MIME_TYPE_TXT		, FILE_EXT_TXT);
		fileMimeTypeVsExt.put(MIME_TYPE_HTM		, FILE_EXT_HTM);
		fileMimeTypeVsExt.put(MIME_TYPE_HTML	, FILE_EXT_HTML);
		fileMimeTypeVsExt.put(MIME_TYPE_XHTML	, FILE_EXT_XHTML);
		fileMimeTypeVsExt.put(MIME_TYPE_JPEG	, FILE_EXT_JPEG);
		fileMimeTypeVsExt.put(MIME_TYPE_JPG		, FILE_EXT_JPG);
		fileMimeTypeVsExt.put(MIME_TYPE_PNG		, FILE_EXT_PNG);
		fileMimeTypeVsExt.put(MIME_TYPE_GIF		, FILE_EXT_GIF);
		fileMimeTypeVsExt.put(MIME_TYPE_BMP		, FILE_EXT_BMP);
		fileMimeTypeVsExt.put(MIME_TYPE_MID		, FILE_EXT_MID);
		fileMimeTypeVsExt.put(MIME_TYPE_MIDI	, FILE_EXT_MIDI);
		fileMimeTypeVsExt.put(MIME_TYPE_MP3		, FILE_EXT_MP3);
		fileMimeTypeVsExt.put(MIME_TYPE_M4A		, FILE_EXT_M4A);
		fileMimeTypeVsExt.put(MIME_TYPE_WAV		, FILE_EXT_WAV);
		fileMimeTypeVsExt.put(MIME_TYPE_AAC		, FILE_EXT_AAC);
		fileMimeTypeVsExt.put(MIME_TYPE_AMR		, FILE_EXT_AMR);
		fileMimeTypeVsExt.put(MIME_TYPE_MP4		, FILE_EXT_MP4);
		fileMimeTypeVsExt.put(MIME_TYPE_M4V		, FILE_EXT_M4V);
		fileMimeTypeVsExt.put(MIME_TYPE_3GP		, FILE_EXT_3GP);
		fileMimeTypeVsExt.put(MIME_TYPE_3G2		, FILE_EXT_3G2);
		fileMimeTypeVsExt.put(MIME_TYPE_OGG		, FILE_EXT_OGG);
		
		// DRP LAUNCHER TYPE Mapping
		launcherTypeVsMimeType.put(FILE_EXT_DRP		, MIME_TYPE_DRP);
		
		// Plain extension keys here let a launcher type such as "epub" or "epib" fix the MIME type
		// without looking at the path; both reader keys below map to the same MIME_TYPE_WOODWING
		// value.
		launcherTypeVsMimeType.put(FILE_EXT_CBZ		, MIME_TYPE_CBZ);
		launcherTypeVsMimeType.put(FILE_EXT_EPIB	, MIME_TYPE_EPIB);
		launcherTypeVsMimeType.put(FILE_EXT_EPUB	, MIME_TYPE_EPUB);
		launcherTypeVsMimeType.put(FILE_EXT_VPUB	, MIME_TYPE_VPUB);
		launcherTypeVsMimeType.put(LAUNCHER_TYPE_WWREADER_BNWWS	, MIME_TYPE_WOODWING);
		launcherTypeVsMimeType.put(LAUNCHER_TYPE_WWREADER_OFIP	, MIME_TYPE_WOODWING);
		launcherTypeVsMimeType.put(LAUNCHER_TYPE_AMV			, MIME_TYPE_AMV);		
		launcherTypeVsMimeType.put(LAUNCHER_TYPE_B3READER			, MIME_TYPE_B3C);
	}

    /**
     * Passed as inStore by launchReaderInStore; it sets the broadcast's inStore flag and makes
     * doLaunchReader skip the last-accessed update.
     */
    private static final boolean k_inStore = true;
    /**
     * Request code to the intent last launched with it; onActivityResult reads and deletes entries
     * only while holding the array's own lock.
     */
    private static SparseArray<Intent> lastIntents = new SparseArray<Intent>(); 
    
	/**
	 * Runs last-accessed date updates off the caller's thread; posted runnables run one at a time,
	 * in post order.
	 */
	private static Handler bgHandler;
    
	static {
		// Started once when the class loads, so the looper exists before any launch posts work to
		// it.
		HandlerThread bgHandlerThread = new HandlerThread(TAG + " - BG");
		bgHandlerThread.start();
		bgHandler = new Handler(bgHandlerThread.getLooper());
	}

    /**
     * Private constructor; the class is used only through its static members.
     */
    private ReaderUtils() {}

	/**
	 * Used to launch the Nook Book Store Reader
	 * @param context
	 * @param ean
	 * @param filePath
	 * @param readMinutes
	 * @param author
	 * @param title
	 * @param publishDate
	 * @param coverImageUri
	 * @throws IllegalArgumentException
	 */
	public static void launchReaderInStore(Context context, String ean, String filePath, long readMinutes,
			String author, String title, long publishDate, String coverImageUri) throws IllegalArgumentException {
		
		// Both checks run before any Bundle or Product is built, so a bad path throws
		// IllegalArgumentException without launching or broadcasting anything.
		if (filePath == null || filePath.length() == 0) {
			throw new IllegalArgumentException("File path is null or empty");
		}

		if (!new File(filePath).exists()) {
			throw new IllegalArgumentException("File missing " + filePath);
		}

		//
		// Store specific stuff
		//
		Bundle b = new Bundle();			//Bundle
		b.putString("product_details_ean", ean);
		b.putBoolean("product_details_is_purchasable", true);
		// Minutes become seconds, e.g. 30 becomes 1800; doLaunchReader copies this same key into
		// its broadcast.
		readMinutes = readMinutes * 60; // Convert to seconds
		b.putLong("com.bn.intent.extra.instore.read.seconds", readMinutes);
		b.putString("product_details_thumbnail_url", coverImageUri);

		//
		// Create a temporary Product object to hold information for broadcast purposes
		//
		Product product = new ParcelableProduct.ManualBuilder()

		.setEan(ean)
				.setLocalFilePathRaw(filePath)
				.setLauncherType(null)
				.setAuthor(author)
				.setTitle(title)
				.setPublicationDate(publishDate)
				.isSideloaded(false)
				.setCoverImageUri(coverImageUri)
				.create();
		// inStore is true and fromHome is false, so the broadcast says so and no last-accessed
		// date is written.
		ReaderUtils.doLaunchReader(context, product, b, k_inStore, false); // Don't set last access if we're in store
	}

	/**
	 * Used to launch an e-book in the reader
	 * 
	 * @param context
	 * @param ean
	 * @param filePath
	 * @throws IllegalArgumentException
	 */
	public static void launchReader(Context context, String ean, String filePath, boolean fromHome)
	throws IllegalArgumentException {
		// Delegates with unknown product type and no launcher type or cover; the MIME type is
		// therefore decided by the path.
		launchReader(context, ean, filePath, Product.TYPE_UNKNOWN, null, null, fromHome);
	}

	public static void launchReader(Context context, String ean, String filePath,
			int productType, String launcherType,
			String coverImageUri, boolean fromHome)
	throws IllegalArgumentException {
		// Not purchasable and not sideloaded; not sideloaded means a PDF is opened with the
		// explicit reader class in doLaunchReader.
		launchReader(context, ean, filePath, productType, launcherType, coverImageUri, false, false, fromHome);
	}
	
	public static void launchReader(Context context, String ean, String filePath,
			int productType, String launcherType,
			String coverImageUri, boolean isPurchasable,
			boolean isSideloaded, boolean fromHome)
	throws IllegalArgumentException {

		// Author and title are null and the publication date 0; the reading-launched broadcast
		// carries these values as given.
		Product product = new ParcelableProduct.ManualBuilder()
		.setEan(ean)
		.setLocalFilePathRaw(filePath)
		.setLauncherType(launcherType)
		.setCoverImageUri(coverImageUri)
		.setProductType(productType)
		.setAuthor(null)
		.setTitle(null)
		.setPublicationDate(0L)
		.isSideloaded(isSideloaded)
		.create();

		launchReader(context, product, isPurchasable, fromHome);
	}

	/**
	 * Shared by all non-store overloads; it validates the path again because callers may pass a
	 * Product built elsewhere.
	 */
	public static void launchReader(Context context, Product product, boolean isPurchasable, boolean fromHome)
		throws IllegalArgumentException {

		String ean = product.getEan();
		String filePath = product.getLocalFilePathRaw();
		int productType = product.getProductType();
		String coverImageUri = product.getCoverImageUri();
		
		if (filePath == null || filePath.length() == 0) {
			throw new IllegalArgumentException("File path is null or empty");
		}

		if (!new File(filePath).exists()) {
			throw new IllegalArgumentException("File missing " + filePath);
		}

		// The extras go to the reader intent; doLaunchReader also reads product_details_type back
		// out for the broadcast.
		Bundle b = new Bundle();
		b.putString("product_details_ean", ean);
		b.putInt("product_details_type", productType);
		b.putBoolean("product_details_is_purchasable", isPurchasable);
		b.putString("product_details_thumbnail_url", coverImageUri);

		doLaunchReader(context, product, b, false, fromHome);
	}

	/**
	 * Used to determine whether a document with a given path can be opened in nook app.
	 * 
	 * @param filePath
	 * @return
	 */
	public static boolean isSupportedFormat(String filePath) {
		// A path counts as supported whenever getMimeType classifies it, which includes the three
		// magazine directory layouts as well as known extensions.
		String mimeType = getMimeType(filePath);
		return (mimeType != null);
	}

	/**
	 * Used to derive the MIME type of the document at a given path if a valid one can be derived.
	 * 
	 * @param filePath
	 * @return
	 */
	public static String getMimeType(String filePath) {
		String mimeType;
		// The order decides ties. Name patterns win over directory probes, which win over the
		// extension: "/b/novel_epib.epub" gives MIME_TYPE_EPIB even though its extension maps to
		// MIME_TYPE_EPUB.
		if (PATTERN_FILE_NAME_DRP.matcher(filePath).matches()) {
			mimeType = MIME_TYPE_DRP;
		} else if (PATTERN_FILE_NAME_EPIB.matcher(filePath).matches()) {
			mimeType = MIME_TYPE_EPIB;
		} else if (isWoodWingMagazineDirectory(filePath)) {
			mimeType = MIME_TYPE_WOODWING;
		} else if (isAdobeMagazineDirectory(filePath)) {
			mimeType = MIME_TYPE_AMV;
		} else if (isB3CIssueDirectory(filePath)) {
			mimeType = MIME_TYPE_B3C;
		} else {
			mimeType = null;
			// Reached only when no earlier rule matched; an unknown or absent extension leaves the
			// result null.
			String fileExt = FileUtils.getFileExtension(filePath);
			if (fileExt != null) {
				mimeType = fileExtVsMimeType.get(fileExt.toLowerCase());
			}
		}
		return mimeType;
	}
	
	/**
	 * Used to get the effective MIME type for a specified file.
	 * 
	 * @param launcherType the launcher type.
	 * @param filePath the pathname of the file.
	 * @return the effective MIME type.
	 */
	public static String getEffectiveMimeType(String launcherType, String filePath) {
		String mimeType = null;
		// A known launcher type wins outright. A null or unrecognised one, e.g. "xyz", falls
		// through to getMimeType on the path.
		if (launcherType != null) {
			mimeType = launcherTypeVsMimeType.get(launcherType);
		}
		if (mimeType == null) {
			mimeType = getMimeType(filePath);
		}
		return mimeType;
	}

	public static boolean isOpenableWithSpecificReaderOnly(String launcherType, String filePath, boolean isInLocker) {
	    String mimeType = getEffectiveMimeType(launcherType, filePath);
	    // Comparison is by identity, which holds because every non-null value getEffectiveMimeType
	    // can return is one of this class's constants. PDF counts only when isInLocker is true.
	    return MIME_TYPE_DRP == mimeType ||
	    	   MIME_TYPE_EPIB == mimeType ||
	    	   MIME_TYPE_B3C == mimeType ||
	    	   MIME_TYPE_AMV == mimeType ||
	    	   MIME_TYPE_WOODWING == mimeType ||
	    	   MIME_TYPE_EPUB == mimeType ||
	    	   (MIME_TYPE_PDF == mimeType && isInLocker);
	}

	/**
	 * Used to create the Uri to launch path with start of with file:// prefix with reader.
	 * 
	 * @param filePath
	 * @return
	 */
	private static final String FILE_URI_PREFIX = "file://"; 
    public static Uri parseAsUri(String filePath, String mimeType) {
		filePath = FILE_URI_PREFIX + filePath;
		if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("video")) {
			// Special handling for video: encode it.
			filePath = FILE_URI_PREFIX + Uri.encode(filePath.substring(FILE_URI_PREFIX.length()), "/");
		}
		return Uri.parse(filePath);
    }
	
	/**
	 * Resolves the effective MIME type and throws before launching or broadcasting when it is
	 * null. Then it dispatches on type, always sends the reading-launched broadcast, and queues
	 * the last-accessed update unless inStore.
	 */
	private static void doLaunchReader(Context context, final Product product, final Bundle b,
			boolean inStore, final boolean fromHome) {
		final String ean = product.getEan();
		final String filePath= product.getLocalFilePathRaw();
		final String launcherType= product.getLauncherType();
		final String author= product.getAuthor();
		final String title= product.getTitle();
		final long datePublished= product.getPublicationDate();
		final boolean isSideloaded = product.isSideloaded();

	    String mimeType = getEffectiveMimeType(launcherType, filePath);
		if (mimeType == null) {
			throw new IllegalArgumentException("File with unsupported MIME type: " + filePath);
		}
		
		// The epib branch returns at once: opening runs in doInBackground, so the broadcast below
		// goes out before the book has been loaded.
		if (MIME_TYPE_EPIB.equals(mimeType)) {
			final AsyncTask<Void, Void, Void> launchTask = new AsyncTask<Void, Void, Void>() {
				
				ProgressDialog progressDlg = null;
				
				@Override
				protected void onPreExecute() {
					// The progress dialog needs an Activity window, so other contexts launch
					// without one; onPostExecute dismisses it.
					if (context instanceof Activity) {
						progressDlg = ProgressDialog.show(context, "", "Opening book ...", true, false);
					}
				}

				@Override
				protected Void doInBackground(Void... unused) {
			        try {
			        	// Errors are only logged, so doInBackground still returns and
			        	// onPostExecute still dismisses the dialog.
			        	doLaunchEpibReader(context, filePath);
			        } catch (Exception e) {
						Log.e(TAG, "Error launching the Epib reader", e);
			        }
					
			        return null;
				}

				@Override
				protected void onPostExecute(Void in) {
					// Dismissal errors are swallowed; the only goal is that a dialog shown by
					// onPreExecute goes away.
					if (progressDlg != null && progressDlg.isShowing()) {
						try { 
							progressDlg.dismiss();
						} catch (Throwable e) {
							// Ignore error
						}
					}
				}
			};
			launchTask.execute();
		} else if (MIME_TYPE_WOODWING.equals(mimeType)) {
			// The issue id passed to launchWWReader is therefore 0 on this path.
			final boolean printEditionProduct = false; // Fixed for now.
			launchWWReader(context, ean, filePath, printEditionProduct==true?1:0);
		} else if (MIME_TYPE_AMV.equals(mimeType)) {
			// Analytics is optional; any exception leaves it null, which launchAdobeMagazineViewer
			// turns into an empty string.
			String analytics = null;
			try {
				analytics = product.getAnalytics();
			} catch (Exception e) {
				// Ignore
			}
			launchAdobeMagazineViewer(context, ean, filePath, analytics);
		} else if (MIME_TYPE_B3C.equals(mimeType)) {
			launchB3CReader(context, ean, filePath);
		} else if (MIME_TYPE_DRP.equals(mimeType)) {
			launchDRPReader(context, ean, filePath, b);
		} else {
			// all others using default reader
			Intent readIntent = new Intent(Intent.ACTION_VIEW);
			// Non-sideloaded PDFs are opened in the EPUB reader
			if (!isSideloaded && MIME_TYPE_PDF.equals(mimeType)) {
				readIntent.setClassName(EPUB_READER_PACKAGE_NAME, EPUB_READER_ENTRY_NAME);			
			}
			readIntent.setDataAndType(parseAsUri(filePath, mimeType), mimeType);
			// NEW_TASK lets a non-Activity context start the activity; CLEAR_TOP with SINGLE_TOP
			// reuses an existing reader instance at the top of the task instead of stacking a new
			// one.
			readIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			readIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			readIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Carries the caller's extras, including the in-store read seconds for
			// launchReaderInStore.
			readIntent.putExtras(b);
			context.startActivity(readIntent);
		}
		
		// Broadcast that reading has been launched
		Intent readerLaunched = new Intent("com.bn.nook.launch.READING");
		readerLaunched.setDataAndType(Uri.parse(filePath), mimeType);
		readerLaunched.putExtra("com.bn.nook.launch.READING.inStore", inStore);
		readerLaunched.putExtra("com.bn.nook.launch.READING.fromHome", fromHome);
		if (b != null) {
			// Missing keys read back as 0, so in-store launches report productType 0 and ordinary
			// launches report 0 read seconds.
			int productType = b.getInt("product_details_type");
			readerLaunched.putExtra("com.bn.nook.launch.READING.productType", productType);
			long readSeconds = b.getLong("com.bn.intent.extra.instore.read.seconds");
			readerLaunched.putExtra("com.bn.intent.extra.instore.read.seconds", readSeconds);
		}
		readerLaunched.putExtra("com.bn.nook.launch.READING.author", author);
		readerLaunched.putExtra("com.bn.nook.launch.READING.title", title);
		readerLaunched.putExtra("com.bn.nook.launch.READING.ean", ean);
		readerLaunched.putExtra("com.bn.nook.launch.READING.launcherType", launcherType);
		readerLaunched.putExtra("com.bn.nook.launch.READING.publishDate", datePublished);
		// Prefers the thumbnail URI and falls back to the cover URI when it is null or empty;
		// NoSuchElementException from either getter just leaves the value unchanged.
		String thumbnailUrl = null;
		try {
			thumbnailUrl = product.getThumbImageUri();
		} catch (NoSuchElementException e) {
			// Ignore
		}
		if (TextUtils.isEmpty(thumbnailUrl)) {
			try {
				thumbnailUrl = product.getCoverImageUri();
			} catch (NoSuchElementException e) {
				// Ignore
			}
		}
		readerLaunched.putExtra("com.bn.nook.launch.READING.thumbnailUrl", thumbnailUrl);
		context.sendBroadcast(readerLaunched);

		if (!inStore) {
			// Update last accessed date
			bgHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						Products.updateLastAccessedDate(context, ean, filePath);
					} catch (Exception e1) {
						Log.e(TAG, "Failed to update last accessed date for " + filePath, e1);
					}
				}
			});
		}
	}
	
	/**
	 * Takes the text after the last "/", drops the last five characters (the length of ".epub"),
	 * and turns dots into underscores. For example, "/sd/a.b_epib.epub" gives "a.b_epib" and then
	 * "a_b_epib", the folder name under books/.
	 */
	private static String getEpibName(String filePath)
	{
        int index = filePath.lastIndexOf('/');
        
        String epibName = filePath.substring(index+1,filePath.length()-5);
        return epibName.replace('.', '_');
	}
	
	/**
	 * Single-book form of the epib launch. The log holds one path, and a different book deletes
	 * the previous book's extracted content before config writing and loading. A successful load
	 * records the new path; a failed one removes the log. The reader starts only when ret is 0.
	 */
	private static void doLaunchEpibReader_(Context context, String filePath)
	{
	    Boolean isChanged = true;
	    
	    if(FileUtils.doesFileExist(EPIB_LAUNCH_LOG_FILE_PATH))
	    {
    	    try {
    	        String filePathFromLog = FileUtils.readLine(EPIB_LAUNCH_LOG_FILE_PATH);
    	        if(filePathFromLog!=null)
    	        {
                    // The same path as last time means its content is still extracted, so loading
                    // is skipped and ret stays 0.
                    isChanged = !filePathFromLog.equals(filePath);
                    
                    if(isChanged)
                    {
                    	String epibName= getEpibName(filePathFromLog);
                    	String dest = "/data/books/" + epibName + "/";                    	
                    	AdobeNativeInterface.deleteEpibContent(dest);
                    }
    	        }
            } catch (IOException e) {
                Log.w(TAG, "Failed to read /data/logs/epib_open_history.log", e);
            }
	    }

	    int ret = 0;
	    
	    if(isChanged)
	    {
	    	String epibName= getEpibName(filePath);
	    	// A relative manifest path such as "books/a_b_epib/OEBPS/content.opf", which
	    	// writeConfigFile splits at its last slash.
	    	String dest = "books/" + epibName + "/" + getOpfPath(filePath);
	    	writeConfigFile(dest);
	    	
	        ret = loadBook(context, filePath);
	        
            try {
                if (ret == 0) {
                	FileUtils.writeLines(EPIB_LAUNCH_LOG_FILE_PATH, false, filePath);
                } else {
                    if (FileUtils.doesFileExist(EPIB_LAUNCH_LOG_FILE_PATH)) {
                    	FileUtils.deleteFile(EPIB_LAUNCH_LOG_FILE_PATH);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Failed to update /data/logs/epib_open_history.log", e);
            }
	    }
	    else
	    {
	        ret = 0;
	    }
	    
	    if(ret == 0)
	    {
            Intent readIntent = new Intent(Intent.ACTION_MAIN);
            readIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            readIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            readIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            readIntent.setClassName("app.com.book.fava.FavaApp", "app.com.book.fava.FavaApp.AppEntry");
            context.startActivity(readIntent);
	    }
	}
	
	/**
	 * Reads META-INF/container.xml from the zip and returns the full-path attribute of the first
	 * rootfile element that has one. It returns null when none is found or reading fails.
	 */
	private static String getOpfPath(String path) {
		File epubFile = new File(path);
		ZipFile epubZipFile = null;
		try {
			epubZipFile = new ZipFile(epubFile, ZipFile.OPEN_READ);
		} catch (IOException e) {
			e.printStackTrace();
		}

		ZipEntry entry = epubZipFile.getEntry("META-INF/container.xml");
		InputStream containerInputStream = null;
		String opfPath = null;
		try {
			containerInputStream = epubZipFile.getInputStream(entry);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(containerInputStream, null);

			int eventType = xpp.getEventType();
			do {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xpp.getName();
					if (tagName.equalsIgnoreCase("rootfile")) {
						// The attribute lookup uses the namespace of the element's first
						// attribute; with a namespace-aware parser an unprefixed attribute has the
						// empty namespace, so a plain full-path attribute is found.
						String namespace = xpp.getAttributeNamespace(0);
						opfPath = xpp.getAttributeValue(namespace, "full-path");
						if (opfPath != null)
							return opfPath;
					}
					break;
				}

				eventType = xpp.next();

			} while (eventType != XmlPullParser.END_DOCUMENT);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			try {
				if (epubZipFile != null) {
					epubZipFile.close();
				}
				if (containerInputStream != null) {
					containerInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// Reached only when the loop ended without a usable rootfile or an exception was caught.
		return opfPath;
	}
	
	/**
	 * Replaces DATA_DIR/books/config.xml with a base URL and manifest name split from path.
	 * "books/a_b_epib/OEBPS/content.opf" gives baseurl "books/a_b_epib/OEBPS/" and manifesturl
	 * "content.opf"; a path without "/" gives an empty baseurl.
	 */
	private static void writeConfigFile(String path)
	{
		File configFile = new File(DATA_DIR + "/books/config.xml");
		
		// The old file is deleted first because createNewFile writes nothing when the file already
		// exists.
		if(configFile.exists())
			configFile.delete();

		try {
			if(configFile.createNewFile()) {
				FileWriter configFileWriter = new FileWriter(configFile);
				configFileWriter.write("<config>\n");
				configFileWriter.write("    <baseurl>");
				
				int index = path.lastIndexOf('/');
				
				configFileWriter.write(path.substring(0, index+1));
				
				configFileWriter.write("</baseurl>\n");
				configFileWriter.write("    <manifesturl>");
				configFileWriter.write(path.substring(index+1));
				configFileWriter.write("</manifesturl>\n");
				configFileWriter.write("</config>\n");
				configFileWriter.flush();
				configFileWriter.close();
				
				// Mode 644 lets other processes read the config; IOExceptions from writing or
				// chmod are swallowed.
				Runtime.getRuntime().exec("chmod 644 " + configFile.getPath());
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * Resets the shared open-book state for file, then opens it through getContent. Returns 0 on
	 * success and 1 on any failure; an unlock failure also opens the credential dialog, whose
	 * result comes back through onActivityResult and reloads this same mFile.
	 */
	private static int loadBook(Context ctx, String file) {
		
		//Open the book and unlock the content
		mContent = null;
		mFile = null;
		isEncrypted = false;
		mFile = file;
        try {
            getContent(ctx);
        }
        catch (CannotOpenBookException cobe)
        {
            cobe.printStackTrace();
            // OPEN_STATUS_FAILED_TO_UNLOCK is thrown by unlockContent(Context) when no stored or
            // entered hash worked, so only that case asks the user for credentials.
            if(cobe.getStatus() == OPEN_STATUS_FAILED_TO_UNLOCK) {
                showUserCredentialDialog(ctx);
            }
            return 1;
        }
		catch (Exception e) {
			e.printStackTrace();
			return 1;
		}

		return 0;
	}
	
	/**
	 * Request code 1001 is the value onActivityResult checks; ctx is cast to Activity, so the
	 * caller must pass one.
	 */
	private static void showUserCredentialDialog(Context ctx) {
		Intent ucIntent = new Intent();
		ucIntent.setAction("com.encore.intent.action.usercredentials");
		
		((Activity)ctx).startActivityForResult(ucIntent, 1001);
	}
	
	/**
	 * Non-null once the book is open; it is a plain marker object from openContent, not a native
	 * handle.
	 */
	private static Object mContent;
	/**
	 * Path of the book being opened, kept after loadBook so onActivityResult can retry or clean up
	 * that book.
	 */
	private static String mFile;
	/**
	 * When true, openContent stops calling open() and relies on an earlier unlock having set
	 * ISBOOKOPEN.
	 */
	private static boolean isEncrypted = false;
	/**
	 * Returns the content handle for storing the content state
	 * 
	 * @return cached content handle from current open book
	 */
	synchronized private static Object getContent(Context ctx) throws CannotOpenBookException
	{
		boolean encrypted = false;
		/* Attempt to read the book. If we fail, we're either still
		 * encrypted, or the book's not there.
		 */
		if (mContent == null) {
			try {
				mContent = openContent();
			} catch (Exception e) { }

			if (mContent == null) {
				
				/* DRM verification needed. */
				if (isProtected()) {
					encrypted = true;
					unlockContent(ctx);
				}
				
				// Set before the second open so that, for a protected book, openContent only
				// reports the state unlockContent left behind.
				setEncryptionState(encrypted);
				mContent = openContent();
			}
		}

		return mContent;
	}
	
	 /**
     * Check to see if a book is protected by looking for the META-INF/encrption.xml file.
     * This still does not guarantee that we know that the book is protected.  It could use
     * some other meanes to hide the DRM.
     * 
     * @return true if META-INF/encryption.xml file is found inside the zip file.
     */
	private static boolean isProtected()
	{
		boolean status = false;

		try
		{
			ZipFile zipFile = new ZipFile(mFile);
			status = (zipFile.getEntry("META-INF/encryption.xml") != null);
		}
		catch( IOException e ) { e.printStackTrace(); }

		return status;
	}
	
	/**
	 * Codes returned by AdobeNativeInterface.openEpib (0 and the two negative codes) and statuses
	 * used only in CannotOpenBookException (5, 6 and 7).
	 */
	private static final int OPEN_STATUS_SUCCESSFUL = 0;
	private static final int OPEN_STATUS_PASSWORD_PROTECTED_BOOK = -777;
	private static final int OPEN_STATUS_PASSHASH_NOT_FOUND = -666;
	private static final int OPEN_STATUS_FAILED_TO_UNLOCK = 5;
	private static final int OPEN_STATUS_FAILED_UNKNOWN = 6;
	private static final int OPEN_STATUS_BOOK_NOT_FOUND = 7;
	private static int mMaxSleepTime = 250;
	private static int mMaxRetries = 1;
	
	/**
	 * Set true when openEpib returns 0; openContent turns it into a non-null mContent.
	 */
	private static boolean ISBOOKOPEN = false;

	/**
	 * Returns a fresh marker when the book is open and null otherwise; with isEncrypted true it
	 * does not try to open.
	 */
	private static Object openContent()
	{
		if (!isEncrypted) {
			open();
		}

		return ISBOOKOPEN ? new Object() : null;
	}

    /**
     * Password codes are rethrown with their own status; any other non-zero status goes to
     * retryOpenFile.
     */
    private static void open () {

        int statusCode = openBook();
        if (statusCode == OPEN_STATUS_PASSWORD_PROTECTED_BOOK || statusCode == OPEN_STATUS_PASSHASH_NOT_FOUND)
            throw new CannotOpenBookException(statusCode);

        if (statusCode != OPEN_STATUS_SUCCESSFUL) 
            retryOpenFile();
    }

    /**
     * Attempts to open the book associated with this ePub
     * @return the status code of the open attempt
     */
    private static int openBook () {
        // Opens mFile, so loadBook must have set it first; a zero status also records the book as
        // open.
        int statusCode = AdobeNativeInterface.openEpib(mFile);
        if(statusCode == 0) ISBOOKOPEN = true;
        return statusCode;
    }

    /**
     * Loads every value of the "hash" column from CCHASH_EPUB_CONTENT_URI and tries each in order;
     * an empty result leaves hashes null. If none returns without throwing, mCCHash from the
     * credential dialog is tried, and failing that status 5 is thrown.
     */
    private static void unlockContent(Context ctx) throws CannotOpenBookException {
    	
        Vector<String> hashes = null;
        
        final Cursor cursor = ctx.getContentResolver().query(CCHASH_EPUB_CONTENT_URI, null, null, null, null);
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				hashes = new Vector<String>();
				while (!cursor.isAfterLast()) {
					String hash = cursor.getString(cursor.getColumnIndex("hash"));
					hashes.add(hash);
					cursor.moveToNext();
				}
			}
		}
		cursor.close();

		boolean didWeUnlock = false;
        if (hashes != null) {
            // continue does not leave the loop, so every stored hash is tried even after one
            // succeeds; didWeUnlock records whether any call returned normally.
            for (String hash : hashes) {
                try {
                    unlockContent (hash);
                    didWeUnlock = true;
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (!didWeUnlock && mCCHash != null) {
        	try {
        		unlockContent (mCCHash);
        		didWeUnlock = true;
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        if (!didWeUnlock) {
            throw new CannotOpenBookException(OPEN_STATUS_FAILED_TO_UNLOCK);
        }
    }

    /**
     * The hack flag is true, so this throws with OPEN_STATUS_FAILED_UNKNOWN straight away and
     * callers see any failed open as status 6.
     */
    private static void retryOpenFile() {
        boolean hack = true;
        if (hack) {
            throw new CannotOpenBookException(OPEN_STATUS_FAILED_UNKNOWN);
        }
        
        /*
         * Wait briefly for the file to appear, with a bounded number of retries
         * so that we don't loop forever if the file really does not exist.
         */
        File f = new File(mFile);
        int retryCount = 0;
        boolean exists = false;
        do {
            try {
                Thread.sleep(mMaxSleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            exists = f.exists();
            if (exists) 
                break;
            retryCount++;
        } while (!exists && retryCount <= mMaxRetries);

        if (!exists) {
            throw new CannotOpenBookException(OPEN_STATUS_BOOK_NOT_FOUND);
        }
		int statusCode = openBook();
		if (statusCode != OPEN_STATUS_SUCCESSFUL) {
			throw new CannotOpenBookException(OPEN_STATUS_FAILED_UNKNOWN);
		}
    }
    
	/**
	 * Opens once without a hash. On failure it applies a non-empty hash, opens again, maps either
	 * password code to OPEN_STATUS_PASSWORD_PROTECTED_BOOK and sends other failures to
	 * retryOpenFile.
	 */
	private static void unlockContent (String hash) throws CannotOpenBookException
	{
		
		int statusCode = openBook();
		/* DRM verification needed. */
		if (statusCode != OPEN_STATUS_SUCCESSFUL) {
			if (null != hash && hash.length() > 0)
				AdobeNativeInterface.setHash(hash);
			statusCode = openBook();
			
			if (statusCode == OPEN_STATUS_PASSWORD_PROTECTED_BOOK || statusCode == OPEN_STATUS_PASSHASH_NOT_FOUND) 
				throw new CannotOpenBookException(OPEN_STATUS_PASSWORD_PROTECTED_BOOK);
			
			/* If the book still did not open with the hash applied, try once more. */
			
			if (statusCode != OPEN_STATUS_SUCCESSFUL)
				retryOpenFile();
		}
		
		if(statusCode == 0) ISBOOKOPEN = true;
	}
	
	/**
	 * Unchecked, so it passes through open and openContent without throws clauses; loadBook reads
	 * its status to choose the credential dialog.
	 */
	public static class CannotOpenBookException extends RuntimeException
	{
		private final int mStatus;
		
		public CannotOpenBookException(int status){
			mStatus = status;
		}
		
		public int getStatus() { return mStatus; }
	}
	
	/**
	 * Hash derived from credentials in onActivityResult; it stays for the process and is the last
	 * hash unlockContent(Context) tries.
	 */
	private static String mCCHash = null;
	/**
	 * Provider queried by unlockContent(Context); each row's "hash" column is one unlock
	 * candidate.
	 */
	public static final Uri CCHASH_EPUB_CONTENT_URI = Uri.parse("content://cchash/cc_hash_data");
	/**
	 * Upper bound on launch-log entries in doLaunchEpibReader; when the log is full, adding a new
	 * book evicts the first, oldest entry.
	 */
	private static int MAX_EPIB_CACHE_SIZE = 5;
	
	private static void setEncryptionState(boolean encrypted) {
		isEncrypted = encrypted;
	}
	
	/**
	 * The host activity must forward its results here; true means handled. Request 1001 retries or
	 * cleans up the epib book in mFile. Codes at or above QUICK_OFFICE_ON_ACTIVITY_RESULT relaunch
	 * a stored intent in the built-in reader after listed errors.
	 */
	public static boolean onActivityResult(Context context, int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 1001) {
			String userName, creditCard;
			Activity activity = (Activity)(context);
			if (resultCode == Activity.RESULT_OK) {
				userName = data.getStringExtra("user_name");
				creditCard = data.getStringExtra("credit_card");
				// A null hash (missing credentials or a non-zero setPassHash) makes the reload
				// fail the unlock again, which shows the dialog again.
				mCCHash = getDrmHashFromUserCreds(userName, creditCard);
				// Reloads the book that failed, relying on mFile still holding its path from the
				// last loadBook.
				if (loadBook(context, mFile) == 0) {
		            Intent readIntent = new Intent(Intent.ACTION_MAIN);
		            readIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            readIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            readIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            readIntent.setClassName("app.com.book.fava.FavaApp", "app.com.book.fava.FavaApp.AppEntry");
		            context.startActivity(readIntent);
				} else
					return false;
				return true;
			} else if(resultCode == Activity.RESULT_CANCELED)
			{
				// On cancel, an epib book is dropped from the launch log and its extracted content
				// deleted, so the next open starts from a fresh load.
				if ((mFile != null && mFile.length() > 0) && getMimeType(mFile).equals(MIME_TYPE_EPIB)){
					if (FileUtils.doesFileExist(EPIB_LAUNCH_LOG_FILE_PATH)) {
						try {
							List<String> oldFilePathList = FileUtils.readLines(EPIB_LAUNCH_LOG_FILE_PATH);
							for (int i =0; i < oldFilePathList.size(); i++) {
								String filePath = oldFilePathList.get(i);
								// Removes only the first case-insensitive match, then stops; the
								// shortened list is written back below.
								if (filePath.equalsIgnoreCase(mFile)) {
									String dest = DATA_DIR + "/books/" + getEpibName(filePath) + "/";
									oldFilePathList.remove(i);
		                            AdobeNativeInterface.deleteEpibContent(dest);
		                            break;
								}
							}
		                    if(oldFilePathList!=null)
		                    {
		                        FileUtils.writeToEbibList(EPIB_LAUNCH_LOG_FILE_PATH,false,oldFilePathList);
		                    }
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return true;
			}
		} else if (requestCode >= QUICK_OFFICE_ON_ACTIVITY_RESULT) {
			// Only these six result codes trigger the fallback; any other result code returns
			// false.
			switch(resultCode)
			{
			case QUICK_OFFICE_ERROR_CODES.PASSWORD_NOT_SUPPORTED:
			case QUICK_OFFICE_ERROR_CODES.OPEN_UKNOWN:
			case QUICK_OFFICE_ERROR_CODES.OPEN_FILE:
			case QUICK_OFFICE_ERROR_CODES.DAMAGED_FILE:
			case QUICK_OFFICE_ERROR_CODES.BAD_CATALOG:
			case QUICK_OFFICE_ERROR_CODES.OUT_OF_MEMORY:
				Intent newIntent = null;
				// The stored intent is copied under the lock and started outside it, so other
				// threads only wait for the lookup.
				synchronized (lastIntents) {
					Intent lastIntent = lastIntents.get(requestCode);
					if (lastIntent != null) {
						newIntent = new Intent(lastIntent);
					}
				}
				if (newIntent != null) {
					// Fall back to the built-in reader
					newIntent.setClassName("com.bn.nook.reader.activities", "com.bn.nook.reader.activities.ReaderActivity");
					context.startActivity(newIntent);

					synchronized (lastIntents) {
						lastIntents.delete(requestCode);
					}
				}
				// The error counts as handled even when no intent was stored for this request
				// code.
				return true;
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * Returns null if either credential is null or setPassHash does not return 0; otherwise
	 * returns the hash that AdobeNativeInterface then holds.
	 */
	private static String getDrmHashFromUserCreds(String userName, String creditCard) {
		int passHashResult = -1;
		if (userName != null && creditCard != null) {
			passHashResult = AdobeNativeInterface.setPassHash(userName, creditCard);
		}
        return (passHashResult == 0 ? AdobeNativeInterface.getHash() : null);
	}
	
	/*
	 *  Keeps the most recently opened epib files in the launch log, up to
	 *  MAX_EPIB_CACHE_SIZE entries, most recent last.
	 *  	1. If the epib is already in the list, move it to the end and reuse its content.
	 *  	2. Otherwise add it; if the list is full, drop the oldest entry and delete its content,
	 *  	   then load the new book.
	 *  	3. Launch the epib reader if the book is ready.
	 */
    private static void doLaunchEpibReader(Context context, String filePath) 
	{
		int index = -1;
		int ret = -1;
		Boolean isChanged = true;
		List<String> ebibEntries = null;

		// With no launch log yet, the list starts with just this book, once loadBook succeeded.
		if (!FileUtils.doesFileExist(EPIB_LAUNCH_LOG_FILE_PATH)) {
			String dest = "books/" + getEpibName(filePath) + "/" + getOpfPath(filePath);
			writeConfigFile(dest);
	    	ret = loadBook(context, filePath);
    		ebibEntries = new ArrayList<String>();
    		// A failed first load leaves the list empty, and that empty list is still written to
    		// the log below.
    		if (ret == 0) ebibEntries.add(filePath);
		} else {
			try {
				ebibEntries = FileUtils.readLines(EPIB_LAUNCH_LOG_FILE_PATH);

				// Matching ignores case and keeps the last matching index.
				for (int i =0; i < ebibEntries.size(); i++ ) {
					if (ebibEntries.get(i).equalsIgnoreCase(filePath)) {
						isChanged = false;
						index = i;
					} 
				}
				if (isChanged) { // new book case
					if (ebibEntries.size() >= MAX_EPIB_CACHE_SIZE) { //cache is full, trash the oldest book
						String oldFilePath = ebibEntries.get(0);
                        String dest = DATA_DIR + "/books/" + getEpibName(oldFilePath) + "/";
                		ebibEntries.remove(0);
						ebibEntries.add(filePath);
						// The evicted book's extracted folder is deleted before the new book is
						// loaded, whether or not that load succeeds.
						AdobeNativeInterface.deleteEpibContent(dest);
					} else { //cache is not full
						ebibEntries.add(filePath);
					}

		        	String dest = "books/" + getEpibName(filePath) + "/" + getOpfPath(filePath);
		        	writeConfigFile(dest);
			        ret = loadBook(context, filePath);
			        // remove(Object) drops the path just appended, since no case-insensitive match
			        // for it existed before.
			        if (ret != 0) ebibEntries.remove(filePath);
				} else {
					// A book already in the log is moved to the end and only its config is
					// rewritten; loadBook is not called and its earlier extracted content is
					// reused.
					ret = 0;
					ebibEntries.remove(index);
					ebibEntries.add(filePath);
					String dest = "books/" + getEpibName(filePath) + "/" + getOpfPath(filePath);
					writeConfigFile(dest);
				}
			} 
			catch (IOException e) 
			{
				// ret keeps its initial -1 here, so no reader is started after a failed log read.
				e.printStackTrace();
			}
		}

		try {
			// The log is rewritten after every launch attempt, successful or not, so it holds the
			// reordered or trimmed list.
			FileUtils.writeToEbibList(EPIB_LAUNCH_LOG_FILE_PATH, false, ebibEntries);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(ret == 0)
	    {
            // Started only when ret is 0, by explicit class name with ACTION_MAIN and no data.
            Intent readIntent = new Intent(Intent.ACTION_MAIN);
            readIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            readIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            readIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            readIntent.setClassName("app.com.book.fava.FavaApp", "app.com.book.fava.FavaApp.AppEntry");
            context.startActivity(readIntent);
	    }
    }

	/**
	 * Returns null for an unknown MIME type; for shared MIME types the answer is whichever
	 * extension was put last.
	 */
	public static String getExtensionByMimeType(String mimetype) {
		return fileMimeTypeVsExt.get(mimetype);
	}

	/**
	 * A new set on each call, so callers may change it; bmp is not included.
	 */
	public static Set<String> getImageMIMETypes() {
	    Set<String> imageMIMETypes = new HashSet<String>();
	    imageMIMETypes.add(MIME_TYPE_JPEG);
	    imageMIMETypes.add(MIME_TYPE_PNG);
	    imageMIMETypes.add(MIME_TYPE_GIF);
	    return imageMIMETypes;
	}

	public static String getCBZMIMEType() {
	    return MIME_TYPE_CBZ;
	}

	/**
	 * A null path is false; otherwise true only for a directory holding magazine.xml.
	 */
	public static boolean isWoodWingMagazineDirectory(String filePath) {
		if (filePath == null) {
			return false;
		}
		return isWoodWingMagazineDirectory(new File(filePath));
	}

	public static boolean isWoodWingMagazineDirectory(File file) {
		if (file.isDirectory()) {
			return new File(file, "magazine.xml").exists();
		}
		return false;
	}

	/**
	 * Sends a broadcast rather than starting an activity; ean is not sent, only the path and the
	 * int issue id.
	 */
	public static void launchWWReader(Context context, String ean, String issuePath, int issueId) throws IllegalArgumentException {
		if (TextUtils.isEmpty(issuePath)) {
			throw new IllegalArgumentException("Issue path is null or empty");
		}
		// TODO - May have to check for issue format.		
		
		Intent intent = new Intent("com.bn.nook.intent.action.launch.wwreader");
		intent.putExtra("com.bn.nook.intent.extra.wwreader.issue.path", issuePath);
		intent.putExtra("com.bn.nook.intent.extra.wwreader.issue.id", issueId);
		context.sendBroadcast(intent);
	}
	
	public static boolean isAdobeMagazineDirectory(String filePath) {
		if (filePath == null) {
			return false;
		}
		return isAdobeMagazineDirectory(new File(filePath));
	}
	
	public static boolean isAdobeMagazineDirectory(File file) {
		if (file.isDirectory()) {
			return new File(file, "Folio.xml").exists();
		}
		return false;
	}
	
	/**
	 * Trims analytics and wraps it in <analytics> tags unless it already contains that tag in any
	 * case. For example, " x " and "/i" give
	 * "<args><analytics>x</analytics><folio>/i</folio></args>". That string is passed as the
	 * intent data.
	 */
	public static void launchAdobeMagazineViewer(Context context, String ean, String issuePath, String analytics) throws IllegalArgumentException {
		if (TextUtils.isEmpty(issuePath)) {
			throw new IllegalArgumentException("Issue path is null or empty");
		}
		// TODO - May have to check for issue format.

		if (analytics != null) {
			 analytics = analytics.trim();
		}
		if (TextUtils.isEmpty(analytics)) {
			analytics = "";
		} else if (!analytics.toLowerCase().contains("<analytics>")) {
			analytics = "<analytics>" + analytics + "</analytics>";
		}

		String amvDataString = "<args>" + analytics + "<folio>" + issuePath + "</folio></args>";
		Intent intent = new Intent();
		intent.setClassName("air.NookViewer", "air.NookViewer.AppEntry");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		intent.setData(Uri.parse(amvDataString));		
		context.startActivity(intent);
	}

	public static boolean isB3CIssueDirectory(String filePath) {
		if (filePath == null) {
			return false;
		}
		return isB3CIssueDirectory(new File(filePath));
	}
	
	/**
	 * True only for a directory that contains a "publication" subdirectory; a plain file named so
	 * does not count.
	 */
	public static boolean isB3CIssueDirectory(File file) {
		boolean isIssue = false;
		if (file.isDirectory()) {
			File contentSubFolder = new File(file, "publication");
			if (contentSubFolder.exists() && contentSubFolder.isDirectory()) {
				isIssue = true;
			}
		}
		return isIssue;
	}
	
	/**
	 * Starts an implicit activity by action with the issue path as its only extra; ean is not
	 * sent.
	 */
	public static void launchB3CReader(Context context, String ean, String issuePath) throws IllegalArgumentException {
		if (TextUtils.isEmpty(issuePath)) {
			throw new IllegalArgumentException("Issue path is null or empty");
		}
		// TODO - May have to check for issue format.
		
		Intent intent = new Intent("com.balthaser.android.reader.B3READER");
		intent.putExtra("issue_path", issuePath);
		
		context.startActivity(intent);
	}
	
	/**
	 * Reads the EPUB's content kind in the background and builds the intent in onPostExecute.
	 * "magazinedrp" in any case gets MIME_TYPE_RDGE, and anything else, including "" after an
	 * IOException, gets MIME_TYPE_DRP. Both use the same DRP-based URI and the caller's extras.
	 */
	public static void launchDRPReader(final Context context, final String ean, final String issuePath, final Bundle b) throws IllegalArgumentException {
		if (TextUtils.isEmpty(issuePath)) {
			throw new IllegalArgumentException("Issue path is null or empty");
		}

	    final String mimeType = MIME_TYPE_DRP;
	    final AsyncTask<Void, Void, String> launchTask = new AsyncTask<Void, Void, String>() {

	        @Override
            protected String doInBackground(Void... unused) {
                String bnContentKind = "";

                try {
                    EPUBFile epubFile = new EPUBFile(issuePath);
                    if (epubFile != null) {
                        bnContentKind = epubFile.getBNContentKind();
                    }
                } catch (IOException e) {

                }
                return bnContentKind;
            }
	        
	        @Override
	        protected void onPostExecute(String bnContentKind) {
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            if(bnContentKind.toLowerCase().equals(BN_CONTENT_KIND_MAGAZINE)) {
	                i.setDataAndType(parseAsUri(issuePath, mimeType), MIME_TYPE_RDGE);
	            } else {
	                i.setDataAndType(parseAsUri(issuePath, mimeType), mimeType);
	            }
	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            i.putExtras(b);
	            context.startActivity(i);
	        }
	    };

	    launchTask.execute();
	}
	
/**
 * Compared against the lowercased content kind, so it must stay lowercase.
 */
private static final String BN_CONTENT_KIND_MAGAZINE = "magazinedrp";

    /**
     * Result codes of the office launch; onActivityResult treats each of these six as a reason to
     * relaunch in the built-in reader.
     */
    private static class QUICK_OFFICE_ERROR_CODES
    {
        public static final int PASSWORD_NOT_SUPPORTED = -10006;
        public static final int OPEN_UKNOWN = -10004;
        public static final int OPEN_FILE = -10003;
        public static final int DAMAGED_FILE = -10002;
        public static final int BAD_CATALOG = -10001;
        public static final int OUT_OF_MEMORY = -10005;
    }
}
