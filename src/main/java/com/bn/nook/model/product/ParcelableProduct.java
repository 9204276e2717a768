/*
 * Carries a product's values as a self-contained Android Parcelable, holding them in one Bundle
 * keyed by the names of the private Index constants. ManualBuilder fills that Bundle through its
 * setters, and createFromProduct copies another Product into it getter by getter. The overridden
 * getters read back the matching key and throw NoSuchElementException when a key was never
 * written. writeToParcel and the Parcel constructor (through CREATOR) move the Bundle across
 * process boundaries. Closing and requerying do nothing, so the values stay as they were copied or
 * set.
 */
package com.bn.nook.model.product;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.NoSuchElementException;

/**
 * Parcelable version of product, performs no queries or updates of any kind.
 *
 */
public final class ParcelableProduct extends Product implements Parcelable {

    /**
     * Gives the log and toString prefix; getSimpleName yields the bare class name without the
     * package.
     */
    private static final String TAG = ParcelableProduct.class.getSimpleName();

    /**
     * Each constant's name() is the Bundle key that the builder writes and the getters read, so a
     * key exists only if the matching setter ran. Ordinals are never used, so reordering constants
     * changes nothing. Renaming a constant changes the key on both sides at once, but a Bundle
     * read from a Parcel written under the old name would then fail lookups with
     * NoSuchElementException.
     */
    private enum Index {
        getAgeRange,
        getAnalytics,
        getAppClassName,
        getAppInstalledVersionCode,
        getAppInstalledVersionString,
        getAppPackageNameRaw,
        getAppSupportedDeviceVersion,
        getAppSupportEmail,
        getAppSupportPhone,
        getAppSupportUrl,
        getAppVersionCode,
        getAppVersionDate,
        getAppVersionString,
        getAuthor,
        getBrowsableMinutes,
        getCategory,
        getCoverImageUri,
        getDateLastAccessed,
        getDateOfCurrentIssue,
        getDeliveryFrequency,
        getDownloadRestrictionCause,
        getEan,
        getFileSize,
        getFormatCode,
        getId,
        getIssueEan,
        getIssuePrice,
        getLauncherType,
        getLendee,
        getLendEnds,
        getLender,
        getLendPartyTypeRaw,
        getLendingState,
        getLendMessage,
        getLendOfferExpires,
        getLendStarts,
        getLocalFilePathRaw,
        getLockerDeliveryId,
        getLongSynopsis,
        getPottermoreUrl,
        getPrice,
        getProductEan,
        getProductSubTypeCode,
        getProductType,
        getPublicationDate,
        getPublisher,
        getPurchaseStatus,
        getRating,
        getRatingCount,
        getSalesRank,
        getSampleEan,
        getShelfName,
        getShortSynopsis,
        getSoldBy,
        getStackCount,
        getStackSubImageUrl,
        getStackType,
        getSubAuthDiscType,
        getSubAuthDiscount,
        getSubscriptionEan,
        getSubscriptionPrice,
        getSubscriptionTitleRaw,
        getThumbImageUri,
        getTitle,
        isArchived,
        isConnectivityRequiredForApp,
        isContentSupported,
        isDownloadable,
        isInLocker,
        isLendable,
        isNew,
        isPreorder,
        isSample,
        isSideloaded,
        isSubscription,
        isSubscribed
    }

    /**
     * Sole storage for every value. It is final and assigned at its declaration, so it exists
     * before either constructor body runs. ManualBuilder aliases it directly and writes into it.
     */
    private final Bundle mBundle = new Bundle();

    /**
     * The Bundle starts empty, so until a builder setter stores a key, the matching getter throws
     * NoSuchElementException rather than returning a default.
     */
    private ParcelableProduct() {
        // private ctor: used by ManualBuilder
    }

    /**
     * Restores the values that writeToParcel wrote. The Parcel must be positioned at that Bundle's
     * data, and the keys come back exactly as they were written, including any that were stored
     * with null values.
     */
    public ParcelableProduct(Parcel source) {
        mBundle.readFromParcel(source);
    }

