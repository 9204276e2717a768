/*
 * Resolves one product, given either an EAN or a ready shop-provider cursor, and answers every
 * product getter from two sources. The EAN constructor and requery both run initialize. It looks
 * up the locker product first, then queries the shop provider for the EAN, fetching from the cloud
 * and querying again when the shop has nothing. When the shop row exists but the locker lookup
 * failed, it retries the locker with the shop row's sample EAN. initialize then replaces both
 * mLockerProduct and mShopProviderCursor and closes the old ones, so getters always read a matched
 * pair. Each getter either delegates to a valid locker product, reads the shop row, or returns a
 * fixed default.
 */
package com.bn.nook.model.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.nook.model.QueryHelper;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.LockerEanCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This derivative makes the samples transparent to the consumer.
 * Values come from the locker product when one is valid, otherwise from the shop provider cursor.
 */
class PurchasableProduct extends CursorBackedProduct
{
    /**
     * Used only as the prefix of the toString output.
     */
    private static final String TAG = PurchasableProduct.class.getSimpleName();

    /**
     * Null for the two cursor constructors; in the EAN constructor it is passed to every
     * LockerProduct and QueryHelper call that initialize makes.
     */
    private final Context mContext;

    /**
     * When null, initialize never falls back to the cloud, so a shop miss leaves
     * mShopProviderCursor null.
     */
    private final IBnCloudRequestHandler mCloudRequestHandler;
    /**
     * The same observer is handed to each LockerProduct built in initialize and registered on each
     * new shop cursor, so it follows the product across requery calls.
     */
    private final ContentObserver mContentObserver;

    /**
     * Null only for the cursor constructors; initialize always assigns a LockerProduct, which may
     * be invalid, and isValidLockerProduct guards every delegation to it.
     */
    private Product mLockerProduct;
    /**
     * Owned by this object: initialize closes the previous cursor when it installs a new one. It
     * is null when neither shop query found the EAN.
     */
    private Cursor mShopProviderCursor;
    /**
     * Not final because initialize may rewrite it to the EAN the sample references, and later
     * requery calls then query that EAN.
     */
    private String mEan;

    PurchasableProduct(Cursor shopProviderCursor)
    {
        // The id -1 is the same value the EAN constructor passes to the superclass.
        this(shopProviderCursor, -1);
    }

    /**
     * Builds a shop-only product: context, EAN and locker stay null, so isValidLockerProduct is
     * false and every getter reads the caller's cursor or returns its default.
     */
    PurchasableProduct(Cursor shopProviderCursor, int id)
    {
        super(id);

        this.mContext = null;
        this.mEan = null;
        this.mCloudRequestHandler = null;

        this.mShopProviderCursor = shopProviderCursor;
        this.mLockerProduct = null;

        this.mContentObserver = null;
    }

    /**
     * Runs all lookups, including any cloud fetch, on the calling thread before the constructor
     * returns.
     */
    PurchasableProduct(Context context, String ean, IBnCloudRequestHandler cloudRequestHandler, ContentObserver contentObserver)
    {
        super(-1);

        this.mContext = context;
        this.mEan = ean;
        this.mCloudRequestHandler = cloudRequestHandler;

        this.mContentObserver = contentObserver;

        initialize();
        // The observer is registered on the cursor built by initialize, and only when the product
        // is valid. A requery later replaces that cursor and registers the observer on the new
        // one in the same way.
        if (this.mContentObserver != null && isValid())
        {
            this.mShopProviderCursor.registerContentObserver(this.mContentObserver);
        }
    }

    @Override
    public void requery()
    {
        // Rebuilds both sources from the current mEan; initialize closes the previous locker
        // product and cursor after installing the new ones.
        initialize();
        if (this.mContentObserver != null && isValid())
        {
            this.mShopProviderCursor.registerContentObserver(this.mContentObserver);
        }
    }

    /**
     * Gate for every delegation below: a locker product counts only when it exists and reports
     * itself valid; otherwise the getter falls back to the shop row or a default.
     */
    private boolean isValidLockerProduct()
    {
        return (this.mLockerProduct != null) && this.mLockerProduct.isValid();
    }

