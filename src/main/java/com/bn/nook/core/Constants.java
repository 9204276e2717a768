/*
 * Holds the shared literals that the apps use to talk to each other through Intents: action names,
 * extra and bundle keys, package and class names, activity request codes, folder names and a few
 * display values. Sender and receiver must use the same constant, so changing a value changes the
 * contract for every app that reads it. Almost every field is a compile-time constant, which javac
 * copies into calling classes; callers must be recompiled after an edit. READ_TO_ME_TEXT_COLOR
 * calls Color.parseColor, so it is computed when the class initializes. INTENT_LAUNCH_LIBRARY and
 * INTENT_LAUNCH_SHOP are chosen by PlatformIface.GOSSAMER.
 */
package com.bn.nook.core;

import android.graphics.Color;

import com.bn.nook.platform.PlatformIface;

/**
 * The class is final and its only constructor is private, so it cannot be subclassed or
 * instantiated; every member is reached statically, as in Constants.PACKAGE_SHOP.
 */
public final class Constants {
    /**
     * The private constructor blocks instantiation from outside; nothing in this class creates an
     * instance either.
     */
    private Constants(){}

    /**
     * Because this is a constant false, javac drops code inside if (DBG_PERF) blocks; setting it
     * to true compiles that code into recompiled callers.
     */
    public final static boolean DBG_PERF = false;

    /**
     * Extra keys that carry the social wizard flags between activities; the sender and receiver
     * must use the same key.
     */
    public static final String IS_SOCIAL_WIZARD_KEY = "is_social_wizard";
    public static final String CANCEL_SOCIAL_WIZARD_KEY = "cancel_social_wizard";

    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult; codes used
     * by one activity must differ or results become ambiguous.
     */
    public static final int REQUEST_CODE_PURCHASE = 1;
    public static final int REQUEST_CODE_PICK_CONTACT = 2;
    public static final int REQUEST_CODE_READ = 3;

    /**
     * Package names for addressing the apps with explicit intents or checking where a call came
     * from; the settings entry is the platform settings package.
     */
    public static final String PACKAGE_HOME = "com.bn.nook.home";
    public static final String PACKAGE_LIBRARY = "com.bn.nook.library";
    public static final String PACKAGE_SHOP = "com.bn.nook.shop";
    public static final String PACKAGE_SOCIAL = "com.bn.nook.social";
    public static final String PACKAGE_SEARCH = "com.bn.nook.gsearch";
    public static final String PACKAGE_SETTINGS = "com.android.settings";

    /**
     * CONTACT_ID keys a single id, while CONTACT_IDS and CONTACT_INFOS key collections of ids or
     * records, so readers must use the matching getter.
     */
    public static final String CONTACT_ID = "contact_id";
    public static final String CONTACT_IDS = "contact_ids";
    public static final String CONTACT_INFOS = "contact_infos";
    public static final String CONTACT_SAVE_OPTION = "save_option";

    /**
     * Flag key that tells a picker whether the user may choose more than one entry.
     */
    public static final String IS_CHOICE_MODE_MULTIPLE = "is_choice_mode_multiple";

    /**
     * The two suggestion codes differ, so a handler can tell which source a suggestion came from
     * by comparing against them.
     */
    public static final int QSB_SEARCH_SUGGESTION = 0x52;
    public static final int SHOP_SEARCH_SUGGESTION = 0x51;

    /**
     * Bundle keys for product detail screens; a missing key makes the receiver's getter return
     * null or the type's default.
     */
    public static final String PRODUCT_DETAILS_AUTHOR_KEY      = "product_details_author";
    public static final String PRODUCT_DETAILS_COVER_URL_KEY   = "product_details_thumbnail_url";
    public static final String PRODUCT_DETAILS_DESC_KEY        = "product_details_desc";
    public static final String PRODUCT_DETAILS_EAN_KEY         = "product_details_ean";
    public static final String PRODUCT_DETAILS_PRICE_KEY       = "product_details_price";
    public static final String PRODUCT_DETAILS_TITLE_KEY       = "product_details_title";
    public static final String PRODUCT_DETAILS_TYPE_KEY        = "product_details_type";
    public static final String PRODUCT_DETAILS_IS_PURCHASABLE_KEY        = "product_details_is_purchasable";
    /**
     * Boolean extras that record which screen opened the product details, so the receiver can act
     * differently for each origin.
     */
    public static final String PRODUCT_DETAILS_LAUNCHED_FROM_SHOP = "product_details_launched_from_shop";
    public static final String PRODUCT_DETAILS_LAUNCHED_FROM_HOME = "product_details_launched_from_home";
    public static final String PRODUCT_DETAILS_LENDING_STATE_KEY = "product_details_lending_state";