    /**
     * A null product fails at getClass() with a NullPointerException before any copying starts.
     * Any other Product is copied one value at a time into a new builder, and the result is a new
     * ParcelableProduct detached from the source.
     */
    public static ParcelableProduct createFromProduct(Product product) {
        // The class is final, so this equality test catches exactly the instances of this class.
        // Such an instance is returned as the same object, not a copy, which means later builder
        // changes to it would be visible through the caller's reference.
        if (product.getClass() == ParcelableProduct.class) {
            return (ParcelableProduct) product;
        }

        // A fresh builder is needed for each call because create() hands back the builder's single
        // product instance.
        ManualBuilder builder = new ManualBuilder();
        // Every copy sits in its own try block, so a getter that throws skips only that value and
        // the copy goes on. For example, if the source's getAgeRange throws, the key getAgeRange
        // is never stored, and calling getAgeRange() on the result throws
        // NoSuchElementException("Product does not contain value: getAgeRange"). Only Exception is
        // caught; an Error from a source getter still propagates.
        try {builder.setAgeRange(product.getAgeRange());} catch (Exception ignore) {}
        try {builder.setAnalytics(product.getAnalytics());} catch (Exception ignore) {}
        try {builder.setAppClassName(product.getAppClassName());} catch (Exception ignore) {}
        try {builder.setAppInstalledVersionCode(product.getAppInstalledVersionCode());} catch (Exception ignore) {}
        try {builder.setAppInstalledVersionString(product.getAppInstalledVersionString());} catch (Exception ignore) {}
        try {builder.setAppPackageNameRaw(product.getAppPackageNameRaw());} catch (Exception ignore) {}
        try {builder.setAppSupportedDeviceVersion(product.getAppSupportedDeviceVersion());} catch (Exception ignore) {}
        try {builder.setAppSupportEmail(product.getAppSupportEmail());} catch (Exception ignore) {}
        try {builder.setAppSupportPhone(product.getAppSupportPhone());} catch (Exception ignore) {}
        try {builder.setAppSupportUrl(product.getAppSupportUrl());} catch (Exception ignore) {}
        try {builder.setAppVersionCode(product.getAppVersionCode());} catch (Exception ignore) {}
        try {builder.setAppVersionDate(product.getAppVersionDate());} catch (Exception ignore) {}
        try {builder.setAppVersionString(product.getAppVersionString());} catch (Exception ignore) {}
        try {builder.setAuthor(product.getAuthor());} catch (Exception ignore) {}
        try {builder.setBrowsableMinutes(product.getBrowsableMinutes());} catch (Exception ignore) {}
        try {builder.setCategory(product.getCategory());} catch (Exception ignore) {}
        try {builder.setCoverImageUri(product.getCoverImageUri());} catch (Exception ignore) {}
        try {builder.setDateLastAccessed(product.getDateLastAccessed());} catch (Exception ignore) {}
        try {builder.setDateOfCurrentIssue(product.getDateOfCurrentIssue());} catch (Exception ignore) {}
        try {builder.setDeliveryFrequency(product.getDeliveryFrequency());} catch (Exception ignore) {}
        try {builder.setDownloadRestrictionCause(product.getDownloadRestrictionCause());} catch (Exception ignore) {}
        try {builder.setEan(product.getEan());} catch (Exception ignore) {}
        try {builder.setFileSize(product.getFileSize());} catch (Exception ignore) {}
        try {builder.setFormatCode(product.getFormatCode());} catch (Exception ignore) {}
        // The id is copied like any other value. A null id from the source is stored as a present
        // key with a null value, so getId() on the copy returns null instead of throwing.
        try {builder.setId(product.getId());} catch (Exception ignore) {}
        try {builder.setIssueEan(product.getIssueEan());} catch (Exception ignore) {}
        try {builder.setIssuePrice(product.getIssuePrice());} catch (Exception ignore) {}
        try {builder.setLauncherType(product.getLauncherType());} catch (Exception ignore) {}
        try {builder.setLendee(product.getLendee());} catch (Exception ignore) {}
        try {builder.setLendEnds(product.getLendEnds());} catch (Exception ignore) {}
        try {builder.setLender(product.getLender());} catch (Exception ignore) {}
        try {builder.setLendPartyTypeRaw(product.getLendPartyTypeRaw());} catch (Exception ignore) {}
        try {builder.setLendingState(product.getLendingState());} catch (Exception ignore) {}
        try {builder.setLendMessage(product.getLendMessage());} catch (Exception ignore) {}
        try {builder.setLendOfferExpires(product.getLendOfferExpires());} catch (Exception ignore) {}
        try {builder.setLendStarts(product.getLendStarts());} catch (Exception ignore) {}
        try {builder.setLocalFilePathRaw(product.getLocalFilePathRaw());} catch (Exception ignore) {}
        try {builder.setLockerDeliveryId(product.getLockerDeliveryId());} catch (Exception ignore) {}
        try {builder.setLongSynopsis(product.getLongSynopsis());} catch (Exception ignore) {}
        try {builder.setPottermoreUrl(product.getPottermoreUrl());} catch (Exception ignore) {}
        // Numeric values are copied as the source returns them. A source that returns 0f stores
        // 0f, and the copy reports that value and not an absent key.
        try {builder.setPrice(product.getPrice());} catch (Exception ignore) {}
        try {builder.setProductEan(product.getProductEan());} catch (Exception ignore) {}
        try {builder.setProductSubTypeCode(product.getProductSubTypeCode());} catch (Exception ignore) {}
        try {builder.setProductType(product.getProductType());} catch (Exception ignore) {}
        try {builder.setPublicationDate(product.getPublicationDate());} catch (Exception ignore) {}
        try {builder.setPublisher(product.getPublisher());} catch (Exception ignore) {}
        try {builder.setPurchaseStatus(product.getPurchaseStatus());} catch (Exception ignore) {}
        try {builder.setRating(product.getRating());} catch (Exception ignore) {}
        try {builder.setRatingCount(product.getRatingCount());} catch (Exception ignore) {}
        try {builder.setSalesRank(product.getSalesRank());} catch (Exception ignore) {}
        try {builder.setSampleEan(product.getSampleEan());} catch (Exception ignore) {}
        try {builder.setShelfName(product.getShelfName());} catch (Exception ignore) {}
        try {builder.setShortSynopsis(product.getShortSynopsis());} catch (Exception ignore) {}
        try {builder.setSoldBy(product.getSoldBy());} catch (Exception ignore) {}
        try {builder.setStackCount(product.getStackCount());} catch (Exception ignore) {}
        try {builder.setStackSubImageUrl(product.getStackSubImageUrl());} catch (Exception ignore) {}
        try {builder.setStackType(product.getStackType());} catch (Exception ignore) {}
        try {builder.setSubAuthDiscType(product.getSubAuthDiscType());} catch (Exception ignore) {}
        try {builder.setSubAuthDiscount(product.getSubAuthDiscount());} catch (Exception ignore) {}
        try {builder.setSubscriptionEan(product.getSubscriptionEan());} catch (Exception ignore) {}
        try {builder.setSubscriptionPrice(product.getSubscriptionPrice());} catch (Exception ignore) {}
        try {builder.setSubscriptionTitleRaw(product.getSubscriptionTitleRaw());} catch (Exception ignore) {}
        try {builder.setThumbImageUri(product.getThumbImageUri());} catch (Exception ignore) {}
        try {builder.setTitle(product.getTitle());} catch (Exception ignore) {}
        // From here on, the builder methods named isX act as setters that take a boolean, not as
        // queries. Each stores the source's flag under the key of the same name.
        try {builder.isArchived(product.isArchived());} catch (Exception ignore) {}
        try {builder.isConnectivityRequiredForApp(product.isConnectivityRequiredForApp());} catch (Exception ignore) {}
        try {builder.isContentSupported(product.isContentSupported());} catch (Exception ignore) {}
        try {builder.isDownloadable(product.isDownloadable());} catch (Exception ignore) {}
        try {builder.isInLocker(product.isInLocker());} catch (Exception ignore) {}
        try {builder.isLendable(product.isLendable());} catch (Exception ignore) {}
        try {builder.isNew(product.isNew());} catch (Exception ignore) {}
        try {builder.isPreorder(product.isPreorder());} catch (Exception ignore) {}
        try {builder.isSample(product.isSample());} catch (Exception ignore) {}
        try {builder.isSideloaded(product.isSideloaded());} catch (Exception ignore) {}
        try {builder.isSubscription(product.isSubscription());} catch (Exception ignore) {}
        try {builder.isSubscribed(product.isSubscribed());} catch (Exception ignore) {}
        // Returns the builder's product, whose Bundle now holds every value the source supplied
        // without throwing.
        return builder.create();
    }

