/*
 * Wraps one MediaProvider row as a Product and reads each field from a Cursor by column name. The
 * EAN constructor queries for its own cursor, and requery replaces that cursor, works out the
 * subscribed flag and registers the content observer. The other two constructors wrap a cursor the
 * caller supplies, either at a fixed row or at whatever row the cursor is on. Most accessors first
 * call checkValidCursor, which throws NoSuchElementException if the cursor is missing or off a
 * row, and then getColumnIndex, which throws if the column is absent. Null column values map to
 * per-field defaults.
 */
package com.bn.nook.model.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.bn.nook.model.QueryHelper;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.MapEntryComparator;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A product backed by data in the MediaProvider.
 */
class LockerProduct extends CursorBackedProduct {

    /**
     * Prefixes toString output, including the short text returned when there is no cursor.
     */
    private static final String TAG = LockerProduct.class.getSimpleName();


    /**
     * One comparator shared by every instance; it is used only in toString to order the row's
     * entries in a TreeSet.
     */
    private static final MapEntryComparator VALUES_COMPARATOR = new MapEntryComparator();

    /**
     * Set only by the EAN constructor; mContext and mEan are the two values requery passes to
     * QueryHelper. Both are null for products built from a cursor.
     */
    private final Context mContext;
    private final String mEan;

    /** {@code true} iff the cursor was owned and created by this class */
    private final boolean mOwnsCursor;

    /** Will be {@code null} iff the cursor was not created by this class */
    private final ContentObserver mContentObserver;

    /** The cursor this product is backed by */
    private Cursor mMediaProviderCursor;

    /** Whether or not this is subscribed */
    private boolean mIsSubscribedPeriodical;

    /**
     * Creates a LockerProduct backed by a Cursor that references the
     * MediaProvider, queried by EAN.
     *
     * @param context the Context used to access the MediaProvider
     * @param ean the ean that identifies the Product to retrieve from the
     *        MediaProvider
     * @param contentObserver the ContentObserver that will receive content
     *        change events for the Cursor backing this Product
     */
    LockerProduct(Context context, String ean, ContentObserver contentObserver) {
        // -1 makes accessors read at the freshly queried cursor's current position instead of
        // seeking to a fixed row.
        super(-1);

        // The final fields are assigned before requery runs because requery reads mContext, mEan
        // and mContentObserver.
        mOwnsCursor = true;
        mContext = context;
        mEan = ean;
        mContentObserver = contentObserver;

        // Running requery here means the cursor, the subscribed flag and the observer registration
        // are all in place before any accessor is called.
        requery();
    }

    /**
     * Creates a LockerProduct backed by a Cursor that references the MediaProvider.
     *
     * @param cursor the Cursor containing all the Product's data
     */
    LockerProduct(Cursor cursor) {
        // With -1 each read uses the caller's cursor at its position at call time, so moving that
        // cursor changes what this product returns.
        this(cursor, -1);
    }

    /**
     * Creates a LockerProduct backed by a Cursor that references the MediaProvider.
     *
     * @param cursor the Cursor containing all the Product's data
     * @param position the position of the Cursor to use.  If negative, use the
     *           current position in the Cursor.
     */
    LockerProduct(Cursor cursor, int position) {
        // A non-negative position makes checkValidCursor call moveToPosition before every read, so
        // products at positions 0 and 3 on one cursor each seek back to their own row.
        super(position);

        // mOwnsCursor false makes isSubscribed throw, and no observer is ever registered. onClose
        // still closes the supplied cursor when this product closes.
        mOwnsCursor = false;
        mContext = null;
        mEan = null;
        mMediaProviderCursor = cursor;
        mContentObserver = null;
    }