    // Key for attaching product tags to views ("PTAG")
    public static final int PRODUCT_TAG_KEY                    = 0x50544147;

    /**
     * Keys for the whole product object and the EAN of its sample, next to the field-by-field keys
     * above.
     */
    public static final String PRODUCT_DETAILS_PRODUCT_KEY     = "product_details_product";
    public static final String PRODUCT_DETAILS_SAMPLE_EAN_KEY  = "product_details_sample_ean";

    public static final String THEME_TYPE = "theme_type";

    /**
     * Extra keys for purchase, search and media data passed between activities.
     */
    public static final String EXTRA_CREDITCARD = "credit_card";
    public static final String EXTRA_PRODUCT_TYPE = "user_product_type";
    public static final String EXTRA_SHOP_RESULTS_TYPE = "user_product_type";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_BN_BOOK_EAN = "com.bn.intent.extra.book.ean";
    public static final String EXTRA_SEARCH_STRING = "user_query";
    public static final String EXTRA_CONTENT_URI = "product_details_extra_contenturi";
    public static final String EXTRA_CURRENT_IMAGE_FILEPATH = "current_video_filepath";
    public static final String EXTRA_CURATED_LIST_ID = "curated_list_id";

    /**
     * Standard MIME type for plain text.
     */
    public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";

    public static final String EXTRA_CURRENT_VIDEO_FILEPATH = "current_video_filepath";
    public static final String EXTRA_CURRENT_VIDEO_POSITION = "current_video_position";

    /**
     * Key for the share mode and its three int values 0, 1 and 2; a receiver branches on them, so
     * they must stay distinct.
     */
    public static final String SHARE_MODE_KEY = "share_mode";
    public static final int SHARE_MODE_RECOMMEND = 0;
    public static final int SHARE_MODE_LEND = 1;
    public static final int SHARE_MODE_QUOTE = 2;

    /**
     * Short field names for a friend record; they are generic, so they only have meaning inside
     * that record.
     */
    public static final String NOOK_COMMUNITY_FRIEND_NAME = "name";
    public static final String NOOK_COMMUNITY_FRIEND_ACCOUNT_ID = "id";
    public static final String NOOK_COMMUNITY_FRIEND_PICTURE_URL = "picture";

    public static final String EXTRA_THUMBNAIL_BOOK_URI = "book_uri";

    /**
     * Progress extra and actions that drive the thumbnail service: launch, pause, resume and
     * cancel go to the service, and the done and percentage actions report back.
     */
    public static final String EXTRA_THUMBNAIL_PCT_DONE = "thumbnail_pct_done";
    public static final String INTENT_THUMBNAILSERVICE_DONE = "thumbnailservice_done";
    public static final String INTENT_THUMBNAILSERVICE_PCT_DONE = "thumbnailservice_pct_done";
    public static final String INTENT_LAUNCH_THUMBNAILSERVICE = "com.bn.nook.intent.action.launch.thumbnailservice";
    public static final String INTENT_PAUSE_THUMBNAILSERVICE = "com.bn.nook.intent.action.pause.thumbnailservice";
    public static final String INTENT_RESUME_THUMBNAILSERVICE = "com.bn.nook.intent.action.resume.thumbnailservice";
    public static final String INTENT_CANCEL_THUMBNAILSERVICE = "com.bn.nook.intent.action.cancel.thumbnailservice";

    /**
     * Package and entry class for building an explicit ComponentName for the external viewer, plus
     * the metadata file name it reads from an issue folder.
     */
    public static final String AMV_PACKAGE_NAME = "air.NookViewer";
    public static final String AMV_CLASS_NAME = "air.NookViewer.AppEntry";
    public static final String AMV_METADATA_FILE_NAME = "Folio.xml";

    /**
     * Extras for opening a magazine issue, by id or by path, in the two reader apps.
     */
    public static final String EXTRA_WWREADER_ISSUE_ID    = "com.bn.nook.intent.extra.wwreader.issue.id";
    public static final String EXTRA_WWREADER_ISSUE_PATH  = "com.bn.nook.intent.extra.wwreader.issue.path";
    public static final String EXTRA_B3CREADER_ISSUE_PATH = "issue_path";