    /**
     * Part of the Parcelable contract.
     */
    @Override
    public int describeContents() {
        // Zero declares that the flattened contents need no special handling such as file
        // descriptors.
        return 0;
    }

    /**
     * Writes the whole Bundle, so every stored key and value, including null strings, is carried
     * across. The Parcel constructor reads it back in the same form.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are passed on unchanged, so callers control write behaviour, such as whether a
        // return value is being written, exactly as they would for a plain Bundle.
        mBundle.writeToParcel(dest, flags);
    }

    /**
     * mBundle is left untouched, so getters keep returning their stored values after the product
     * is closed.
     */
    @Override
    protected void onClose() {
        // noop for parcelables, no client resources
    }

    /**
     * Because mBundle is final and set at its declaration, this is true for any fully constructed
     * instance, whether or not any values were stored.
     */
    @Override
    public boolean isValid() {
        // An empty Bundle still counts as valid here, even though every getter on it would throw.
        return mBundle != null;
    }

    /**
     * Like every getter below, this first checks that the key exists through getKeyOrThrow and
     * then reads it with the Bundle accessor for its type. A key that was stored with a value of a
     * different type would make Bundle return its default, false here, rather than throw.
     */
    @Override
    public boolean isSubscribed() {
        String key = getKeyOrThrow(Index.isSubscribed);
        return mBundle.getBoolean(key);
    }

    /**
     * A key stored with a null string passes the presence check and returns null, so null here
     * means "copied or set as null", not "never set".
     */
    @Override
    public String getAgeRange() {
        String key = getKeyOrThrow(Index.getAgeRange);
        return mBundle.getString(key);
    }

    @Override
    public String getAnalytics() {
        String key = getKeyOrThrow(Index.getAnalytics);
        return mBundle.getString(key);
    }

    @Override
    public String getAppClassName() {
        String key = getKeyOrThrow(Index.getAppClassName);
        return mBundle.getString(key);
    }

    /**
     * Int values come back through getInt. The key must have been written with putInt, as
     * setAppInstalledVersionCode does, or Bundle falls back to 0.
     */
    @Override
    public int getAppInstalledVersionCode() {
        String key = getKeyOrThrow(Index.getAppInstalledVersionCode);
        return mBundle.getInt(key);
    }

    @Override
    public String getAppInstalledVersionString() {
        String key = getKeyOrThrow(Index.getAppInstalledVersionString);
        return mBundle.getString(key);
    }

    @Override
    public String getAppPackageNameRaw() {
        String key = getKeyOrThrow(Index.getAppPackageNameRaw);
        return mBundle.getString(key);
    }

    @Override
    public String getAppSupportedDeviceVersion() {
        String key = getKeyOrThrow(Index.getAppSupportedDeviceVersion);
        return mBundle.getString(key);
    }

    @Override
    public String getAppSupportEmail() {
        String key = getKeyOrThrow(Index.getAppSupportEmail);
        return mBundle.getString(key);
    }

    @Override
    public String getAppSupportPhone() {
        String key = getKeyOrThrow(Index.getAppSupportPhone);
        return mBundle.getString(key);
    }

    @Override
    public String getAppSupportUrl() {
        String key = getKeyOrThrow(Index.getAppSupportUrl);
        return mBundle.getString(key);
    }

    @Override
    public int getAppVersionCode() {
        String key = getKeyOrThrow(Index.getAppVersionCode);
        return mBundle.getInt(key);
    }

    @Override
    public String getAppVersionDate() {
        String key = getKeyOrThrow(Index.getAppVersionDate);
        return mBundle.getString(key);
    }

    @Override
    public String getAppVersionString() {
        String key = getKeyOrThrow(Index.getAppVersionString);
        return mBundle.getString(key);
    }

    @Override
    public String getAuthor() {
        String key = getKeyOrThrow(Index.getAuthor);
        return mBundle.getString(key);
    }

