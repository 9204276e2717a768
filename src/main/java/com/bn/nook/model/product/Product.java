package com.bn.nook.model.product;

import android.text.TextUtils;
import android.util.Pair;

import com.bn.gpb.sync.SyncGPB.DisplaytStatus;
import com.bn.gpb.sync.SyncGPB.LendPartyType;
import com.bn.gpb.sync.SyncGPB.LendStatus;
import com.bn.gpb.sync.SyncGPB.PurchasetStatus;
import com.bn.nook.model.PdiState;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.DateShortener;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.FileUtils;

import java.text.NumberFormat;
import java.util.List;

public abstract class Product
{
	public static final String FORMAT_CODE_READ_TO_ME = "K2";
	public static final String FORMAT_CODE_READ_AND_PLAY = "K3";
	public static final String FORMAT_CODE_ENHANCED = "K5";
	public static final String FORMAT_CODE_COMIC_WITH_DRM = "KA";
	public static final String FORMAT_CODE_COMIC_NO_DRM = "KB";
	public static final String FORMAT_CODE_GOOGLE = "EY";
	
	public static final String APP_TYPE_OTHER = "N1";
	public static final String APP_TYPE_BOOK = "N2";
	public static final String APP_TYPE_MAGAZINE = "N3";
	public static final String APP_TYPE_NEWSPAPER = "N4";
	public static final String APP_TYPE_BUNDLED = "B0";
	public static final String APP_TYPE_BUNDLED_WIDGET = "C0";
	
	public static final String MEDIA_TYPE_EPUB = "epub";
	public static final String MEDIA_TYPE_EPIB = "epib";
	public static final String MEDIA_TYPE_ISSUE= "issue";
	public static final String MEDIA_TYPE_VPUB = "vpub";
	public static final String MEDIA_TYPE_LRC = "lrc";
	public static final String MEDIA_TYPE_HRC = "hrc";
	public static final String MEDIA_TYPE_DRP = "drp";
	public static final String MEDIA_TYPE_HFF = "hff";
	
    public static final int LENDING_STATE_NONE = LendStatus.NONE.getNumber();
    public static final int LENDING_STATE_PENDINGBORROW = LendStatus.PENDINGBORROW.getNumber();
    public static final int LENDING_STATE_BORROWED = LendStatus.BORROWED.getNumber();
    public static final int LENDING_STATE_PENDINGLEND = LendStatus.PENDINGLEND.getNumber();
    public static final int LENDING_STATE_LENT = LendStatus.LENT.getNumber();
    public static final int LENDING_STATE_RETURNED = LendStatus.RETURNED.getNumber();
    public static final int LENDING_STATE_EXPIRED = LendStatus.EXPIRED.getNumber();
    public static final int LENDING_STATE_LENDERHOLD = LendStatus.LENDERHOLD.getNumber();
    public static final int LENDING_STATE_PENDINGVIEWED = LendStatus.PENDINGVIEWED.getNumber();
    public static final int LENDING_STATE_NULLIFIED = LendStatus.NULLIFIED.getNumber();
    
    /**
     * LEND_PARTY_LENDEE takes LENDEE's number and LEND_PARTY_LENDER takes LENDER's, and
     * getLendPartyType compares raw values against these constants.
     */
    public static final int LEND_PARTY_LENDEE = LendPartyType.LENDEE.getNumber();
    public static final int LEND_PARTY_LENDER = LendPartyType.LENDER.getNumber();
    public static final int LEND_PARTY_UNKNOWN = -1;
    
    public static final String LOCKER_STATUS_ACTIVE = DisplaytStatus.ACTIVE.toString();
    public static final String LOCKER_STATUS_ARCHIVED = DisplaytStatus.ARCHIVED.toString();
    public static final String LOCKER_STATUS_DELETED = DisplaytStatus.DELETED.toString();
    
    public static final int PURCHASE_STATUS_ACTIVE = PurchasetStatus.STATUS_ACTIVE.getNumber();
    public static final int PURCHASE_STATUS_DISABLED = PurchasetStatus.STATUS_DISABLED.getNumber();
    public static final int PURCHASE_STATUS_DECLINED = PurchasetStatus.STATUS_DECLINED.getNumber();
    