    /**
     * Folder and metadata file names that are expected inside an issue's directory.
     */
    public static final String B3CREADER_CONTENT_FOLDER_NAME = "publication";

    public static final String WWREADER_METADATA_FILE_NAME = "magazine.xml";

    /**
     * Default issue id, 0, for when no id is supplied.
     */
    public static final int DEFAULT_WWREADER_ISSUE_ID    = 0;

    /**
     * This folder name contains an ampersand and spaces, so it must be escaped when placed in a
     * URI, though it can be used as-is in a File path.
     */
    public static final String BN_DOWNLOADS_FOLDER_NAME = "B&N Downloads";

    // Product types, Media types
    public static final String EXTRA_MEDIA_TYPE_KEY = "media.type";
    /**
     * Values stored under EXTRA_MEDIA_TYPE_KEY; the memory card value uses the key's own dotted
     * prefix, while the other two are bare words.
     */
    public static final String EXTRA_MEDIA_TYPE_KIDS = "KIDS";
    public static final String EXTRA_MEDIA_TYPE_APPS = "APPS";
    public static final String EXTRA_MEDIA_TYPE_MEMORY_CARD = "media.type.memory_card";

    /**
     * Folder names the library looks in for content.
     */
    public static final String DIGITAL_EDITIONS_FOLDER_NAME = "Digital Editions";

    public static final String MY_FILES_FOLDER_NAME = "My Files";

    /**
     * Absolute path string with no trailing slash, so callers append "/" plus a child name when
     * they build a path.
     */
    public static final String SD_CARD_FOLDER = "/sdcard";

    /**
     * Scheme string for file URIs, suited to comparisons such as
     * DATA_SCHEME_FILE.equals(uri.getScheme()).
     */
    public static final String DATA_SCHEME_FILE = "file";

    // Web Intent actions to launch SOCIAL app
    public final static String INTENT_LAUNCH_SOCIAL_ACTIVITY = "com.encore.intent.action.share.social";
    /**
     * Actions for the social features: restricted mode, credentials, rating, liking, sharing,
     * reviews and reading status.
     */
    public final static String INTENT_LAUNCH_SOCIAL_RESTRICTED_ACTIVITY = "com.encore.intent.action.settings.social_restricted";
    public final static String INTENT_LAUNCH_USER_CREDENTIALS_ACTIVITY = "com.encore.intent.action.usercredentials";
    public final static String INTENT_LAUNCH_RATE_ACTIVITY = "com.encore.intent.action.share.rate";
    public final static String INTENT_LAUNCH_LIKE_ACTIVITY = "com.encore.intent.action.share.like";
    public final static String INTENT_LAUNCH_SHARE_ACTIVITY = "com.encore.intent.action.share";
    public final static String INTENT_LAUNCH_RATE_REVIEW_ACTIVITY = "com.encore.intent.action.share.review";
    public final static String INTENT_LAUNCH_READING_STATUS_ACTIVITY = "com.encore.intent.action.share.reading.status";

    // Web Intent actions to launch Library and Shop apps
    public final static String INTENT_LAUNCH_LIBRARY = PlatformIface.GOSSAMER?"com.bn.intent.action.library":"com.encore.intent.action.library";
    /**
     * Picked by the same PlatformIface.GOSSAMER flag as INTENT_LAUNCH_LIBRARY, so both actions
     * always come from the same namespace.
     */
    public final static String INTENT_LAUNCH_SHOP = PlatformIface.GOSSAMER?"com.bn.intent.action.shop":"com.encore.intent.action.shop";
    /**
     * Menu variants of the library and shop actions; these do not depend on the platform flag.
     */
    public final static String INTENT_LAUNCH_LIBRARY_MENU = "com.encore.intent.action.menu.library";
    public final static String INTENT_LAUNCH_SHOP_MENU = "com.encore.intent.action.menu.shop";
    
    // Web Intent actions to launch READER app
    public final static String INTENT_LAUNCH_READER_ACTIVITY = "com.encore.intent.action.reader";
    /**
     * Actions for the two magazine reader apps, which pair with the issue extras declared above.
     */
    public final static String INTENT_LAUNCH_B3CREADER = "com.balthaser.android.reader.B3READER";
    public final static String INTENT_LAUNCH_WWREADER = "com.bn.nook.intent.action.launch.wwreader";