    /**
     * Returns the stored int unchanged. The stored value is whatever the setter or the copy
     * supplied; nothing is computed or range-checked here.
     */
    @Override
    public int getBrowsableMinutes() {
        String key = getKeyOrThrow(Index.getBrowsableMinutes);
        return mBundle.getInt(key);
    }

    @Override
    public String getCategory() {
        String key = getKeyOrThrow(Index.getCategory);
        return mBundle.getString(key);
    }

    @Override
    public String getCoverImageUri() {
        String key = getKeyOrThrow(Index.getCoverImageUri);
        return mBundle.getString(key);
    }

    /**
     * Long values use getLong and must have been written with putLong, as setDateLastAccessed
     * does. A missing key throws instead of yielding 0L.
     */
    @Override
    public long getDateLastAccessed() {
        String key = getKeyOrThrow(Index.getDateLastAccessed);
        return mBundle.getLong(key);
    }

    @Override
    public String getDateOfCurrentIssue() {
        String key = getKeyOrThrow(Index.getDateOfCurrentIssue);
        return mBundle.getString(key);
    }

    @Override
    public String getDeliveryFrequency() {
        String key = getKeyOrThrow(Index.getDeliveryFrequency);
        return mBundle.getString(key);
    }

    @Override
    public int getDownloadRestrictionCause() {
        String key = getKeyOrThrow(Index.getDownloadRestrictionCause);
        return mBundle.getInt(key);
    }

    @Override
    public String getEan() {
        String key = getKeyOrThrow(Index.getEan);
        return mBundle.getString(key);
    }

    @Override
    public int getFileSize() {
        String key = getKeyOrThrow(Index.getFileSize);
        return mBundle.getInt(key);
    }

    @Override
    public String getFormatCode() {
        String key = getKeyOrThrow(Index.getFormatCode);
        return mBundle.getString(key);
    }

    /**
     * Returns the stored id string, which may be null if null was stored; an absent key throws
     * instead.
     */
    @Override
    public String getId() {
        String key = getKeyOrThrow(Index.getId);
        return mBundle.getString(key);
    }

    @Override
    public String getIssueEan() {
        String key = getKeyOrThrow(Index.getIssueEan);
        return mBundle.getString(key);
    }

    /**
     * Float values use getFloat to match the builder's putFloat. A price stored as 0f reads back
     * as 0f, and only a missing key throws.
     */
    @Override
    public float getIssuePrice() {
        String key = getKeyOrThrow(Index.getIssuePrice);
        return mBundle.getFloat(key);
    }

    @Override
    public String getLauncherType() {
        String key = getKeyOrThrow(Index.getLauncherType);
        return mBundle.getString(key);
    }

    @Override
    public String getLendee() {
        String key = getKeyOrThrow(Index.getLendee);
        return mBundle.getString(key);
    }

    @Override
    public long getLendEnds() {
        String key = getKeyOrThrow(Index.getLendEnds);
        return mBundle.getLong(key);
    }

    @Override
    public int getLendPartyTypeRaw() {
        String key = getKeyOrThrow(Index.getLendPartyTypeRaw);
        return mBundle.getInt(key);
    }

    @Override
    public String getLender() {
        String key = getKeyOrThrow(Index.getLender);
        return mBundle.getString(key);
    }

    /**
     * The lending state is held as a raw int; no mapping or validation happens in this class.
     */
    @Override
    public int getLendingState() {
        String key = getKeyOrThrow(Index.getLendingState);
        return mBundle.getInt(key);
    }

    @Override
    public String getLendMessage() {
        String key = getKeyOrThrow(Index.getLendMessage);
        return mBundle.getString(key);
    }

    @Override
    public long getLendOfferExpires() {
        String key = getKeyOrThrow(Index.getLendOfferExpires);
        return mBundle.getLong(key);
    }

    @Override
    public long getLendStarts() {
        String key = getKeyOrThrow(Index.getLendStarts);
        return mBundle.getLong(key);
    }

    @Override
    public String getLocalFilePathRaw() {
        String key = getKeyOrThrow(Index.getLocalFilePathRaw);
        return mBundle.getString(key);
    }

    @Override
    public long getLockerDeliveryId() {
        String key = getKeyOrThrow(Index.getLockerDeliveryId);
        return mBundle.getLong(key);
    }

    @Override
    public String getLongSynopsis() {
        String key = getKeyOrThrow(Index.getLongSynopsis);
        return mBundle.getString(key);
    }

    @Override
    public String getPottermoreUrl() {
        String key = getKeyOrThrow(Index.getPottermoreUrl);
        return mBundle.getString(key);
    }

    @Override
    public float getPrice() {
        String key = getKeyOrThrow(Index.getPrice);
        return mBundle.getFloat(key);
    }

    @Override
    public String getProductEan() {
        String key = getKeyOrThrow(Index.getProductEan);
        return mBundle.getString(key);
    }

    @Override
    public String getProductSubTypeCode() {
        String key = getKeyOrThrow(Index.getProductSubTypeCode);
        return mBundle.getString(key);
    }

    /**
     * Returns the stored product type int as written by setProductType or copied from the source
     * Product.
     */
    @Override
    public int getProductType() {
        String key = getKeyOrThrow(Index.getProductType);
        return mBundle.getInt(key);
    }

    @Override
    public long getPublicationDate() {
        String key = getKeyOrThrow(Index.getPublicationDate);
        return mBundle.getLong(key);
    }

    @Override
    public String getPublisher() {
        String key = getKeyOrThrow(Index.getPublisher);
        return mBundle.getString(key);
    }

    @Override
    public int getPurchaseStatus() {
        String key = getKeyOrThrow(Index.getPurchaseStatus);
        return mBundle.getInt(key);
    }

