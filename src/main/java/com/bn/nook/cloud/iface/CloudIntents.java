/*
 * Holds the string keys that the cloud and sync code share for intents. These are action names,
 * often paired as a request with a done, completed or failed reply, plus the extra keys those
 * intents carry. Android matches actions and extras by exact string, so senders and receivers must
 * use the same constant. Changing any value breaks every party that still uses the old text.
 */
package com.bn.nook.cloud.iface;

/**
 * Intent actions and extras used by the cloud service.
 *
 */
public final class CloudIntents {

    /**
     * EXTRA_BN_SLOW_SYNC_EVENT_START and EXTRA_BN_SLOW_SYNC_EVENT_END share the slow.sync.event
     * text with the slow sync action's value.
     */
    public static final String ACTION_BN_SYNC_EVENT = "com.bn.nook.intent.action.sync.event";
    public static final String ACTION_BN_SLOW_SYNC_EVENT = "com.bn.nook.intent.action.slow.sync.event";
    /**
     * doDeleteProduct in CloudServiceHandler broadcasts ACTION_BN_DO_SYNC after it deletes a
     * product row. It sets EXTRA_BN_DO_SYNC_CATEGORY to the LIBRARYOBJECT category number.
     */
    public static final String ACTION_BN_DO_SYNC = "com.bn.nook.intent.action.do.sync";
    /**
     * The upgrade request and its done reply differ only by the trailing .done, so a filter on one
     * never matches the other.
     */
    public static final String ACTION_BN_DO_SYNC_UPGRADE_RQUEST = "com.bn.nook.intent.action.do.sync_upgrade.request";
    public static final String ACTION_BN_DO_SYNC_UPGRADE_RQUEST_DONE = "com.bn.nook.intent.action.do.sync_upgrade.request.done";

    public static final String ACTION_BN_DO_SYNC_TEST = "com.bn.nook.intent.action.do.sync.test";
    public static final String ACTION_BN_DO_SYNC_ADAPTER_DB_MAINTENANCE = "com.bn.nook.intent.action.do.sync.adapter.db.maintenance";
    /**
     * The value of ACTION_BN_DO_DOWNLOAD_ALL has no do segment, unlike its constant name, so
     * always match on the constant rather than on a typed-out string.
     */
    public static final String ACTION_BN_DO_DOWNLOAD = "com.bn.nook.intent.action.do.download";
    public static final String ACTION_BN_DO_DOWNLOAD_ALL = "com.bn.nook.intent.action.download.all";
    /**
     * The fetch, read-position and update-check requests each have a matching DONE action. The
     * failed, value and ean extras further down carry the details of the reply.
     */
    public static final String ACTION_BN_DO_FETCH_CCHASH = "com.bn.nook.intent.action.fetch.cchash";
    public static final String ACTION_BN_DO_FETCH_CCHASH_DONE = "com.bn.nook.intent.action.fetch.cchash.done";
    public static final String ACTION_BN_DO_ADD_DEFAULT_CC = "com.bn.nook.intent.action.add.default.cc";
    public static final String ACTION_BN_GET_READ_POSITION = "com.bn.nook.intent.action.do.get.readposition";
    public static final String ACTION_BN_GET_READ_POSITION_DONE = "com.bn.nook.intent.action.do.get.readposition.done";
    public static final String ACTION_BN_SET_READ_POSITION = "com.bn.nook.intent.action.do.set.readposition";
    public static final String ACTION_BN_DO_CHECK_FOR_UPDATES = "com.bn.nook.intent.action.do.check.forupdates";
    public static final String ACTION_BN_DO_CHECK_FOR_UPDATES_DONE = "com.bn.nook.intent.action.do.check.forupdates.done";

    public static final String ACTION_BN_INIT_SYNC = "com.bn.nook.intent.action.init.sync";

    /**
     * ACTION_BN_DO_LEND sits beside the lend completed and failed actions. The recipient and
     * message extras are declared further down.
     */
    public static final String ACTION_BN_NEW_LEND_ITEM = "com.bn.nook.intent.action.lend.new";
    public static final String ACTION_BN_DO_LEND = "com.bn.nook.intent.action.do.lend";
    public static final String ACTION_BN_LEND_COMPLETED = "com.bn.nook.intent.action.lend.completed";
    public static final String ACTION_BN_LEND_FAILED = "com.bn.nook.intent.action.lend.failed";