    @Override
    public void requery() {
        // The new cursor is fetched before the old one is closed, so the field switches straight
        // from one cursor to the other. If the query yields null, isValid is false, the subscribed
        // flag stays false and no observer is registered.
        Cursor cursor = QueryHelper.queryMediaProviderForEan(mContext, mEan);

        // close any existing cursor
        Cursor oldCursor = mMediaProviderCursor;
        mMediaProviderCursor = cursor;
        if (oldCursor != null) {
            oldCursor.close();
        }

        // update whether or not this is subscribed
        mIsSubscribedPeriodical = false;
        // isValid comes first so that the && short-circuits before any accessor can throw.
        // Example: an active periodical issue in the locker that is not itself a subscription
        // falls through to the subscription EAN lookup.
        if (isValid() && isInLocker() && isPeriodical() && getPurchaseStatus() == PURCHASE_STATUS_ACTIVE) {
            if (isSubscription()) {
                mIsSubscribedPeriodical = true;
            } else {
                // An issue counts as subscribed if a product for its
                // subscription EAN can be found.
                String subscriptionEan = getSubscriptionEan();

                if (!TextUtils.isEmpty(subscriptionEan)) {
                    // This second query only tests whether the subscription row exists; its cursor
                    // is closed at once and never stored.
                    Cursor query = QueryHelper.queryMediaProviderForEan(mContext, subscriptionEan);
                    // The query helper turns an empty result into null, so a cursor here holds
                    // the subscription's row.
                    if (query != null) {
                        mIsSubscribedPeriodical = true;
                        query.close();
                    }
                }
            }
        }

        // only register a content observer if one exists (i.e. this was created
        // with an EAN and Context) and the requery succeeded
        if (mContentObserver != null && isValid()) {
            // Only the new cursor gets the observer. The old cursor was closed above, so events
            // stop arriving from it.
            mMediaProviderCursor.registerContentObserver(mContentObserver);
        }
    }

    @Override
    protected Cursor getCursor() {
        // Can be null when the EAN query found nothing. Callers must pass checkValidCursor before
        // getColumnIndex or hasColumn, because those two dereference this value directly.
        return mMediaProviderCursor;
    }

    @Override
    public String getEan() {
        checkValidCursor();
        // Each plain accessor follows this pattern: validate or seek the cursor, then read by
        // column name. A missing column throws NoSuchElementException rather than returning null.
        return mMediaProviderCursor.getString(getColumnIndex("ean"));
    }