    @Override
    public float getRating() {
        String key = getKeyOrThrow(Index.getRating);
        return mBundle.getFloat(key);
    }

    @Override
    public int getRatingCount() {
        String key = getKeyOrThrow(Index.getRatingCount);
        return mBundle.getInt(key);
    }

    /**
     * The sales rank is a long here and must be stored with putLong. setSalesRank takes a long, so
     * values above the int range survive the round trip.
     */
    @Override
    public long getSalesRank() {
        String key = getKeyOrThrow(Index.getSalesRank);
        return mBundle.getLong(key);
    }

    @Override
    public String getSampleEan() {
        String key = getKeyOrThrow(Index.getSampleEan);
        return mBundle.getString(key);
    }

    @Override
    public String getShortSynopsis() {
        String key = getKeyOrThrow(Index.getShortSynopsis);
        return mBundle.getString(key);
    }

    @Override
    public String getSoldBy() {
        String key = getKeyOrThrow(Index.getSoldBy);
        return mBundle.getString(key);
    }

    @Override
    public int getStackCount() {
        String key = getKeyOrThrow(Index.getStackCount);
        return mBundle.getInt(key);
    }

    @Override
    public String getStackSubImageUrl() {
        String key = getKeyOrThrow(Index.getStackSubImageUrl);
        return mBundle.getString(key);
    }

    /**
     * Declared in a different order from the builder and the enum. Order has no effect, because
     * lookups go by key name only.
     */
    @Override
    public float getSubAuthDiscount() {
        String key = getKeyOrThrow(Index.getSubAuthDiscount);
        return mBundle.getFloat(key);
    }

    @Override
    public String getSubAuthDiscType() {
        String key = getKeyOrThrow(Index.getSubAuthDiscType);
        return mBundle.getString(key);
    }

    @Override
    public String getSubscriptionEan() {
        String key = getKeyOrThrow(Index.getSubscriptionEan);
        return mBundle.getString(key);
    }

    @Override
    public float getSubscriptionPrice() {
        String key = getKeyOrThrow(Index.getSubscriptionPrice);
        return mBundle.getFloat(key);
    }

    @Override
    public String getSubscriptionTitleRaw() {
        String key = getKeyOrThrow(Index.getSubscriptionTitleRaw);
        return mBundle.getString(key);
    }

    @Override
    public String getThumbImageUri() {
        String key = getKeyOrThrow(Index.getThumbImageUri);
        return mBundle.getString(key);
    }

    @Override
    public String getTitle() {
        String key = getKeyOrThrow(Index.getTitle);
        return mBundle.getString(key);
    }

    /**
     * Boolean flags use getBoolean. A key that is present with a false value returns false, so a
     * stored false can't be told apart from the default without containsKey, which getKeyOrThrow
     * has already checked.
     */
    @Override
    public boolean isArchived() {
        String key = getKeyOrThrow(Index.isArchived);
        return mBundle.getBoolean(key);
    }

    @Override
    public boolean isConnectivityRequiredForApp() {
        String key = getKeyOrThrow(Index.isConnectivityRequiredForApp);
        return mBundle.getBoolean(key);
    }

    @Override
    public boolean isContentSupported() {
        String key = getKeyOrThrow(Index.isContentSupported);
        return mBundle.getBoolean(key);
    }

    @Override
    public boolean isDownloadable() {
        String key = getKeyOrThrow(Index.isDownloadable);
        return mBundle.getBoolean(key);
    }

    @Override
    public boolean isInLocker() {
        String key = getKeyOrThrow(Index.isInLocker);
        return mBundle.getBoolean(key);
    }

    @Override
    public boolean isLendable() {
        String key = getKeyOrThrow(Index.isLendable);
        return mBundle.getBoolean(key);
    }

    @Override
    public boolean isNew() {
        String key = getKeyOrThrow(Index.isNew);
        return mBundle.getBoolean(key);
    }

    @Override
    public boolean isPreorder() {
        String key = getKeyOrThrow(Index.isPreorder);
        return mBundle.getBoolean(key);
    }

    @Override
    public boolean isSample() {
        String key = getKeyOrThrow(Index.isSample);
        return mBundle.getBoolean(key);
    }

    @Override
    public boolean isSideloaded() {
        String key = getKeyOrThrow(Index.isSideloaded);
        return mBundle.getBoolean(key);
    }

    /**
     * This getter sits after the flags, but like all the others it reads its value by key name
     * alone.
     */
    @Override
    public int getStackType() {
        String key = getKeyOrThrow(Index.getStackType);
        return mBundle.getInt(key);
    }

    @Override
    public String getShelfName() {
        String key = getKeyOrThrow(Index.getShelfName);
        return mBundle.getString(key);
    }

    /**
     * Reads the flag stored by the builder's isSubscription method.
     */
    @Override
    public boolean isSubscription() {
        String key = getKeyOrThrow(Index.isSubscription);
        return mBundle.getBoolean(key);
    }

    /**
     * Shared by every getter. It turns an enum constant into its key and enforces that the value
     * was stored. This is what separates "never supplied" from a stored zero, false or null.
     */
    private String getKeyOrThrow(Index index) {
        String key = index.name();
        // containsKey is true even for keys mapped to null, so only a key that was never put
        // causes the exception. A key stored with a mismatched type also passes this check, and
        // the typed getter then returns its default.
        if (!mBundle.containsKey(key)) {
            // The message names the missing key, which is the enum constant name. For example, a
            // product built without setTitle reports "Product does not contain value: getTitle".
            throw new NoSuchElementException("Product does not contain value: " + key);
        }
        return key;
    }