    /**
     * Delete and purchase keys mix two prefixes: some extras start with com.bn.intent.extra and
     * others with com.bn.nook.intent.extra, so always copy the exact constant.
     */
    public static final String ACTION_BN_DO_DELETE = "com.bn.nook.intent.action.do.delete";
    public static final String EXTRA_BN_DELETE_OP_EAN = "com.bn.intent.extra.delete.ean";
    public static final String ACTION_BN_SYNC_ITEM_DELETE = "com.bn.nook.intent.action.sync.delete";
    public static final String EXTRA_BN_SYNC_ITEM_DELETE_EAN = "com.bn.nook.intent.extra.sync.delete.ean";
    public static final String EXTRA_BN_SYNC_ITEM_DELETE_DOWNLOADED_PATH = "com.bn.nook.intent.extra.sync.delete.path";
    public static final String ACTION_BN_DO_PURCHASE = "com.bn.nook.intent.action.do.purchase";
    public static final String EXTRA_BN_DO_PURCHASE_EAN = "com.bn.intent.extra.do.purchase.ean";
    public static final String EXTRA_BN_DO_PURCHASE_PRODUCT_TYPE = "com.bn.intent.extra.do.purchase.product.type";

    public static final String ACTION_BN_PURCHASE_COMPLETE = "com.bn.nook.intent.action.purchase.complete";
    public static final String EXTRA_BN_PURCHASE_EAN = "com.bn.intent.extra.purchase.ean";
    public static final String EXTRA_BN_PURCHASE_ERROR = "com.bn.intent.extra.purchase.error";

    /**
     * EXTRA_BN_SYNC_EVENT_CATEGORY holds the same string as EXTRA_BN_DO_SYNC_CATEGORY. A bundle
     * written with either key is read back by the other.
     */
    public static final String EXTRA_BN_SYNC_EVENT_CATEGORY = "com.bn.intent.extra.do.sync.category";
    public static final String EXTRA_BN_SYNC_EVENT_INITIAL = "com.bn.intent.extra.sync.event.initial";
    public static final String EXTRA_BN_SYNC_EVENT_STATUS = "com.bn.intent.extra.sync.event.status";

    public static final String EXTRA_BN_SLOW_SYNC_EVENT_START = "com.bn.intent.extra.slow.sync.event.start";
    public static final String EXTRA_BN_SLOW_SYNC_EVENT_END = "com.bn.intent.extra.slow.sync.event.end";

    public static final String EXTRA_BN_DO_SYNC_REASON_BOOK_CLOSED = "com.bn.intent.extra.do.sync.reason.bookclosed";
    public static final String EXTRA_BN_DO_SYNC_USER_INITIATED = "com.bn.intent.extra.do.sync.user.initiated";
    public static final String EXTRA_BN_DO_SYNC_AUTO = "com.bn.intent.extra.do.sync.auto";
    public static final String EXTRA_BN_DO_SYNC_CATEGORY = "com.bn.intent.extra.do.sync.category";
    public static final String EXTRA_BN_DO_SYNC_TEST_DELAY_MIN = "com.bn.intent.extra.do.sync.test.delay.min";
    /**
     * The recipient key's value is spelled recepient, and senders and receivers must use it
     * exactly as written.
     */
    public static final String EXTRA_BN_DO_LEND_RECEPIENT = "com.bn.intent.extra.do.lend.recepient";
    public static final String EXTRA_BN_DO_LEND_MESSAGE = "com.bn.intent.extra.do.lend.message";

    public static final String EXTRA_BN_DO_DOWNLOAD_EAN = "com.bn.intent.extra.do.download.ean";
    public static final String EXTRA_BN_DO_DOWNLOAD_PRODUCT_TYPE = "com.bn.intent.extra.do.download.product.type";
    public static final String EXTRA_BN_DO_DOWNLOAD_APP_UPDATE = "com.bn.intent.extra.do.download.app.update";