    private boolean mIsClosed = false;
	
    public static final int STACK_TYPE_NONE = 0;
    public static final int STACK_TYPE_SUBSCRIPTION = 1;
    public static final int STACK_TYPE_APP_CATEGORY = 2;
    public static final int STACK_TYPE_SHELF = 3;
    
	public Product()
	{
		
	}
	
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_EBOOK = 1;
	public static final int TYPE_EMAGAZINE = 2;
	public static final int TYPE_ENEWSPAPER = 3;
	public static final int TYPE_APP = 4;


	private static final PurchaseDownloadInstallManager sPdiManager = PurchaseDownloadInstallManager.getInstance();
	
	public String getAnalytics()
	{
		throw getUnsupportedException();
	}
	
	public String getAuthor()
	{
		throw getUnsupportedException();
	}
	
	public String getTitle()
	{
		throw getUnsupportedException();
	}
	
	public String getPublisher()
	{
		throw getUnsupportedException();
	}
	
	public String getEan()
	{
		throw getUnsupportedException();
	}
	
	/**
	 * Gets the EAN of the full product associated with this product.
	 * 
	 * @return the product EAN
	 */
	public String getProductEan()
	{
		throw getUnsupportedException();
	}
	
	/**
	 * Gets the EAN of the sample for this product, which could
	 * be the EAN of associated sample or if this product is a sample,
	 * this product's EAN.
	 * 
	 * @return the sample EAN
	 */
	public String getSampleEan()
	{
		throw getUnsupportedException();
	}
	
	/**
	 * Gets the issue EAN of the current issue for this product,
	 * but only should be called on subscriptions.
	 * 
	 * @return the current issue EAN
	 */
	public String getIssueEan()
	{
		throw getUnsupportedException();
	}
	
	/**
	 * Gets the subscription EAN for this product, which could
	 * be the EAN of the associated subscription or if this
	 * product is a subscription, the EAN of the subscription.
	 * 
	 * @return the subscription EAN
	 */
	public String getSubscriptionEan()
	{
		throw getUnsupportedException();
	}
	
	public String getId()
	{
		throw getUnsupportedException();
	}
	
	/**
	 * Gets the product type of this product
	 * @return Product.TYPE_EBOOK, Product.TYPE_EMAGAZINE, Product.TYPE_ENEWSPAPER, Product.TYPE_APP
	 */
	public int getProductType()
	{
		throw getUnsupportedException();
	}
	
	public String getFormatCode()
	{
		throw getUnsupportedException();
	}
	
	public String getShortSynopsis()
	{
		throw getUnsupportedException();
	}
	
	public String getLongSynopsis()
	{
		throw getUnsupportedException();
	}
	
	/** in ms */
	public long getPublicationDate()
	{
		throw getUnsupportedException();
	}
	
	/** in ms */
	public long getDateLastAccessed()
	{
		throw getUnsupportedException();
	}
	
	public int getRatingCount()
	{
		throw getUnsupportedException();
	}
	
	public float getRating()
	{
		throw getUnsupportedException();
	}
	
	public String getThumbImageUri()
	{
		throw getUnsupportedException();
	}
	
	public String getCoverImageUri()
	{
		throw getUnsupportedException();
	}
	
	public String getLocalFilePathRaw()
	{
		throw getUnsupportedException();
	}
	
	public int getDownloadRestrictionCause()
	{
		throw getUnsupportedException();
	}
	
	public int getFileSize()
	{
		throw getUnsupportedException();
	}
	
	public String getLauncherType()
	{
		throw getUnsupportedException();
	}
	
	public long getLockerDeliveryId()
	{
		throw getUnsupportedException();
	}
	
	public String getCategory()
	{
		throw getUnsupportedException();
	}
	
	public String getProductSubTypeCode()
	{
		throw getUnsupportedException();
	}
	
	public String getAppPackageNameRaw()
	{
		throw getUnsupportedException();
	}
	
	public String getAppClassName()
	{
		throw getUnsupportedException();
	}
	
	public int getAppVersionCode()
	{
		throw getUnsupportedException();
	}
	
	public String getAppVersionString()
	{
		throw getUnsupportedException();
	}