    /**
     * Prints TAG followed by the Bundle's own string form. The null branch reads as
     * "ParcelableProduct invalid product".
     */
    @Override
    public String toString() {
        return mBundle != null ? TAG + " " + mBundle.toString() : TAG + " invalid product";
    }

    /**
     * The values never change on requery; they stay exactly as copied or set through the builder.
     */
    @Override
    public void requery() {
        // noop for parcelables, no internal queries
    }

    /**
     * Fills a single ParcelableProduct in place. Setters may be called in any order and any number
     * of times; a repeated call to the same setter overwrites the earlier value, because Bundle
     * keeps one value per key.
     */
    public static class ManualBuilder {

        /**
         * The product is created when the builder is created, not in create(). So there is exactly
         * one instance per builder, and its values are whatever the setters have stored so far.
         */
        final ParcelableProduct product = new ParcelableProduct();
        /**
         * Aliases the product's Bundle rather than copying it, so each put lands directly in the
         * product that create() will return.
         */
        final Bundle builderBundle = product.mBundle;

        /**
         * A null argument is stored as a present key, after which getAgeRange() returns null
         * rather than throwing. Omitting the call leaves the key absent so that the getter throws.
         */
        public ManualBuilder setAgeRange(final String getAgeRange) {
            builderBundle.putString(Index.getAgeRange.name(), getAgeRange);
            return this;
        }

        public ManualBuilder setAnalytics(final String getAnalytics) {
            builderBundle.putString(Index.getAnalytics.name(), getAnalytics);
            return this;
        }

        public ManualBuilder setAppClassName(final String getAppClassName) {
            builderBundle.putString(Index.getAppClassName.name(), getAppClassName);
            return this;
        }

        /**
         * Stores an int with putInt under the same key that getAppInstalledVersionCode reads with
         * getInt; the put and get types must match for the value to read back.
         */
        public ManualBuilder setAppInstalledVersionCode(final int getAppInstalledVersionCode) {
            builderBundle.putInt(Index.getAppInstalledVersionCode.name(), getAppInstalledVersionCode);
            return this;
        }

        public ManualBuilder setAppInstalledVersionString(final String getAppInstalledVersionString) {
            builderBundle.putString(Index.getAppInstalledVersionString.name(), getAppInstalledVersionString);
            return this;
        }

        public ManualBuilder setAppPackageNameRaw(final String getAppPackageNameRaw) {
            builderBundle.putString(Index.getAppPackageNameRaw.name(), getAppPackageNameRaw);
            return this;
        }

        public ManualBuilder setAppSupportedDeviceVersion(final String getAppSupportedDeviceVersion) {
            builderBundle.putString(Index.getAppSupportedDeviceVersion.name(), getAppSupportedDeviceVersion);
            return this;
        }

        public ManualBuilder setAppSupportEmail(final String getAppSupportEmail) {
            builderBundle.putString(Index.getAppSupportEmail.name(), getAppSupportEmail);
            return this;
        }

        public ManualBuilder setAppSupportPhone(final String getAppSupportPhone) {
            builderBundle.putString(Index.getAppSupportPhone.name(), getAppSupportPhone);
            return this;
        }

        public ManualBuilder setAppSupportUrl(final String getAppSupportUrl) {
            builderBundle.putString(Index.getAppSupportUrl.name(), getAppSupportUrl);
            return this;
        }

        /**
         * Passing 0 stores an explicit 0, which then reads back as 0 rather than as missing.
         */
        public ManualBuilder setAppVersionCode(final int getAppVersionCode) {
            builderBundle.putInt(Index.getAppVersionCode.name(), getAppVersionCode);
            return this;
        }

        public ManualBuilder setAppVersionDate(final String getAppVersionDate) {
            builderBundle.putString(Index.getAppVersionDate.name(), getAppVersionDate);
            return this;
        }

        public ManualBuilder setAppVersionString(final String getAppVersionString) {
            builderBundle.putString(Index.getAppVersionString.name(), getAppVersionString);
            return this;
        }

        public ManualBuilder setAuthor(final String getAuthor) {
            builderBundle.putString(Index.getAuthor.name(), getAuthor);
            return this;
        }

        public ManualBuilder setBrowsableMinutes(final int getBrowsableMinutes) {
            builderBundle.putInt(Index.getBrowsableMinutes.name(), getBrowsableMinutes);
            return this;
        }

        public ManualBuilder setCategory(final String getCategory) {
            builderBundle.putString(Index.getCategory.name(), getCategory);
            return this;
        }

        public ManualBuilder setCoverImageUri(final String getCoverImageUri) {
            builderBundle.putString(Index.getCoverImageUri.name(), getCoverImageUri);
            return this;
        }

        /**
         * Stores a long with putLong, matching the getLong in getDateLastAccessed. Passing an int
         * here widens it to long, so the value still reads back correctly.
         */
        public ManualBuilder setDateLastAccessed(final long getDateLastAccessed) {
            builderBundle.putLong(Index.getDateLastAccessed.name(), getDateLastAccessed);
            return this;
        }

        public ManualBuilder setDateOfCurrentIssue(final String getDateOfCurrentIssue) {
            builderBundle.putString(Index.getDateOfCurrentIssue.name(), getDateOfCurrentIssue);
            return this;
        }

        public ManualBuilder setDeliveryFrequency(final String getDeliveryFrequency) {
            builderBundle.putString(Index.getDeliveryFrequency.name(), getDeliveryFrequency);
            return this;
        }

        public ManualBuilder setDownloadRestrictionCause(final int getDownloadRestrictionCause) {
            builderBundle.putInt(Index.getDownloadRestrictionCause.name(), getDownloadRestrictionCause);
            return this;
        }