    /**
     * The locker lookup comes first because a sample hit changes which EAN the shop is queried
     * for. Example: for sample S of book B, LockerProduct(S) is a valid sample, mEan becomes B,
     * the shop is queried for B, and mLockerProduct stays the sample's locker product.
     */
    private void initialize()
    {
        Product locker = new LockerProduct(this.mContext, this.mEan, this.mContentObserver);

        if (locker.isValid() && locker.isSample())
        {
            // point the ean at the product the sample references, rather than the sample itself
            this.mEan = locker.getProductEan();
        }

        Cursor shop = QueryHelper.queryShopProviderForEan(this.mContext, this.mEan);

        // if we don't have it in the store, look to the cloud
        if (shop == null && this.mCloudRequestHandler != null)
        {
            // The shop provider is queried again right after this call, so a miss here leaves shop
            // null and the getters that read the cursor depend on checkValidCursor.
            QueryHelper.fetchDetailsFromCloud(this.mContext, this.mEan, this.mCloudRequestHandler);

            // hit the shop again to see if we can find something
            shop = QueryHelper.queryShopProviderForEan(this.mContext, this.mEan);
        }

        // Runs only when the shop found the product but the locker did not. The invalid locker is
        // closed first because it is about to be replaced or kept only as a placeholder.
        if (shop != null && !locker.isValid())
        {
            // try to get the sample, we didn't find the product we wanted
            locker.close();

            // Reads the sample EAN from the current shop row. The bn id in mEan is left pointing
            // at the full product, so shop reads and getEan keep describing it.
            final String sampleEan = shop.getString(shop.getColumnIndex("sampleean"));
            // With no sample EAN, locker remains the closed product from the first lookup, which
            // was already invalid.
            if (!TextUtils.isEmpty(sampleEan))
            {
                // NOTE: we don't change the bn id (this.mEan) here
                locker = new LockerProduct(this.mContext, sampleEan, this.mContentObserver);
            }

            if (locker.isValid())
            {
            }
        }

        // The new objects are installed before the old ones are closed, so the fields never refer
        // to an object that has already been closed. On the first call both old values are null.
        final Product oldLocker = this.mLockerProduct;
        this.mLockerProduct = locker;

        final Cursor oldShop = this.mShopProviderCursor;
        this.mShopProviderCursor = shop;

        if (oldLocker != null)
        {
            oldLocker.close();
        }

        if (oldShop != null)
        {
            oldShop.close();
        }
    }

    @Override
    protected Cursor getCursor()
    {
        // Gives the superclass the shop cursor; it is the caller's cursor for the cursor
        // constructors and can be null after a failed lookup.
        return this.mShopProviderCursor;
    }

    @Override
    protected void preCursorClose()
    {
        // Releases the locker product together with the cursor, so closing this object frees both
        // sources.
        if (this.mLockerProduct != null)
        {
            this.mLockerProduct.close();
        }
    }

    @Override
    public String getAnalytics()
    {
        // Locker-only values like this one have no shop column; without a valid locker they return
        // null, -1, false or another fixed default.
        return isValidLockerProduct() ? this.mLockerProduct.getAnalytics() : null;
    }