    public int getAppInstalledVersionCode()
    {
        throw getUnsupportedException();
    }
    
    public String getAppInstalledVersionString()
    {
    	throw getUnsupportedException();
    }

	public String getAgeRange()
	{
		throw getUnsupportedException();
	}
	
	public String getAppVersionDate()
	{
		throw getUnsupportedException();
	}

    public String getAppSupportPhone()
    {
        throw getUnsupportedException();
    }
	
    public String getAppSupportEmail()
	{
		throw getUnsupportedException();
	}
	
    public String getAppSupportUrl()
	{
		throw getUnsupportedException();
	}
	
    public String getAppSupportedDeviceVersion()
	{
		throw getUnsupportedException();
	}
    
    public boolean isConnectivityRequiredForApp()
	{
		throw getUnsupportedException();
	}

	public List<Pair<String, String>> getAppScreenshotUrls()
	{
		throw getUnsupportedException();
	}
	
	public boolean isInLocker()
	{
		throw getUnsupportedException();
	}
	
	public boolean isNew()
	{
		throw getUnsupportedException();
	}
	
	public boolean isSample()
	{
		throw getUnsupportedException();
	}
	
	public boolean isPreorder()
	{
		throw getUnsupportedException();
	}
	
	public boolean isDownloadable()
	{
		throw getUnsupportedException();
	}
	
	public boolean isArchived()
	{
		throw getUnsupportedException();
	}
	
	public boolean isContentSupported()
	{
		throw getUnsupportedException();
	}
	
	public boolean isSideloaded()
	{
		throw getUnsupportedException();
	}
	
	public boolean isLendable()
	{
		throw getUnsupportedException();
	}
	
	/** 
	 * Gets the lending state for this product.
	 * 
	 * @return the lending state
	 * @see #LENDING_STATE_NONE
	 * @see #LENDING_STATE_PENDINGBORROW
	 * @see #LENDING_STATE_BORROWED
	 * @see #LENDING_STATE_PENDINGLEND
	 * @see #LENDING_STATE_LENT
	 * @see #LENDING_STATE_RETURNED
	 * @see #LENDING_STATE_EXPIRED
	 * @see #LENDING_STATE_LENDERHOLD
	 * @see #LENDING_STATE_PENDINGVIEWED
	 * @see #LENDING_STATE_NULLIFIED
	 */
	public int getLendingState()
	{
		throw getUnsupportedException();
	}
	
	/** 
	 * Gets the date on which lending was started in milliseconds.
	 * 
	 * @return the date lending started
	 */
	public long getLendStarts()
	{
		throw getUnsupportedException();
	}
	
	/** 
	 * Gets the date on which lending ended in milliseconds.
	 * 
	 * @return the date lending ended
	 */
	public long getLendEnds()
	{
		throw getUnsupportedException();
	}
	
	/** 
	 * Gets the date on which the lending offer expires in milliseconds.
	 * 
	 * @return the date that lending offer expires
	 */
	public long getLendOfferExpires()
	{
		throw getUnsupportedException();
	}
	
	/** 
	 * Gets the NOOK user Id of the lendee.
	 * 
	 * @return the lendee
	 */	
	public String getLendee()
	{
		throw getUnsupportedException();
	}
	
	/** 
	 * Gets the NOOK user Id of the lender.
	 * 
	 * @return the lender
	 */	
	public String getLender()
	{
		throw getUnsupportedException();
	}
	
	/** 
	 * Gets the raw NOOK lend party type.
	 * It is recommended that {@link #getLendPartyType()} be called instead of this
	 * method since it falls back to the lending state when the raw value is unknown.
	 * 
	 * @return the raw lend party type IE #LEND_PARTY_LENDER, #LEND_PARTY_LENDEE
	 */
	public int getLendPartyTypeRaw()
	{
		throw getUnsupportedException();
	}
	
	/** 
	 * Gets the personal message attached to this lend transaction.
	 * 
	 * @return the lend message
	 */	
	public String getLendMessage()
	{
		throw getUnsupportedException();
	}
	
	public boolean isSubscription()
	{
		throw getUnsupportedException();
	}
	
	public boolean isSubscribed()
	{
		throw getUnsupportedException();
	}
	