    // Constants for reading a book in the Reader
    public final static String READER_LAUNCHED                  = "com.bn.nook.launch.READING";
    /**
     * Each reading extra key is the READER_LAUNCHED action followed by a dotted suffix, so the
     * keys stay unique to that action.
     */
    public final static String READER_LAUNCHED_EAN              = "com.bn.nook.launch.READING.ean";
    public final static String READER_LAUNCHED_LAUNCHER_TYPE    = "com.bn.nook.launch.READING.launcherType";
    public final static String READER_LAUNCHED_FROM_HOME        = "com.bn.nook.launch.READING.fromHome";
    public final static String READER_LAUNCHED_IN_STORE         = "com.bn.nook.launch.READING.inStore";
    public final static String READER_LAUNCHED_PRODUCT_TYPE     = "com.bn.nook.launch.READING.productType";
    public final static String READER_LAUNCHED_TITLE            = "com.bn.nook.launch.READING.title";
    public final static String READER_LAUNCHED_AUTHOR           = "com.bn.nook.launch.READING.author";
    public final static String READER_LAUNCHED_DATE_PUBLISHED   = "com.bn.nook.launch.READING.publishDate";
    public final static String READER_LAUNCHED_THUMBNAIL_URL    = "com.bn.nook.launch.READING.thumbnailUrl";

    // Constants for launching an application
    public final static String AN_APP_LAUNCHED = "com.bn.nook.launch.APP";
    /**
     * The app launch extras follow the same rule, each being AN_APP_LAUNCHED plus a suffix.
     */
    public final static String AN_APP_LAUNCHED_FROM_HOME = "com.bn.nook.launch.APP.fromHome";
    public final static String AN_APP_LAUNCHED_PACKAGE_NAME = "com.bn.nook.launch.APP.packageName";

    // Web Intent actions to launch ADD CREDIT CARD activity in OOBE
    public static final String ADD_CREDIT_CARD_ACTION = "com.bn.nook.launch.ADD_CREDIT_CARD";
    /**
     * Update action beside the add action; both are handled during device setup.
     */
    public static final String UPDATE_CREDIT_CARD_ACTION = "com.bn.nook.launch.UPDATE_CREDIT_CARD";

    // Web Intent action for an OOBE connection
    public static final String ACTION_OOBE_CONNECTED="com.bn.nook.intent.action.OOBE_CONNECTED";

    // Web Intent actions to launch MANAGE GIFT/CREDIT CARDS activities
    public static final String INTENT_LAUNCH_MANAGE_GIFT_CARDS="com.bn.nook.launch.MANAGE_GIFT_CARDS";
    /**
     * Action for managing credit cards, next to the gift card action.
     */
    public static final String INTENT_LAUNCH_MANAGE_CREDIT_CARDS="com.bn.nook.launch.MANAGE_CREDIT_CARDS";

    // Web Intent actions to launch SHOP RESULTS activity
    public static final String INTENT_LAUNCH_SHOP_RESULTS = "com.bn.nook.shop.action.show.results";
    // Web Intent actions to launch SHOP Settings in shop app
    public static final String INTENT_LAUNCH_SHOP_SETTINGS_ACTIVITY =
           "com.bn.nook.shop.action.show.settings";

    // Web Intent actions to launch into logic for "End of Book". 
    public static final String INTENT_LAUNCH_END_OK_BOOK_ACTIVITY="com.bn.nook.shop.action.show.end";

    // Web Intent actions to show the in-store session is timed out. 
    public static final String INTENT_LAUNCH_INSTORE_SESSION_TIMED_OUT_DIALOG="com.bn.nook.shop.action.show.instore.timedout.dialog";


    // Web Intent actions to launch product details activity
    public static final String INTENT_LAUNCH_PRODUCT_DETAILES_ACTIVITY = "com.bn.nook.shop.action.show.details";

    // Web Intent actions to launch shop password entry activity.
    public static final String INTENT_LAUNCH_SHOP_PASSWORD_ENTRY = "com.bn.nook.shop.action.password";

    // Web Intent actions to launch In Store Purchase screen in shop app
    public static final String INTENT_LAUNCH_PURCHASE_ACTIVITY = "com.encore.intent.action.purchase";

    // Web Intent actions to launch In Store Read screen in SHOP
    public static final String INTENT_LAUNCH_READ_IN_STORE_TERMS= "com.bn.nook.shop.action.readinstore.terms";
 