    @Override
    public String getAuthor()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getAuthor();
        }
        checkValidCursor();
        // Shop-backed fallback: the read is preceded by checkValidCursor, as for every shop column
        // read in this class.
        return this.mShopProviderCursor.getString(getColumnIndex("author"));
    }

    @Override
    public int getBrowsableMinutes()
    {
        // A few values, such as browsable minutes, file size, price and publisher, are always read
        // from the shop row, even when a valid locker product exists.
        checkValidCursor();
        return this.mShopProviderCursor.getInt(getColumnIndex("browseable_minutes"));
    }

    @Override
    public String getCoverImageUri()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getCoverImageUri();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("imgcoverurl"));
    }

    @Override
    public String getDateOfCurrentIssue()
    {
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("currentissuedate"));
    }

    @Override
    public String getDeliveryFrequency()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getDeliveryFrequency();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("deliveryfrequencystring"));
    }

    @Override
    public String getEan()
    {
        checkValidCursor();
        // prefer the "child_id" column when the cursor has one, otherwise fall back to "_id"
        int childIdCol = -1;
        // Cursor.getColumnIndex returns -1 for a missing column, so this probes optionally,
        // whereas the inherited getColumnIndex is used for columns that are required. Example: a
        // row with child_id returns that value; a row without it returns _id.
        if ((childIdCol = this.mShopProviderCursor.getColumnIndex("child_id")) >= 0)
        {
            return this.mShopProviderCursor.getString(childIdCol);
        }
        return this.mShopProviderCursor.getString(getColumnIndex("_id"));
    }

    @Override
    public String getLocalFilePathRaw()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getLocalFilePath() : null;
    }

    @Override
    public int getFileSize()
    {
        checkValidCursor();
        return this.mShopProviderCursor.getInt(getColumnIndex("file_size"));
    }

    @Override
    public String getFormatCode()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getFormatCode();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("formatcode"));
    }

    @Override
    public String getId()
    {
        // Unlike getEan, which always reads the shop row, getId prefers the locker product's id.
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getId();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("_id"));
    }

    @Override
    public String getIssueEan()
    {
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("issueean"));
    }

    @Override
    public float getIssuePrice()
    {
        checkValidCursor();
        // getSubscriptionEan also prefers the locker product. Example: with no valid locker and
        // subscription_ean set, this returns onlineprice; with an empty subscription EAN, it
        // returns the issueprice column.
        if (TextUtils.isEmpty(getSubscriptionEan()) || isValidLockerProduct())
        {
            return this.mShopProviderCursor.getFloat(getColumnIndex("issueprice"));
        }
        return getPrice();
    }

    @Override
    public String getLauncherType()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getLauncherType() : null;
    }

    @Override
    public String getLendee()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getLendee() : null;
    }

    @Override
    public String getLender()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getLender() : null;
    }

    @Override
    public int getLendPartyTypeRaw()
    {
        // LEND_PARTY_UNKNOWN is the default when no valid locker product exists.
        return isValidLockerProduct() ? this.mLockerProduct.getLendPartyTypeRaw() : LEND_PARTY_UNKNOWN;
    }

    @Override
    public long getLendEnds()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getLendEnds() : -1L;
    }

    @Override
    public int getLendingState()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getLendingState() : -1;
    }

    @Override
    public long getLendOfferExpires()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getLendOfferExpires() : -1L;
    }

    @Override
    public long getLendStarts()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getLendStarts() : -1L;
    }

    @Override
    public String getLongSynopsis()
    {
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("long_synopsis"));
    }

    @Override
    public float getPrice()
    {
        checkValidCursor();
        return this.mShopProviderCursor.getFloat(getColumnIndex("onlineprice"));
    }

    @Override
    public String getProductEan()
    {
        // For a valid locker sample this yields the product the sample references; without one it
        // falls back to getEan, which reads the shop row.
        return isValidLockerProduct() ? this.mLockerProduct.getProductEan() : getEan();
    }

    @Override
    public int getProductType()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getProductType();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getInt(getColumnIndex("producttype"));
    }

    @Override
    public long getPublicationDate()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getPublicationDate();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getLong(getColumnIndex("publishdate"));
    }

    @Override
    public long getDateLastAccessed()
    {
        // Without a valid locker product this returns a fixed negative sentinel rather than a real
        // access time.
        return isValidLockerProduct() ? this.mLockerProduct.getDateLastAccessed() : -9223372036854775807L;
    }

    @Override
    public String getPublisher()
    {
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("publisher"));
    }

    @Override
    public int getPurchaseStatus()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getPurchaseStatus() : -1;
    }

    @Override
    public float getRating()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getRating();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getFloat(getColumnIndex("avgrating"));
    }

    @Override
    public int getRatingCount()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getRatingCount();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getInt(getColumnIndex("ratings"));
    }

    @Override
    public long getSalesRank()
    {
        checkValidCursor();
        return this.mShopProviderCursor.getInt(getColumnIndex("salesrank"));
    }

    @Override
    public String getSampleEan()
    {
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("sampleean"));
    }

    @Override
    public String getShortSynopsis()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getShortSynopsis();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("shortsynopsis"));
    }

    @Override
    public String getSoldBy()
    {
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("soldby"));
    }

    @Override
    public String getSubscriptionEan()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getSubscriptionEan();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("subscription_ean"));
    }

    @Override
    public float getSubscriptionPrice()
    {
        checkValidCursor();
        // This is the mirror of getIssuePrice: with no subscription EAN or with a valid locker it
        // returns onlineprice; otherwise it returns the subscription_price column. Example: a
        // periodical issue found only in the shop, with subscription_ean set, returns
        // subscription_price here and onlineprice from getIssuePrice.
        if (TextUtils.isEmpty(getSubscriptionEan()) || isValidLockerProduct())
        {
            return getPrice();
        }
        return this.mShopProviderCursor.getFloat(getColumnIndex("subscription_price"));
    }

    @Override
    public String getSubscriptionTitleRaw()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getSubscriptionTitleRaw() : null;
    }

    @Override
    public String getThumbImageUri()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getThumbImageUri();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("imgthumburl"));
    }

    @Override
    public String getTitle()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getTitle();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("title"));
    }

    @Override
    public String getCategory()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getCategory() : null;
    }

    @Override
    public boolean isArchived()
    {
        return isValidLockerProduct() ? this.mLockerProduct.isArchived() : false;
    }

    @Override
    public boolean isContentSupported()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.isContentSupported();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getInt(getColumnIndex("is_compatible")) == 1;
    }

    @Override
    public int getDownloadRestrictionCause()
    {
        if (isValidLockerProduct())
        {
            // Delegated only for a valid locker product. Otherwise isContentSupported reads
            // is_compatible, giving 0 when it is 1 and 7 for any other value.
            return this.mLockerProduct.getDownloadRestrictionCause();
        }
        else
        {
            // without a locker product, the restriction depends only on whether the content is supported
            return isContentSupported() ? 0 : 7;
        }
    }

    @Override
    public boolean isDownloadable()
    {
        // without a locker product, it's treated as downloadable
        return isValidLockerProduct() ? this.mLockerProduct.isDownloadable() : true;
    }

    @Override
    public boolean isInLocker()
    {
        return isValidLockerProduct() ? this.mLockerProduct.isInLocker() : false;
    }

    @Override
    public boolean isLendable()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.isLendable();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getInt(getColumnIndex("islendable")) == 1;
    }

    @Override
    public boolean isNew()
    {
        return isValidLockerProduct() ? this.mLockerProduct.isNew() : false;
    }

    @Override
    public boolean isPreorder()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.isPreorder();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getInt(getColumnIndex("iscoming")) == 1;
    }

    @Override
    public boolean isSample()
    {
        return isValidLockerProduct() ? this.mLockerProduct.isSample() : false;
    }

    @Override
    public boolean isSideloaded()
    {
        return isValidLockerProduct() ? this.mLockerProduct.isSideloaded() : false;
    }

    /**
     * A valid locker product's value is returned first; otherwise this reads the shop row's
     * subscription_ean column.
     */
    @Override
    public boolean isSubscription()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.isSubscription();
        }
        // a periodical without a subscription ean is itself the subscription
        return isPeriodical() && TextUtils.isEmpty(this.mShopProviderCursor.getString(getColumnIndex("subscription_ean")));
    }

    @Override
    public boolean isSubscribed()
    {
        if (isValidLockerProduct())
        {
            // The cache fallback below uses only EANs, so it can answer without a locker row.
            return this.mLockerProduct.isSubscribed();
        }
        // fall back to the locker ean cache, if it has been initialized
        if (!LockerEanCache.isInitialized() || !isPeriodical())
        {
            return false;
        }
        // A subscription checks its own EAN and an issue checks its subscription EAN. Example: an
        // issue whose subscription EAN is marked purchased and not borrowed in the cache counts as
        // subscribed.
        return isSubscription() ? LockerEanCache
                .isPurchasedAndNotBorrowed(getEan())
                : LockerEanCache.isPurchasedAndNotBorrowed(getSubscriptionEan());
    }

    @Override
    public String getAgeRange()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getAgeRange();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("age_range"));
    }

    @Override
    public String getAppClassName()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getAppClassName() : null;
    }

    @Override
    public int getAppInstalledVersionCode()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getAppInstalledVersionCode() : -1;
    }

    @Override
    public String getAppInstalledVersionString()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getAppInstalledVersionString() : null;
    }

    @Override
    public String getAppPackageNameRaw()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getAppPackageName() : null;
    }

    @Override
    public String getAppSupportedDeviceVersion()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getAppSupportedDeviceVersion();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("extra_supported_versions"));
    }

    @Override
    public String getAppSupportEmail()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getAppSupportEmail();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("extra_support_email"));
    }

    @Override
    public String getAppSupportPhone()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getAppSupportPhone();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("extra_support_phone"));
    }

    @Override
    public String getAppSupportUrl()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getAppSupportUrl();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("extra_support_url"));
    }

    @Override
    public int getAppVersionCode()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getAppVersionCode();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getInt(getColumnIndex("extra_version_code"));
    }

    @Override
    public String getAppVersionString()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getAppVersionString();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("extra_version_name"));
    }

    @Override
    public boolean isConnectivityRequiredForApp()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.isConnectivityRequiredForApp();
        }
        checkValidCursor();
        return this.mShopProviderCursor.getInt(getColumnIndex("extra_requires_connectivity")) == 1;
    }

    @Override
    public String getProductSubTypeCode()
    {
        return isValidLockerProduct() ? this.mLockerProduct.getProductSubTypeCode() : null;
    }

    @Override
    public String getAppVersionDate()
    {
        if (isValidLockerProduct())
        {
            return this.mLockerProduct.getAppVersionDate();
        }
        checkValidCursor();

        // The stored value is treated as an epoch; zero or a negative value yields null instead of
        // a formatted date.
        final long epoch = this.mShopProviderCursor.getLong(getColumnIndex("extra_version_date"));
        return epoch > 0 ? DateUtils.getFormattedDateString(epoch, false, false, false) : null;
    }

    @Override
    public String getPottermoreUrl()
    {
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("pottermore_url"));
    }

    /**
     * This always returns STACK_TYPE_NONE, whichever source backs the product.
     */
    @Override
    public int getStackType()
    {
        return STACK_TYPE_NONE;
    }

    @Override
    public float getSubAuthDiscount()
    {
        checkValidCursor();
        // The discount value and type are always read from the shop row, whichever source backs
        // the rest of the product.
        return this.mShopProviderCursor.getFloat(getColumnIndex("subauthdisc_value"));
    }

    @Override
    public String getSubAuthDiscType()
    {
        checkValidCursor();
        return this.mShopProviderCursor.getString(getColumnIndex("subauthdisc_type"));
    }

    @Override
    public List<Pair<String, String>> getAppScreenshotUrls()
    {
        checkValidCursor();

        // Stays null when the column is null or empty, so callers can tell "no data" apart from an
        // empty list.
        List<Pair<String, String>> urlPairs = null;
        final String raw = this.mShopProviderCursor.getString(
                getColumnIndex("extra_screenshot_urls"));

        if (!TextUtils.isEmpty(raw))
        {
            final String[] urlsArray =
                    this.mShopProviderCursor.getString(
                            getColumnIndex("extra_screenshot_urls")).split(" ");

            // we need to return strings in pairs
            // if it's uneven, drop the last string
            urlPairs = new ArrayList<Pair<String, String>>();
            // The bound length - 1 stops before a lone final element. Example: "a b c" yields one
            // pair (a, b), and "a" yields an empty list.
            for (int i = 0; i < urlsArray.length - 1; i += 2)
            {
                urlPairs.add(new Pair<String, String>(urlsArray[i], urlsArray[i + 1]));
            }
        }

        return urlPairs;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // The locker product is appended through its own toString, or as "null" for the cursor
        // constructors.
        sb.append(TAG).append(" [").append(this.mLockerProduct).append("] ");

        if (this.mShopProviderCursor != null)
        {
            sb.append(" Row: ").append(this.mShopProviderCursor.getPosition());
            // A valid row is dumped as column values; otherwise only the column names are listed,
            // so no values are read from the row.
            if (isValid())
            {
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(this.mShopProviderCursor, cv);
                sb.append(" Values: [").append(cv.toString()).append(']');
            }
            else
            {
                sb.append(" Columns: ").append(Arrays.toString(this.mShopProviderCursor.getColumnNames()));
            }
        }

        return sb.toString();
    }
}