	public String getSubscriptionTitleRaw()
	{
		throw getUnsupportedException();
	}
	
	public float getIssuePrice()
	{
		throw getUnsupportedException();
	}
	
	public float getSubscriptionPrice()
	{
		throw getUnsupportedException();
	}
	
	public String getDateOfCurrentIssue()
	{
		throw getUnsupportedException();
	}
	
	public String getDeliveryFrequency()
	{
		throw getUnsupportedException();
	}

    public String getSubAuthDiscType()
	{
		throw getUnsupportedException();
	}

    public float getSubAuthDiscount()
	{
		throw getUnsupportedException();
	}
	
	public int getPurchaseStatus()
	{
		throw getUnsupportedException();
	}
	
	public float getPrice()
	{
		throw getUnsupportedException();
	}
	
	public String getSoldBy()
	{
		throw getUnsupportedException();
	}
	
	public int getBrowsableMinutes()
	{
		throw getUnsupportedException();
	}
	
	public long getSalesRank()
	{
		throw getUnsupportedException();
	}
	
	public String getPottermoreUrl()
	{
		throw getUnsupportedException();
	}

	public String getLibraryItemId()
	{
		throw getUnsupportedException();
	}

	/**
	 * Gets the number of items this product represents, can either be a stack
	 * of items or a single product.
	 * 
	 * @return the number of items this product represents
	 */
	public int getStackCount()
	{
		throw getUnsupportedException();
	}
	
	/**
	 * Gets the URL of a sub-image for a product.
	 * 
	 * @return the URL of a sub-image for a product
	 */
	public String getStackSubImageUrl()
	{
		throw getUnsupportedException();
	}
	
	/**
	 * Gets the group titles for all the products in this stack.
	 * 
	 * @return the group titles for all the products in this stack
	 */
	public String getGroupTitleList()
	{
		throw getUnsupportedException();
	}
	
	/**
	 * Gets the name of a shelf that a product is a part of.
	 * 
	 * @return the name of a shelf that a product is a part of
	 */
	public String getShelfName()
	{
		throw getUnsupportedException();
	}
	
	/**
	 * Gets the stack type. E.g. {@link #STACK_TYPE_SHELF}, {@link #STACK_TYPE_NONE}, etc.
	 * 
	 * @return the stack type
	 */
	public int getStackType()
	{
		throw getUnsupportedException();
	}

	/**
	 * Gets the stack selector string which can be parsed for the name of
	 * a stack. Should be compared with the result of {@link #getStackType()}
	 * to figure out the type of name.
	 * 
	 * @return the stack selector string
	 */
	public String getStackSelector()
	{
		throw getUnsupportedException();
	}

	/**
	 * Gets a string from a price (float) value in dollars using the specified currency
     * format. If the value is <= 0, "Free" is returned.
	 */	
	public static String getPriceString(NumberFormat formatter, float price)
	{
		String value;
		// Zero and negative prices both print as "Free".
		if (price > 0)
		{
            value = formatter.format(price);
		}
		else
		{
			value = "Free";
		}
		return value;
	}

    /**
     * Gets a string from a price (float) value in dollars using the default Locale dependent
     * currency. If the value is <= 0, "Free" is returned.
     */
    public static String getPriceString(float price)
    {
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        return getPriceString(formatter, price);
    }