        public ManualBuilder setEan(final String getEan) {
            builderBundle.putString(Index.getEan.name(), getEan);
            return this;
        }

        public ManualBuilder setFileSize(final int getFileSize) {
            builderBundle.putInt(Index.getFileSize.name(), getFileSize);
            return this;
        }

        public ManualBuilder setFormatCode(final String getFormatCode) {
            builderBundle.putString(Index.getFormatCode.name(), getFormatCode);
            return this;
        }

        /**
         * The id is stored as a string key like any other value; the builder neither checks nor
         * requires it before create().
         */
        public ManualBuilder setId(final String getId) {
            builderBundle.putString(Index.getId.name(), getId);
            return this;
        }

        public ManualBuilder setIssueEan(final String getIssueEan) {
            builderBundle.putString(Index.getIssueEan.name(), getIssueEan);
            return this;
        }

        /**
         * Stores a float with putFloat, read back by getIssuePrice through getFloat.
         */
        public ManualBuilder setIssuePrice(final float getIssuePrice) {
            builderBundle.putFloat(Index.getIssuePrice.name(), getIssuePrice);
            return this;
        }

        public ManualBuilder setLauncherType(final String getLauncherType) {
            builderBundle.putString(Index.getLauncherType.name(), getLauncherType);
            return this;
        }

        public ManualBuilder setLendee(final String getLendee) {
            builderBundle.putString(Index.getLendee.name(), getLendee);
            return this;
        }

        public ManualBuilder setLendEnds(final long getLendEnds) {
            builderBundle.putLong(Index.getLendEnds.name(), getLendEnds);
            return this;
        }

        public ManualBuilder setLendPartyTypeRaw(final int getLendPartyTypeRaw) {
            builderBundle.putInt(Index.getLendPartyTypeRaw.name(), getLendPartyTypeRaw);
            return this;
        }

        public ManualBuilder setLender(final String getLender) {
            builderBundle.putString(Index.getLender.name(), getLender);
            return this;
        }

        public ManualBuilder setLendingState(final int getLendingState) {
            builderBundle.putInt(Index.getLendingState.name(), getLendingState);
            return this;
        }

        public ManualBuilder setLendMessage(final String getLendMessage) {
            builderBundle.putString(Index.getLendMessage.name(), getLendMessage);
            return this;
        }

        public ManualBuilder setLendOfferExpires(final long getLendOfferExpires) {
            builderBundle.putLong(Index.getLendOfferExpires.name(), getLendOfferExpires);
            return this;
        }

        public ManualBuilder setLendStarts(final long getLendStarts) {
            builderBundle.putLong(Index.getLendStarts.name(), getLendStarts);
            return this;
        }

        public ManualBuilder setLocalFilePathRaw(final String getLocalFilePathRaw) {
            builderBundle.putString(Index.getLocalFilePathRaw.name(), getLocalFilePathRaw);
            return this;
        }

        public ManualBuilder setLockerDeliveryId(final long getLockerDeliveryId) {
            builderBundle.putLong(Index.getLockerDeliveryId.name(), getLockerDeliveryId);
            return this;
        }

        public ManualBuilder setLongSynopsis(final String getLongSynopsis) {
            builderBundle.putString(Index.getLongSynopsis.name(), getLongSynopsis);
            return this;
        }

        public ManualBuilder setPottermoreUrl(final String getPottermoreUrl) {
            builderBundle.putString(Index.getPottermoreUrl.name(), getPottermoreUrl);
            return this;
        }

        public ManualBuilder setPrice(final float getPrice) {
            builderBundle.putFloat(Index.getPrice.name(), getPrice);
            return this;
        }

        public ManualBuilder setProductEan(final String getProductEan) {
            builderBundle.putString(Index.getProductEan.name(), getProductEan);
            return this;
        }

        public ManualBuilder setProductSubTypeCode(final String getProductSubTypeCode) {
            builderBundle.putString(Index.getProductSubTypeCode.name(), getProductSubTypeCode);
            return this;
        }

        /**
         * Stores the product type as an int; the getter returns it without interpretation.
         */
        public ManualBuilder setProductType(final int getProductType) {
            builderBundle.putInt(Index.getProductType.name(), getProductType);
            return this;
        }

        public ManualBuilder setPublicationDate(final long getPublicationDate) {
            builderBundle.putLong(Index.getPublicationDate.name(), getPublicationDate);
            return this;
        }

        public ManualBuilder setPublisher(final String getPublisher) {
            builderBundle.putString(Index.getPublisher.name(), getPublisher);
            return this;
        }

        public ManualBuilder setPurchaseStatus(final int getPurchaseStatus) {
            builderBundle.putInt(Index.getPurchaseStatus.name(), getPurchaseStatus);
            return this;
        }

        public ManualBuilder setRating(final float getRating) {
            builderBundle.putFloat(Index.getRating.name(), getRating);
            return this;
        }

        public ManualBuilder setRatingCount(final int getRatingCount) {
            builderBundle.putInt(Index.getRatingCount.name(), getRatingCount);
            return this;
        }

        /**
         * Takes a long, so the stored value matches the long that getSalesRank reads.
         */
        public ManualBuilder setSalesRank(final long getSalesRank) {
            builderBundle.putLong(Index.getSalesRank.name(), getSalesRank);
            return this;
        }

        public ManualBuilder setSampleEan(final String getSampleEan) {
            builderBundle.putString(Index.getSampleEan.name(), getSampleEan);
            return this;
        }

        public ManualBuilder setShelfName(final String getShelfName) {
            builderBundle.putString(Index.getShelfName.name(), getShelfName);
            return this;
        }