    /**
     * The failure flags for fetch, update-check and read-position replies use the
     * com.bn.nook.intent.extra prefix. The read-position ean and value keys use
     * com.bn.intent.extra.
     */
    public static final String EXTRA_BN_DO_FETCH_CCHASH_FAILED = "com.bn.nook.intent.extra.fetch.cchash.failed";
    public static final String EXTRA_BN_DO_CHECK_FOR_UPDATES_FAILED = "com.bn.nook.intent.extra.do.check.forupdates.failed";
    public static final String EXTRA_BN_DO_FETCH_CCHASH_SETHASH_VALUE = "com.bn.nook.intent.extra.fetch.cchash.sethash.value";

    public static final String EXTRA_BN_DO_GET_READPOSITION_FAILED = "com.bn.nook.intent.extra.do.get.readposition.failed";
    public static final String EXTRA_BN_GET_READPOSITION_EAN = "com.bn.intent.extra.getreadposition.ean";
    public static final String EXTRA_BN_SET_READPOSITION_EAN = "com.bn.intent.extra.setreadposition.ean";
    public static final String EXTRA_BN_GET_READPOSITION_VALUE = "com.bn.intent.extra.getreadposition.value";

    /**
     * Accept, return and reject each have completed and failed actions, and the lending op ean and
     * product type extras sit with them.
     */
    public static final String ACTION_BN_LEND_ACCEPT_COMPLETED = "com.bn.nook.intent.action.lend.accept.completed";
    public static final String ACTION_BN_LEND_ACCEPT_FAILED = "com.bn.nook.intent.action.lend.accept.failed";
    public static final String ACTION_BN_DO_ACCEPT_LEND = "com.bn.nook.intent.action.do.accept.lend";
    public static final String EXTRA_BN_LENDING_OP_EAN = "com.bn.intent.extra.lending.op.ean";
    public static final String EXTRA_BN_LENDING_OP_PRODUCT_TYPE = "com.bn.intent.extra.lending.op.product.type";

    /**
     * The value of ACTION_BN_DO_RETURN_LEND is lend.return, with no do segment.
     */
    public static final String ACTION_BN_DO_RETURN_LEND = "com.bn.nook.intent.action.lend.return";
    public static final String ACTION_BN_LEND_RETURN_FAILED = "com.bn.nook.intent.action.lend.return.failed";
    public static final String ACTION_BN_LEND_RETURN_COMPLETED = "com.bn.nook.intent.action.lend.return.completed";
    public static final String ACTION_BN_DO_REJECT_LEND = "com.bn.nook.intent.action.do.reject.lend";
    public static final String ACTION_BN_LEND_REJECT_COMPLETED = "com.bn.nook.intent.action.lend.reject.completed";
    public static final String ACTION_BN_LEND_REJECT_FAILED = "com.bn.nook.intent.action.lend.reject.failed";

    /**
     * Neither reminder action value contains the do segment that its constant name has.
     */
    public static final String ACTION_BN_DO_LEND_OFFER_EXPIRES_REMINDER = "com.bn.nook.intent.action.lend.offer.expires.reminder";
    public static final String ACTION_BN_DO_LEND_ENDED_REMINDER = "com.bn.nook.intent.action.lend.ended.reminder";
    public static final String EXTRA_BN_LENDING_OFFER_EXPIRES = "com.bn.intent.extra.lend.offer.expires";

    /**
     * The download category values are bare words, not namespaced keys, so they serve as extra
     * values rather than as action or extra names.
     */
    public static final String EXTRA_BN_DOWNLOAD_CATEGORY_PURCHASE = "purchase";
    public static final String EXTRA_BN_DOWNLOAD_CATEGORY_INSTORE = "instore";

    // in-store reading
    public static final String ACTION_BN_READ_IN_STORE = "com.bn.nook.intent.action.instore.read";
    /**
     * The test and cleanup actions extend the in-store read action's value. The seconds, session
     * id and ean extras share the com.bn.intent.extra.instore prefix.
     */
    public static final String ACTION_BN_READ_IN_STORE_TEST = "com.bn.nook.intent.action.instore.read.test";
    public static final String ACTION_BN_READ_IN_STORE_CLEANUP = "com.bn.nook.intent.action.instore.cleanup";
    public static final String EXTRA_BN_READ_IN_STORE_READ_SECONDS = "com.bn.intent.extra.instore.read.seconds";
    public static final String EXTRA_BN_READ_IN_STORE_SESSION_ID = "com.bn.intent.extra.instore.session.id";
    public static final String EXTRA_BN_READ_IN_STORE_EAN = "com.bn.intent.extra.instore.read.ean";


}