	/**
	 * Checks if this product is a stack. E.g. has more than one item.
	 */
	public final boolean isStack()
	{
		// Shelf and app category stacks always count as stacks, even with one item; a subscription
		// counts only with more than one item, so a subscription holding one issue is not a stack.
		final int type = getStackType();
		if (type == STACK_TYPE_SHELF || type == STACK_TYPE_APP_CATEGORY)
		{
			return true;
		}
		if (type == STACK_TYPE_SUBSCRIPTION
			&& getStackCount() > 1)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if this product represents a shelf stack.
	 */
	public final boolean isShelfStack()
	{
		return getStackType() == STACK_TYPE_SHELF;
	}

	/**
	 * Gets the name of this stack
	 */
	final public String getStackName()
	{
		// Any stack type other than the four constants throws, so a subclass returning a new type
		// must add a case here.
		switch(getStackType())
		{
			case STACK_TYPE_SHELF:
				return getShelfName();
			case STACK_TYPE_APP_CATEGORY:
				return getUserReadableCategory();
			case STACK_TYPE_SUBSCRIPTION:
				return getSubscriptionTitle();
			case STACK_TYPE_NONE:
				return null;
			default:
				throw new RuntimeException();
		}
	}
	
	final public String getProductViewSubtitle()
	{
		// Returns null for a product that is not a stack, app or periodical, such as a plain
		// ebook.
		String name = null;
		if (isStack())
		{
			name = getStackName();
		}
		else if (isApp())
		{
			name = getTitle();
		}
		else if (isPeriodical())
		{
			name = DateShortener.getShortenedDateCurrentIssue(this);
		}

		return name;
	}
	
	/**
	 * Exact float comparison with 0; a negative price is not free here, while getPriceString
	 * prints "Free" for any price at or below 0.
	 */
	public final boolean isFree()
	{
		return getPrice() == 0;
	}
	
	public final String getSubscriptionTitle()
	{
		// Without a raw subscription title, use the part of the title before " - ".
		String resultTitle = getSubscriptionTitleRaw();
		// getTitle must not return null when the raw subscription title is empty, or indexOf
		// throws.
		if (TextUtils.isEmpty(resultTitle))
		{
			resultTitle = getTitle();
			// For "Daily News - Monday" the separator is at 10, giving "Daily News"; a title with
			// no " - " is kept whole.
			int titleSeparator = resultTitle.indexOf(" - ");
			// Prevent a subscription with a title starting with " - " from just having an empty subscription title
			if (titleSeparator > 0)
			{
				resultTitle = resultTitle.substring(0, titleSeparator);
			}
		}
		return resultTitle.trim();
	}
	
	public final boolean isApp()
	{
		return getProductType() == TYPE_APP;
	}
	
    private boolean isInstalledApp(String appPackageName, String localFilePath)
    {
    	if (!isApp())
    	{
    		return false;
    	}

		// Bundled apps are always installed apps.
		if (isBundledApp())
		{
			return true;
		}
		
    	return !TextUtils.isEmpty(appPackageName)
    		&& FileUtils.doesFileExist(localFilePath);
    }
    
    /**
     * A sample is bought through its full product and an issue through its subscription; anything
     * else is bought by its own EAN.
     */
    public final String getPurchaseableEan()
    {
    	if (isSample())
    	{
    		return getProductEan();
    	}
    	else if (isIssue())
    	{
    		return getSubscriptionEan();
    	}
    	return getEan();
    }
    
    /**
     * @see {@link #getLendPartyTypeRaw()}
     */
	public final int getLendPartyType()
	{
		// A raw value other than LEND_PARTY_UNKNOWN is returned as is; only -1 falls through to
		// the derivation from the lending state.
		int returnedPartyType = getLendPartyTypeRaw();
		if (returnedPartyType != LEND_PARTY_UNKNOWN)
		{
			return returnedPartyType;
		}
		
		// The raw party type is unknown, so derive it from the lending state.
		LendStatus lendStatus = LendStatus.valueOf(getLendingState());
		if (lendStatus == null)
		{
			return LEND_PARTY_UNKNOWN;
		}
		
		int value;
		switch(lendStatus)
		{
			case PENDINGLEND:
			case LENDERHOLD:
			case LENT:
				value = LEND_PARTY_LENDER;
				break;
			case PENDINGBORROW:
			case PENDINGVIEWED:
			case BORROWED:
			case RETURNED:
				value = LEND_PARTY_LENDEE;
				break;

			// Ended lends count as the lender's only while the item is still downloadable.
			case NULLIFIED:
			case EXPIRED:
				value = isDownloadable() ? LEND_PARTY_LENDER : LEND_PARTY_UNKNOWN;
				break;
			default:
				value = LEND_PARTY_UNKNOWN;
				break;
		}
		return value;
	}
	
	public final boolean isIssue()
	{
		return isPeriodical() && !isSubscription();
	}
	
	public final boolean isPeriodical()
	{
		int type = getProductType();
		return type == Product.TYPE_EMAGAZINE || type == Product.TYPE_ENEWSPAPER;
	}
	
	public final boolean isArchivable()
	{
		// Products the user borrowed or has lent out, bundled apps, items outside the locker and
		// items already archived cannot be archived.
		return (getLendPartyType() != LEND_PARTY_LENDEE)
            && (getLendingState() != Product.LENDING_STATE_PENDINGLEND)
            && (getLendingState() != Product.LENDING_STATE_LENDERHOLD)
            && (getLendingState() != Product.LENDING_STATE_LENT)
            && isInLocker()
            && (!isBundledApp())
            && (!isArchived());
	}
	
	public final boolean isAvailableForLending()
	{
        // A nullified lend frees the product to be lent again, like one never lent.
        return isLendable() && (getLendingState() == Product.LENDING_STATE_NONE ||
				getLendingState() == Product.LENDING_STATE_NULLIFIED);
	}
	
    public final boolean isAwaitingConfirmationForBorrowing()
    {
        final int lendingState = getLendingState();
        return lendingState == Product.LENDING_STATE_PENDINGBORROW
                || lendingState == Product.LENDING_STATE_PENDINGVIEWED;
    }	
	
	public final boolean isLendingOffer()
	{
		return getLendingState() == LENDING_STATE_PENDINGBORROW;
	}
	
	public final boolean isLent()
	{
		final int lendingState = getLendingState();
		return lendingState == LENDING_STATE_LENT || lendingState == LENDING_STATE_PENDINGLEND;
	}
	
	public final boolean isBorrowed()
	{
		return getLendingState() == LendStatus.BORROWED.getNumber();
	}
	
	public final boolean isReturned()
	{
		final int lendingState = getLendingState();
		if (lendingState == LENDING_STATE_RETURNED)
		{
			return true;
		}
		
		// An expired lend counts as returned for the borrower; with an unknown party it counts
		// only when the item can no longer be downloaded.
		if (lendingState == LENDING_STATE_EXPIRED)
		{
			int lendPartyType = getLendPartyType();
			if (lendPartyType == LEND_PARTY_LENDEE)
			{
				return true;
			}
			if (lendPartyType == LEND_PARTY_UNKNOWN)
			{
				// Unknown party: returned if not downloadable and not archived, or restricted with cause 4.
				if (!isDownloadable()
					&& (!isArchived() || (getDownloadRestrictionCause() == 4)))
				{
					return true;
				}
			}
		}
		
		// Borrowed items past their lend end count as returned.
		if (isBorrowedPastExpiration())
		{
			return true;
		}
		
		return false;
	}
	
	public final boolean isReviewable()
	{
		// An app shows reviews only once it is no longer purchasable, i.e. owned; other content
		// needs only to be supported and not preordered.
		return isContentSupported()
			&& !isPreorder()
			&& (!isApp() || !isPurchasable());
	}
	
	public final boolean isAppUpdateAvailable()
	{
		final int installedVersion = getAppInstalledVersionCode();
		// An installed version of 0 or less means not installed, so no update is offered; any
		// difference, even a lower store version, counts as an update.
		return getProductType() == TYPE_APP
			   && getAppVersionCode() != installedVersion 
		   	   && installedVersion > 0
		       && !APP_TYPE_BUNDLED.equals(getProductSubTypeCode());
	}
	
	public final boolean isUserDownloadable()
	{
		// getLockerEan is null outside the locker, so the PDI state lookup is made with null
		// there.
		final String ean = getLockerEan();
		final PdiState dlState = sPdiManager.getState(ean);
		final String localFilePath = getLocalFilePath();

        boolean canDownloadAnyway = false;
        // Restriction causes 3 and 0 don't block a download.
        final int dlRestrictionCause = getDownloadRestrictionCause();
        if (dlRestrictionCause == 3
            || dlRestrictionCause == 0)
        {
            canDownloadAnyway = true;
        }

        // A file already on disk or any download, install or purchase in progress blocks a new
        // download, so the same item is not fetched twice.
        return isInLocker()
    		&& (!isArchived())
            && (isDownloadable() || canDownloadAnyway)
    		&& !FileUtils.doesFileExist(localFilePath)
    		&& dlState != PdiState.DOWNLOADING 
    		&& dlState != PdiState.DOWNLOAD_REQUESTED
    		&& dlState != PdiState.APP_INSTALLING
    		&& dlState != PdiState.PURCHASE_REQUESTED
    		&& !isBundledApp()
    		&& !isReturned();
    }
	
	/**
	 * Gets the local file path, using the PDI file path over {@link #getLocalFilePathRaw()}.
	 */
	public final String getLocalFilePath()
	{
		// A path known to the download manager wins over the stored raw path, as it may be newer
		// than the stored record.
		final String pdiPath = sPdiManager.getLocalFilePath(getLockerEan());
		if (pdiPath != null)
		{
			return pdiPath;
		}
		return getLocalFilePathRaw();
	}
	
	public final String getAppPackageName()
	{
		// On GOSSAMER builds no app package name is ever reported, so isInstalledApp treats
		// non-bundled apps as not installed.
		if (PlatformIface.GOSSAMER) {
			return null;
		}
        final String pdiPackage = sPdiManager.getAppPackageName(getLockerEan());
        if (pdiPackage != null)
        {
            return pdiPackage;
        }
        return getAppPackageNameRaw();
	}
	
	public final boolean isPurchasable()
	{
		
    	// A sample, a borrowed copy, or a declined purchase can still be bought even though it is
    	// in the locker; a disabled purchase allows this only for periodicals.
    	return (!isInLocker() && !isSideloaded()) 
    		|| (isSample())
    		|| (getLendPartyType() == LEND_PARTY_LENDEE)
    		|| (getPurchaseStatus() == Product.PURCHASE_STATUS_DECLINED)
    		|| (getPurchaseStatus() == Product.PURCHASE_STATUS_DISABLED && isPeriodical());
	}
	
	private String getLockerEan()
	{
		String result;
		// Products outside the locker have no locker EAN, so all PDI lookups for them use null.
		if (!isInLocker())
		{
			result = null;
		}
		else if ((this instanceof PurchasableProduct) && isSample())
		{

			result = getSampleEan();
		}
		else
		{
			result = getEan();
		}
		return result;
	}
	
    public final boolean isUserOpenable()
    {
    	// The result is discarded; this call has no effect on what follows.
    	getLockerEan();

    	final String localFilePath = getLocalFilePath();

    	// Apps must be installed and other content must have its file on disk; content whose file
    	// exists passes without the install check.
    	if ((isApp() || !FileUtils.doesFileExist(localFilePath))
        	&& !isInstalledApp(getAppPackageName(), localFilePath))
    	{
            return false;
    	}
    	
    	if (isSideloaded())
    	{
    		// Always be able to open sideloaded content.
    		return true;
    	}

        // Don't let the user open it if it is past its expire date
        if (isInLocker() && (isDownloadable() || getDownloadRestrictionCause() == 3))
        {
            return !isBorrowedPastExpiration();
    	}
        return false;
    }
    
    public final boolean isBorrowedPastExpiration()
    {
    	if (isBorrowed())
    	{
    		// A borrowed item whose lend end is 0 counts as past expiration.
    		final long diff = getLendEnds() - System.currentTimeMillis();
    		if (diff < 0)
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    public final boolean isUserDeletable()
    {
    	if (isDownloading()
    		|| isDownloadRequested()
    		|| isInstalling())
    	{
    		return false;
    	}
    	
		final int lendingState = getLendingState();
		
		// Any lend still in progress, whether pending, borrowed, lent or held, blocks deleting;
		// only none, expired, nullified and returned allow it.
		final boolean isGoofyDeleteLendHackForLibrary = 
			   lendingState != Product.LENDING_STATE_NONE
			&& lendingState != Product.LENDING_STATE_EXPIRED
			&& lendingState != Product.LENDING_STATE_NULLIFIED
			&& lendingState != Product.LENDING_STATE_RETURNED;
				
    	return !isBundledBook() 
    		&& !isBundledApp()
    		&& (isInLocker() || isSideloaded())
    		&& !isGoofyDeleteLendHackForLibrary;
    }
	
	public final String getUserReadableCategory()
	{
		final String cat = getCategory();
		String result = TextUtils.isEmpty(cat) ? "Uncategorized" : cat;
		// "Games - NOOKapps" becomes "Games"; a name that starts with the suffix is left whole so
		// it is not emptied.
		int index = result.lastIndexOf(" - NOOKapps");
    	if (index > 0)
    	{
    		result = result.substring(0, index);
    	}
    	return result;
	}
	
    public final boolean isBundledBook()
    {
        final String localFilePath = getLocalFilePath();
        // Bundled books are identified only by their path under the system books folder.
        return localFilePath != null && localFilePath.startsWith(PATH_BUNDLED_BOOKS);
    }
	
	public final boolean isDownloading()
	{
		return sPdiManager.getState(getLockerEan()) == PdiState.DOWNLOADING;
	}
	
	public final boolean isDownloadRequested()
	{
		return sPdiManager.getState(getLockerEan()) == PdiState.DOWNLOAD_REQUESTED;
	}
	
	public final boolean isInstalling()
	{
		return sPdiManager.getState(getLockerEan()) == PdiState.APP_INSTALLING;
	}
	
	public final boolean isBook()
	{
		return getProductType() == TYPE_EBOOK;
	}
	
	public final boolean isComic()
	{
        final String formatCode = getFormatCode();
        // getFormatCode must not return null here, unlike isGoogleBook which is null-tolerant.
        return formatCode.equals(FORMAT_CODE_COMIC_NO_DRM)
            || formatCode.equals(FORMAT_CODE_COMIC_WITH_DRM);
	}
	
	public final boolean isMagazine()
	{
		return getProductType() == TYPE_EMAGAZINE;
	}
	
	public final boolean isNewspaper()
	{
		return getProductType() == TYPE_ENEWSPAPER;
	}
	
	public final boolean isGoogleBook()
	{
		return FORMAT_CODE_GOOGLE.equals(getFormatCode());
	}

	public final boolean isBundledApp()
	{
		final String type = getProductSubTypeCode();
		// Bundled sub type codes count only for apps; a non-app with these codes is not bundled.
		return (APP_TYPE_BUNDLED_WIDGET.equals(type) || APP_TYPE_BUNDLED.equals(type)) && isApp();
	}
	
    public static final String PATH_BUNDLED_BOOKS = "/system/media/books";
    
    public final boolean isPendingLendOffer()
    {
        return isAwaitingConfirmationForBorrowing() && !hasLendOfferExpired();
    }

    /** Check if the lend offer expires within one day **/
    public final boolean isLastReminder()
    {
        // True only when getDayCount returns exactly 1 for the time left before the offer expires.
        return DateUtils.getDayCount(getLendOfferExpires() - System.currentTimeMillis()) == 1;
    
    }

    public final int getRemainingOfferDays()
    {
        return DateUtils.getDayCount(getLendOfferExpires() - System.currentTimeMillis());
    }

    public final int getRemainingLendDays()
    {
        return DateUtils.getDayCount(getLendEnds() - System.currentTimeMillis());
    }

    public final boolean hasLendOfferExpired()
    {
        // An offer is expired only with no days left and no lend end set; once the lend has an end
        // date the offer no longer expires.
        return DateUtils.getDayCount(getLendOfferExpires() - System.currentTimeMillis()) <= 0
                && getLendEnds() == 0;
    }

    /**
     * Every accessor in this class throws this unless a subclass overrides it, so calling a getter
     * the subclass has not supplied fails at run time rather than at compile time.
     */
    private static RuntimeException getUnsupportedException()
	{
		return new UnsupportedOperationException("you must override this method to use it");
	}
	
	/**
	 * Subclasses decide what makes a product valid; the base class itself never calls this.
	 */
	public abstract boolean isValid();
	
	public abstract void requery();

	/**
	 * The flag is set before onClose runs, so checkClosed already fails for any call made from
	 * inside onClose.
	 */
	public final void close()
	{
		mIsClosed = true;
		onClose();
	}

	/**
	 * Subclasses call this at the start of accessors to reject use after close with an
	 * IllegalStateException.
	 */
	protected void checkClosed()
	{
		if (mIsClosed)
		{
			throw new IllegalStateException("this Product has been closed");
		}
	}

	protected abstract void onClose();
}