    // Web Intent action to launch the shop browse prompt
    public static final String INTENT_LAUNCH_SHOP_BROWSE = "com.bn.nook.shop.action.prompt.browse";

    // Web Intent actions to launch full screen video and image
    public final static String INTENT_LAUNCH_FULLSCREEN_VIDEO_ACTIVITY = "com.encore.intent.action.fullscreenvideo";
    /**
     * Image counterpart of the full-screen video action; results come back with
     * VIDEO_FS_REQUEST_CODE or IMAGE_FS_REQUEST_CODE.
     */
    public final static String INTENT_LAUNCH_FULLSCREEN_IMAGE_ACTIVITY = "com.encore.intent.action.fullscreenimage";

    // Web Intent actions to launch jump menu
    public final static String INTENT_LAUNCH_JUMP = "com.encore.intent.action.jump";
    /**
     * Menu form of the jump action.
     */
    public final static String INTENT_LAUNCH_JUMP_MENU = "com.encore.intent.action.menu.jump";

    // Web Intent actions to launch Community UX
    public final static String INTENT_LAUNCH_NOOK_COMMUNITY = "com.encore.intent.action.community.feeds";
    /**
     * Community actions; each selects a different community screen through its action string.
     */
    public final static String INTENT_LAUNCH_NOOK_COMMUNITY_FEEDS = "com.encore.intent.action.community.feeds";
    public final static String INTENT_LAUNCH_NOOK_COMMUNITY_LENDME = "com.encore.intent.action.community.lendme";
    public final static String INTENT_LAUNCH_NOOK_COMMUNITY_SINGLE_FRIEND_FEED = "com.encore.intent.action.community.singlefriend";
    public final static String INTENT_LAUNCH_NOOK_PENDING_FRIENDS = "com.encore.intent.action.community.friends.pending";

    // Web Intent actions to launch QuickNav
    public final static String INTENT_LAUNCH_QUICKNAV = "com.encore.intent.action.QUICKNAV_LAUNCH";

    // Web Intent actions to create and rename shelves
    public final static String ACTION_CREATE_SHELF = "com.bn.nook.home.CREATE_SHELF";
    /**
     * Rename action next to create; both are handled by the home package.
     */
    public final static String ACTION_RENAME_SHELF = "com.bn.nook.home.RENAME_SHELF";

    // Web Intent to add item to home screen
    public final static String ACTION_ADD_ITEM_TO_HOME = "com.bn.nook.home.ADD_ITEM";

    /**
     * Result extra that reports the outcome of an add-to-home request.
     */
    public final static String ADD_ITEM_TO_HOME_RESULT = "add_to_home_result";

    // Web Intent actions to handle the error dialog
    public final static String ACTION_ERROR_DIALOG = "com.bn.nook.home.action.ERROR_DIALOG";

    /**
     * The cloud error code is sent as a String and the device code as an int, so the receiver must
     * read them with getStringExtra and getIntExtra; the wrong getter returns null or the default.
     */
    public final static String ERR_DIALOG_ERROR                       = "error";
    public final static String ERR_DIALOG_TITLE                       = "title";
    public final static String ERR_DIALOG_MSG                         = "message";
    public final static String ERR_DIALOG_CLOUD_ERROR_CODE_AS_STRING  = "errcode";
    public final static String ERR_DIALOG_DEVICE_ERROR_CODE_AS_INT    = "err";
    /**
     * Cloud error codes compared against the string stored under
     * ERR_DIALOG_CLOUD_ERROR_CODE_AS_STRING.
     */
    public final static String CLOUD_ERROR_AD1308_CC_NO_DEFAULT       = "AD1308";
    public final static String CLOUD_ERROR_AD1318_CC_DEFAULT_EXPIRED  = "AD1318";

    /**
     * Bundle keys for naming a social activity and a component.
     */
    public final static String BN_SOCIAL_ACTIVITY = "bn_social_activity";
    
    public static final String COMPONENT_NAME = "component_name";


    /**
     * These start at 1001, so they stay separate from request codes 1 to 3 above when both sets
     * reach the same onActivityResult.
     */
    public static final int UC_REQUEST_CODE = 1001;
    public static final int VIDEO_FS_REQUEST_CODE = 1002;
    public static final int IMAGE_FS_REQUEST_CODE = 1003;