        public ManualBuilder setShortSynopsis(final String getShortSynopsis) {
            builderBundle.putString(Index.getShortSynopsis.name(), getShortSynopsis);
            return this;
        }

        public ManualBuilder setSoldBy(final String getSoldBy) {
            builderBundle.putString(Index.getSoldBy.name(), getSoldBy);
            return this;
        }

        public ManualBuilder setStackCount(final int getStackCount) {
            builderBundle.putInt(Index.getStackCount.name(), getStackCount);
            return this;
        }

        public ManualBuilder setStackSubImageUrl(final String getStackSubImageUrl) {
            builderBundle.putString(Index.getStackSubImageUrl.name(), getStackSubImageUrl);
            return this;
        }

        public ManualBuilder setStackType(final int getStackType) {
            builderBundle.putInt(Index.getStackType.name(), getStackType);
            return this;
        }

        public ManualBuilder setSubAuthDiscount(final float getSubAuthDiscount) {
            builderBundle.putFloat(Index.getSubAuthDiscount.name(), getSubAuthDiscount);
            return this;
        }

        public ManualBuilder setSubAuthDiscType(final String getSubAuthDiscType) {
            builderBundle.putString(Index.getSubAuthDiscType.name(), getSubAuthDiscType);
            return this;
        }

        public ManualBuilder setSubscriptionEan(final String getSubscriptionEan) {
            builderBundle.putString(Index.getSubscriptionEan.name(), getSubscriptionEan);
            return this;
        }

        public ManualBuilder setSubscriptionPrice(final float getSubscriptionPrice) {
            builderBundle.putFloat(Index.getSubscriptionPrice.name(), getSubscriptionPrice);
            return this;
        }

        public ManualBuilder setSubscriptionTitleRaw(final String getSubscriptionTitleRaw) {
            builderBundle.putString(Index.getSubscriptionTitleRaw.name(), getSubscriptionTitleRaw);
            return this;
        }

        public ManualBuilder setThumbImageUri(final String getThumbImageUri) {
            builderBundle.putString(Index.getThumbImageUri.name(), getThumbImageUri);
            return this;
        }

        public ManualBuilder setTitle(final String getTitle) {
            builderBundle.putString(Index.getTitle.name(), getTitle);
            return this;
        }

        /**
         * Despite its name, this sets the flag and returns the builder for chaining. It mirrors
         * the getter of the same name, which reads the flag back.
         */
        public ManualBuilder isArchived(final boolean isArchived) {
            builderBundle.putBoolean(Index.isArchived.name(), isArchived);
            return this;
        }

        public ManualBuilder isConnectivityRequiredForApp(final boolean isConnectivityRequiredForApp) {
            builderBundle.putBoolean(Index.isConnectivityRequiredForApp.name(), isConnectivityRequiredForApp);
            return this;
        }

        public ManualBuilder isContentSupported(final boolean isContentSupported) {
            builderBundle.putBoolean(Index.isContentSupported.name(), isContentSupported);
            return this;
        }

        public ManualBuilder isDownloadable(final boolean isDownloadable) {
            builderBundle.putBoolean(Index.isDownloadable.name(), isDownloadable);
            return this;
        }

        public ManualBuilder isInLocker(final boolean isInLocker) {
            builderBundle.putBoolean(Index.isInLocker.name(), isInLocker);
            return this;
        }

        public ManualBuilder isLendable(final boolean isLendable) {
            builderBundle.putBoolean(Index.isLendable.name(), isLendable);
            return this;
        }

        /**
         * Stores the flag read by isNew(). Omitting this call makes isNew() throw instead of
         * returning false.
         */
        public ManualBuilder isNew(final boolean isNew) {
            builderBundle.putBoolean(Index.isNew.name(), isNew);
            return this;
        }

        public ManualBuilder isPreorder(final boolean isPreorder) {
            builderBundle.putBoolean(Index.isPreorder.name(), isPreorder);
            return this;
        }

        public ManualBuilder isSample(final boolean isSample) {
            builderBundle.putBoolean(Index.isSample.name(), isSample);
            return this;
        }

        public ManualBuilder isSideloaded(final boolean isSideloaded) {
            builderBundle.putBoolean(Index.isSideloaded.name(), isSideloaded);
            return this;
        }

        public ManualBuilder isSubscription(final boolean isSubscription) {
            builderBundle.putBoolean(Index.isSubscription.name(), isSubscription);
            return this;
        }

        /**
         * Stores the flag that isSubscribed() reads, which is the first getter declared in the
         * outer class.
         */
        public ManualBuilder isSubscribed(final boolean isSubscribed) {
            builderBundle.putBoolean(Index.isSubscribed.name(), isSubscribed);
            return this;
        }

        /**
         * Returns the same instance on every call and does no validation, so keys that were never
         * set surface only later as NoSuchElementException from the matching getter. Setter calls
         * made after create() still change the returned product, because it shares builderBundle.
         */
        public ParcelableProduct create() {
            return product;
        }
    }

    /**
     * The Parcelable convention requires a public static CREATOR field to rebuild instances when
     * they are read from a Parcel.
     */
    public static final Creator<ParcelableProduct> CREATOR = new Creator<ParcelableProduct>() {
        @Override
        public ParcelableProduct createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which restores the Bundle exactly as
            // writeToParcel stored it.
            return new ParcelableProduct(source);
        }

        @Override
        public ParcelableProduct[] newArray(int size) {
            // Returns an array of nulls with the requested length; the parcel framework fills the
            // elements itself.
            return new ParcelableProduct[size];
        }
    };
}