    @Override
    public String getAuthor() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("authors"));
    }

    @Override
    public String getAnalytics() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("analytics"));
    }

    @Override
    public String getPublisher() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("publisher"));
    }

    @Override
    public String getTitle() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("title"));
    }

    @Override
    public long getPublicationDate() {
        checkValidCursor();
        // The stored value goes through DateUtils.toJavaDate with no null check, unlike the
        // lending dates below.
        return DateUtils.toJavaDate(mMediaProviderCursor.getLong(getColumnIndex("date_published")));
    }

    @Override
    public long getDateLastAccessed() {
        checkValidCursor();
        // A null date_last_accessed returns the fixed sentinel -9223372036854775807L instead of a
        // converted date; otherwise the column is looked up twice and converted.
        return mMediaProviderCursor.isNull(getColumnIndex("date_last_accessed")) ?
                -9223372036854775807L :
                DateUtils.toJavaDate(mMediaProviderCursor.getLong(getColumnIndex("date_last_accessed")));
    }

    @Override
    public String getDateOfCurrentIssue() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("date_current_issue"));
    }

    @Override
    public int getProductType() {
        checkValidCursor();
        // A null type reads as TYPE_UNKNOWN; the column itself must exist or getColumnIndex throws.
        return mMediaProviderCursor.isNull(getColumnIndex("product_type")) ?
                TYPE_UNKNOWN :
                mMediaProviderCursor.getInt(getColumnIndex("product_type"));
    }

    @Override
    public String getFormatCode() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("format_code"));
    }

    @Override
    public String getId() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("_id"));
    }

    @Override
    public String getCoverImageUri() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("cover_image"));
    }

    @Override
    public String getThumbImageUri() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("thumb_image"));
    }

    @Override
    public int getRatingCount() {
        checkValidCursor();
        int ratingCount = mMediaProviderCursor.getInt(getColumnIndex("rating_count"));
        // Negative counts clamp to zero, so -1 reads as 0 while 12 stays 12.
        if (ratingCount < 0) ratingCount = 0;
        return ratingCount;
    }

    @Override
    public float getRating() {
        checkValidCursor();
        return mMediaProviderCursor.getFloat(getColumnIndex("rating"));
    }

    @Override
    public String getShortSynopsis() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("short_synopsis"));
    }

    @Override
    public String getLocalFilePathRaw() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("_data"));
    }

    @Override
    public boolean isArchived() {
        checkValidCursor();
        // A null locker_status means not archived. That same column decides isInLocker, so an
        // archived product is always in the locker.
        return mMediaProviderCursor.isNull(getColumnIndex("locker_status")) ?
                false :
                LOCKER_STATUS_ARCHIVED.equals(mMediaProviderCursor.getString(getColumnIndex("locker_status")));
    }

    @Override
    public boolean isContentSupported() {
        // Needs no checkValidCursor of its own because getDownloadRestrictionCause runs it. A null
        // cause reads as 0, so only a stored value of exactly 7 makes content unsupported.
        return (getDownloadRestrictionCause() != 7);
    }

    @Override
    public boolean isLendable() {
        checkValidCursor();
        // Only the integer 1 counts as true; a null or any other value gives false. The same rule
        // holds for isSample, isSubscription and isDownloadable.
        return mMediaProviderCursor.isNull(getColumnIndex("lendable")) ?
                false :
                mMediaProviderCursor.getInt(getColumnIndex("lendable")) == 1;
    }

    @Override
    public int getLendingState() {
        checkValidCursor();
        return mMediaProviderCursor.isNull(getColumnIndex("lending_state")) ?
                LENDING_STATE_NONE :
                mMediaProviderCursor.getInt(getColumnIndex("lending_state"));
    }

    @Override
    public boolean isSample() {
        checkValidCursor();
        return mMediaProviderCursor.isNull(getColumnIndex("isSample")) ?
                false :
                mMediaProviderCursor.getInt(getColumnIndex("isSample")) == 1;
    }

    @Override
    public boolean isPreorder() {
        checkValidCursor();
        // Requires isComingSoon == 1 and no local file path. Once getLocalFilePath returns
        // non-null, the item no longer counts as a preorder.
        return mMediaProviderCursor.isNull(getColumnIndex("isComingSoon")) ?
                false :
                mMediaProviderCursor.getInt(getColumnIndex("isComingSoon")) == 1 && getLocalFilePath() == null;
    }

    @Override
    public boolean isSideloaded() {
        // There is no dedicated sideloaded flag, so anything not in the
        // locker is treated as sideloaded.
        return !isInLocker();
    }

    @Override
    public boolean isSubscription() {
        checkValidCursor();
        return mMediaProviderCursor.isNull(getColumnIndex("isSubscription")) ?
                false :
                mMediaProviderCursor.getInt(getColumnIndex("isSubscription")) == 1;
    }

    @Override
    public boolean isSubscribed() {
        // The subscribed flag is computed only in requery, which only the EAN constructor
        // triggers, so products built from a cursor refuse to answer.
        if (!mOwnsCursor) {
            throw new UnsupportedOperationException("cannot call isSubscribed on a cursor " +
                    "instantiated LockerProduct");
        }

        // Holds the value from the last requery and does not follow later cursor changes until
        // requery runs again.
        return mIsSubscribedPeriodical;
    }

    @Override
    public boolean isDownloadable() {
        checkValidCursor();
        return mMediaProviderCursor.isNull(getColumnIndex("isDownloadable")) ?
                false :
                mMediaProviderCursor.getInt(getColumnIndex("isDownloadable")) == 1;
    }

    @Override
    public boolean isNew() {
        checkValidCursor();
        // There is no null check here. A null isNew reads through getInt, whose result for null
        // depends on the Cursor implementation.
        return mMediaProviderCursor.getInt(getColumnIndex("isNew")) == 1;
    }

    @Override
    public int getPurchaseStatus() {
        checkValidCursor();
        // A null purchase_status defaults to active, which lets requery treat such a periodical as
        // subscribable.
        return mMediaProviderCursor.isNull(getColumnIndex("purchase_status")) ?
                PURCHASE_STATUS_ACTIVE :
                mMediaProviderCursor.getInt(getColumnIndex("purchase_status"));
    }

    @Override
    public String getProductEan() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("productEAN"));
    }

    @Override
    public String getSampleEan() {
        // isSample validates the cursor, and getEan validates it again. Non-samples return null.
        return isSample() ?
                getEan() :
                null;
    }

    @Override
    public String getIssueEan() {
        // Returns the product's own EAN only when isIssue holds; otherwise returns null.
        return isIssue() ?
                getEan() :
                null;
    }

    @Override
    public String getLauncherType() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("launcher_type"));
    }

    @Override
    public long getLockerDeliveryId() {
        checkValidCursor();
        return mMediaProviderCursor.getLong(getColumnIndex("locker_delivery_id"));
    }

    @Override
    public String getCategory() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("category"));
    }

    @Override
    public boolean isInLocker() {
        checkValidCursor();
        // A product counts as in the locker when locker_status holds any non-null value.
        // isSideloaded is simply the negation of this.
        return !mMediaProviderCursor.isNull(getColumnIndex("locker_status"));
    }

    @Override
    public long getLendStarts() {
        checkValidCursor();
        // Null lending dates map to -1L, a different default from the sentinel used by
        // getDateLastAccessed.
        return mMediaProviderCursor.isNull(getColumnIndex("lend_starts")) ?
                -1L :
                DateUtils.toJavaDate(mMediaProviderCursor.getLong(getColumnIndex("lend_starts")));
    }

    @Override
    public long getLendEnds() {
        checkValidCursor();
        return mMediaProviderCursor.isNull(getColumnIndex("lend_ends")) ?
                -1L :
                DateUtils.toJavaDate(mMediaProviderCursor.getLong(getColumnIndex("lend_ends")));
    }

    @Override
    public long getLendOfferExpires() {
        checkValidCursor();
        return mMediaProviderCursor.isNull(getColumnIndex("lend_offer_expires")) ?
                -1L :
                DateUtils.toJavaDate(mMediaProviderCursor.getLong(getColumnIndex("lend_offer_expires")));
    }

    @Override
    public String getLendee() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("lendee"));
    }

    @Override
    public String getLender() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("lender"));
    }

    @Override
    public int getLendPartyTypeRaw() {
        checkValidCursor();
        return mMediaProviderCursor.isNull(getColumnIndex("lenderPartyType")) ?
                LEND_PARTY_UNKNOWN :
                mMediaProviderCursor.getInt(getColumnIndex("lenderPartyType"));
    }

    @Override
    public String getLendMessage() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("lend_message"));
    }

    @Override
    public String getSubscriptionEan() {
        checkValidCursor();
        // A subscription row is its own subscription EAN; an issue reads subscription_ean instead,
        // which may be null or empty.
        return isSubscription() ?
                getEan() :
                mMediaProviderCursor.getString(getColumnIndex("subscription_ean"));
    }

    @Override
    public String getSubscriptionTitleRaw() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("subscriptionTitle"));
    }

    @Override
    public String getDeliveryFrequency() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("DeliveryFrequency"));
    }

    @Override
    public String getLibraryItemId() {
        checkValidCursor();

        int columnIndex;
        // library_item_id is optional, so the raw Cursor lookup is used here instead of
        // getColumnIndex, which would throw. When the column is absent, _id is read instead.
        if ((columnIndex = mMediaProviderCursor.getColumnIndex("library_item_id")) < 0) {
            columnIndex = mMediaProviderCursor.getColumnIndex("_id");
        }

        return mMediaProviderCursor.getString(columnIndex);
    }

    @Override
    public int getStackCount() {
        checkValidCursor();
        // There is no null check, so this differs from the optional-column handling in
        // getStackType below.
        return mMediaProviderCursor.getInt(getColumnIndex("stackItemCount"));
    }

    @Override
    public String getStackSubImageUrl() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("stackSubImageUrl"));
    }

    @Override
    public String getGroupTitleList() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("groupTitleList"));
    }

    @Override
    public String getShelfName() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("shelf_name"));
    }

    @Override
    public int getStackType() {
        checkValidCursor();
        // stackType is optional in the projection; its absence yields STACK_TYPE_NONE, not an exception.
        return !hasColumn("stackType") ?
                STACK_TYPE_NONE :
                mMediaProviderCursor.getInt(getColumnIndex("stackType"));
    }

    @Override
    public String getStackSelector() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("stackSelector"));
    }

    @Override
    public int getDownloadRestrictionCause() {
        checkValidCursor();
        // A null cause reads as 0, which isContentSupported treats as supported.
        return mMediaProviderCursor.isNull(getColumnIndex("downloadRestrictionCause")) ?
                0 :
                mMediaProviderCursor.getInt(getColumnIndex("downloadRestrictionCause"));
    }

    @Override
    public String getAppClassName() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("className"));
    }

    @Override
    public int getAppInstalledVersionCode() {
        checkValidCursor();
        // Null version codes map to -1, both here and in getAppVersionCode.
        return mMediaProviderCursor.isNull(getColumnIndex("installedVersionCode")) ?
                -1 :
                mMediaProviderCursor.getInt(getColumnIndex("installedVersionCode"));
    }

    @Override
    public String getAppInstalledVersionString() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("installedVersionString"));
    }

    @Override
    public String getAppPackageNameRaw() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("packageName"));
    }

    @Override
    public int getAppVersionCode() {
        checkValidCursor();
        return mMediaProviderCursor.isNull(getColumnIndex("appVersionCode")) ?
                -1 :
                mMediaProviderCursor.getInt(getColumnIndex("appVersionCode"));
    }

    @Override
    public String getAppVersionString() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("version"));
    }

    @Override
    public String getProductSubTypeCode() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("productSubTypeCode"));
    }

    @Override
    public String getAgeRange() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("ages"));
    }

    @Override
    public String getAppSupportedDeviceVersion() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("supportedDeviceVersion"));
    }

    @Override
    public String getAppSupportEmail() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("supportEmail"));
    }

    @Override
    public String getAppSupportPhone() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("supportPhone"));
    }

    @Override
    public String getAppSupportUrl() {
        checkValidCursor();
        return mMediaProviderCursor.getString(getColumnIndex("supportUrl"));
    }

    @Override
    public boolean isConnectivityRequiredForApp() {
        checkValidCursor();
        return mMediaProviderCursor.getInt(getColumnIndex("requiresConnectivity")) == 1;
    }

    @Override
    public String getAppVersionDate() {
        // The app version date reuses the date_current_issue column through getDateOfCurrentIssue.
        return getDateOfCurrentIssue();
    }

    @Override
    public String toString() {
        // A null cursor gives a short message without throwing. Otherwise checkValidCursor can
        // throw NoSuchElementException from toString, and it may seek the cursor to mPosition
        // first.
        if (mMediaProviderCursor == null) {
            return TAG + " invalid product";
        } else {
            checkValidCursor();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(TAG)
                .append(" Row: ")
                .append(mMediaProviderCursor.getPosition());
        // A valid row is dumped as sorted column values; otherwise only the column names are
        // listed.
        if (isValid()) {
            ContentValues values = new ContentValues();
            // Copies the current row into ContentValues keyed by column name, so the output
            // reflects the row after the seek above.
            DatabaseUtils.cursorRowToContentValues(mMediaProviderCursor, values);
            // sort map entries for readability
            SortedSet<Map.Entry<String, Object>> sortedValues =
                    new TreeSet<Map.Entry<String, Object>>(VALUES_COMPARATOR);
            // Every entry is copied into an immutable entry before it is inserted, so the sorted
            // set never holds the map's own entry objects.
            for (Map.Entry<String, Object> value : values.valueSet()) {
                // copied: the map may hand out one entry object that moves along as it iterates
                sortedValues.add(new AbstractMap.SimpleImmutableEntry<String, Object>(value));
            }
            sb.append(" Values: ")
                    .append(sortedValues.toString());
        } else {
            sb.append(" Columns: ")
                    .append(Arrays.toString(mMediaProviderCursor.getColumnNames()));
        }
        // Result shape: TAG, " Row: ", the cursor position, then either " Values: " and the sorted
        // entries or " Columns: " and the column names.
        return sb.toString();
    }
}