    /**
     * Actions for picking and viewing contacts and for receiving lend and recommend requests.
     */
    public final static String INTENT_LAUNCH_CONTACT_PICKER_ACTIVITY = "com.encore.intent.action.contact.pick";
    public final static String INTENT_LAUNCH_CONTACT_INFORMATION_ACTIVITY = "com.encore.intent.action.contact.view";
    public final static String INTENT_LAUNCH_LEND_RECEIVER_ACTIVITY = "com.encore.intent.action.lend.receiver";
    public final static String INTENT_LAUNCH_RECOMMEND_RECEIVER_ACTIVITY = "com.encore.intent.action.recommend.receiver";

    /**
     * Search, settings and web actions, each paired with a menu variant.
     */
    public final static String INTENT_LAUNCH_SEARCH = "com.encore.intent.action.search";
    public final static String INTENT_LAUNCH_SEARCH_MENU = "com.encore.intent.action.menu.search";
    public final static String INTENT_LAUNCH_SETTINGS = "com.encore.intent.action.settings";
    public final static String INTENT_LAUNCH_SETTINGS_MENU = "com.encore.intent.action.menu.settings";
    public final static String INTENT_LAUNCH_WEB = "com.encore.intent.action.web";
    public final static String INTENT_LAUNCH_WEB_MENU = "com.encore.intent.action.menu.web";

    // Facebook
    public final static String KEY_FACEBOOK_UNLIKE = "is_unlike";

    /**
     * Broadcast action sent when the like state changes from a menu; KEY_FACEBOOK_UNLIKE tells the
     * receiver which way it changed.
     */
    public final static String INTENT_LIKE_CHANGED_FROM_MENU = "com.encore.intent.action.share.like_changed_from_menu";

    // Facebook commands
    public static final int COMMAND_LIKE = 1;
    /**
     * Command codes 1 and 2 for like and unlike; neither is 0, the value an int getter returns
     * when the extra is missing.
     */
    public static final int COMMAND_UNLIKE = 2;

    // READ AND PLAY
    public static final String READ_TO_ME_FORMAT_CODE = "K2";

    /**
     * Fixed English labels and the format code used to mark read-to-me and enhanced content.
     */
    public static final String READ_TO_ME_TEXT = "read to me";
    public static final String NOOK_APP_TEXT = "NOOK app";
    public static final String READ_AND_PLAY_TEXT = "read and play";
    public static final String ENHANCED_TEXT = "enhanced";

    /**
     * Fixed label text for comics.
     */
    public static final String NOOK_COMIC_TEXT = "NOOK Comics";

    /**
     * parseColor turns "#00accb" into the ARGB int 0xFF00ACCB, because the six-digit form means
     * fully opaque; a malformed string would throw and stop the class from initializing.
     */
    public static final int READ_TO_ME_TEXT_COLOR = Color.parseColor("#00accb");

    // This is what is appended to the title.
    public static final String READ_TO_ME_TITLE_SUFFIX = "[read to me]";

    // In Store
    public static final String IN_STORE_TITLE = "title";
    /**
     * Extra keys for an in-store reading session: book details plus the browse allowance in
     * minutes.
     */
    public static final String IN_STORE_AUTHOR = "author";
    public static final String IN_STORE_PROGRESS_EAN = "ean";
    public static final String IN_STORE_COVER_URI = "cover_uri";
    public static final String IN_STORE_DATE_PUBLISHED = "date_published";
    public static final String IN_STORE_BROWSE_MINUTES = "browse_minutes";

    /**
     * Fixed int code for refreshing panel indicators; senders and handlers must use this same
     * value.
     */
    public static final int REFRESH_PANEL_INDICATORS = 72;

    /**
     * Keys for the page and progress values sent with a reading status share.
     */
    public static final String READ_SHARE_STATUS_PAGE = "read_share_status_page";

    public static final String READ_SHARE_STATUS_PROGRESS = "read_share_status_progress";

    /**
     * Fixed count threshold for the default panel, compared against its item count.
     */
    public static final int TOO_MANY_ITEMS_ON_THE_DEFAULT_PANEL = 100;

    /**
     * Action for opening the platform Wi-Fi dialog, plus the extra key for the message it shows.
     */
    public static final String WIFI_DIALOG_ACTION = "com.android.settings.WIFI_DIALOG";
    public static final String WIFI_DIALOG_EXTRA_MESSAGE = "extra_message";
}
