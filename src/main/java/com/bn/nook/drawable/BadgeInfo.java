/*
 * Holds everything needed to badge one cover: a product snapshot, small and large image URLs, an
 * image type and a set of display flags. Instances come from Builder, which sets flags and then
 * derives the rest from a product, or from ImageOnlyBuilder, which sets only a URL and leaves the
 * product null. The status-button tag and the ribbon tag are worked out on each call from the
 * flags and the product's current state, each by a fixed priority order. Generic placeholder
 * bitmaps are cached statically per image type, and getGenericBitmap returns null until
 * loadGenericBitmaps has been called.
 */
package com.bn.nook.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.platform.PlatformIface;
import com.lorvoro.commonui.R;

import java.util.EnumMap;

public final class BadgeInfo {
  /**
   * These four fields are package-private so the builders can fill them directly; mImgType stays
   * EBOOK unless a builder changes it.
   */
  String mSmallImageUrl;
  String mLargeImageUrl;
  ImageType mImgType = ImageType.EBOOK;
  Product mProduct;

  private boolean showStandardBadgeInfo = false;
  private boolean showPurchaseDownloadInstallButton = false;
  private boolean showDownloadProgress = false;
  private boolean showTitleAuthorIfImageIsUnavailable = false;
  private boolean showLendingInfo = false;
  private boolean showMagnificationBadge = false;
  private boolean showRibbonOnly = false;
  private boolean showRecommended = false;
  private boolean showReadInStore = false;
  private boolean showStackIfPresent = false;
  private static final String TAG = BadgeInfo.class.getSimpleName();

  /**
   * Kind of image, used to pick the generic placeholder bitmap.
   */
  public static enum ImageType {
    EBOOK, EMAGAZINE, ENEWSPAPER, APP, SCREENSHOT;

    /**
     * APP and SCREENSHOT have their own placeholders; EBOOK, EMAGAZINE and ENEWSPAPER all share
     * the book image.
     */
    public int getGenericImageId() {
      return (this == APP) ? R.drawable.c_empty_app : (this == SCREENSHOT) ? R.drawable.c_empty_screenshot
          : R.drawable.c_empty_book;
    }

    /**
     * One map for the whole process, filled only by loadGenericBitmaps and read by
     * getGenericBitmap.
     */
    private static EnumMap<ImageType, Bitmap> sBitmapEnumMap = new EnumMap<ImageType, Bitmap>(ImageType.class);

    public Bitmap getGenericBitmap() {
      return sBitmapEnumMap.get(this);
    }

    /**
     * Only types with no cached bitmap are decoded, so repeated calls are cheap; if decoding
     * returns null, the null is stored and the next call tries again.
     */
    public static void loadGenericBitmaps(final Resources res) {
      for (ImageType type : ImageType.values()) {
        Bitmap bitmap = sBitmapEnumMap.get(type);
        if (bitmap == null) {
          bitmap = BitmapFactory.decodeResource(res, type.getGenericImageId());
        }
        sBitmapEnumMap.put(type, bitmap);
      }
    }

    /**
     * Falls back to EBOOK for a null product, an unmatched product type, or any exception from
     * getProductType; SCREENSHOT is never returned here.
     */
    public static ImageType fromProduct(Product product) {
      ImageType imgType = EBOOK;
      try {
        if (product != null) {
          switch (product.getProductType()) {
            case Product.TYPE_EBOOK:
              imgType = EBOOK;
              break;
            case Product.TYPE_EMAGAZINE:
              imgType = EMAGAZINE;
              break;
            case Product.TYPE_ENEWSPAPER:
              imgType = ENEWSPAPER;
              break;
            case Product.TYPE_APP:
              imgType = APP;
          }
        }
      } catch (Exception e) {
        // Eat exceptions
      }
      return imgType;
    }
  }

  public boolean showStandardBadgeInfo() {
    return showStandardBadgeInfo;
  }

  public boolean showPurchaseDownloadInstallButton() {
    return showPurchaseDownloadInstallButton;
  }

  public boolean showDownloadProgress() {
    return showDownloadProgress;
  }

  public boolean showTitleAuthorIfImageIsUnavailable() {
    return showTitleAuthorIfImageIsUnavailable;
  }

  public boolean showLendingInfo() {
    return showLendingInfo;
  }

  public boolean showMagnificationBadge() {
    return showMagnificationBadge;
  }

  public boolean showRibbonOnly() {
    return showRibbonOnly;
  }

  public boolean showStackIfPresent() {
    return showStackIfPresent;
  }

  public Product getProduct() {
    return mProduct;
  }

  /**
   * @return Returns the URL of a small-sized image that can be used to represent this item.
   */
  public String getSmallImageUrl() {
    return mSmallImageUrl;
  }

  /**
   * @return Returns the URL of a large-sized image that can be used to represent this item.
   */
  public String getLargeImageUrl() {
    return mLargeImageUrl;
  }

  /**
   * Both sizes get the same URL, so small and large lookups return one image.
   */
  public void setImageUrl(String imageUrl) {
    mSmallImageUrl = imageUrl;
    mLargeImageUrl = imageUrl;
  }

  public ImageType getImageType() {
    return mImgType;
  }

  /**
   * The stack check comes first: with showStackIfPresent set, a stacked product never gets a
   * button. After that, the first matching state wins, so an archived app that also has an update
   * shows TAG_UNARCHIVE, not TAG_UPDATE.
   */
  public int getStatusButtonTagToShow() {
    int tag = BadgeResources.TAG_NONE;
    // Item is from virtual lib and available
    if ((!showStackIfPresent || !mProduct.isStack()) && showPurchaseDownloadInstallButton && mProduct.isContentSupported()) {
      if (mProduct.isDownloadRequested()) {
        // TAG_CONNECTING shows only on GOSSAMER; elsewhere a requested download shows no button.
        tag = (PlatformIface.GOSSAMER ? BadgeResources.TAG_CONNECTING : BadgeResources.TAG_NONE);
        // Product is currently in virtual library but is awaiting download
      } else if (mProduct.isDownloading()) {
        // While downloading, no button is shown.
        tag = BadgeResources.TAG_NONE;
      } else if (mProduct.isInstalling()) {
        tag =  BadgeResources.TAG_INSTALLING;
      } else if (mProduct.isArchived()) {
        tag =  BadgeResources.TAG_UNARCHIVE;
      } else if (mProduct.isAppUpdateAvailable()) {
        tag =  BadgeResources.TAG_UPDATE;
      } else if (mProduct.isUserDownloadable()) {
        tag =  BadgeResources.TAG_DOWNLOAD;
      }
      }
    return tag;
  }

  /**
   * With a null product, as from ImageOnlyBuilder, getTitle throws, the Throwable is swallowed,
   * and the string ends with "Title=null".
   */
  @Override
  public String toString() {
    String title = null;
    try {
      title = mProduct.getTitle();
    } catch (Throwable t) {

    }
    return super.toString() + ": Product=" + mProduct + ", Title=" + title;
  }

  /**
   * BadgeDrawable.draw uses this package-private entry, always with the test flag off.
   */
  int getRibbonTagToShow() {
    return getRibbonTagToShow(false);
  }

  /**
   * Priority is in-store, then recommended, then lending states, then standard badges. Passing
   * true blocks every product-based branch, so only TAG_IN_STORE, TAG_RECOMMENDED or TAG_NONE can
   * come back.
   */
  private int getRibbonTagToShow(boolean showForTestPurpose) {
    int tag = BadgeResources.TAG_NONE;
    if (showReadInStore) {
      tag = BadgeResources.TAG_IN_STORE;
    } else if (showRecommended) {
      tag = BadgeResources.TAG_RECOMMENDED;
    } else {
      if (showLendingInfo) {
        if ((mProduct.isLendingOffer()) && !showForTestPurpose) {
          tag = BadgeResources.TAG_LENT_TO_YOU;
        } else if ((mProduct.isReturned()) && !showForTestPurpose) {
          tag = BadgeResources.TAG_RETURNED;
        } else if ((mProduct.isBorrowed()) && !showForTestPurpose) {
          tag = BadgeResources.TAG_BORROWED;
        } else if (((mProduct.isLent()) && !showForTestPurpose)
            || ((mProduct.isAwaitingConfirmationForBorrowing()) && !showForTestPurpose)) {
          tag = BadgeResources.TAG_LENT;
        }
      }
      // Lending info takes precedence over the standard badges
      if (tag == 0 && showStandardBadgeInfo) {
        // Standard badges also go by first match, so a sample marked new gets TAG_NEW.
        if ((mProduct.isPreorder()) && !showForTestPurpose) {
          tag = BadgeResources.TAG_PREORDER;
        } else if ((mProduct.isNew()) && !showForTestPurpose) {
          tag = BadgeResources.TAG_NEW;
        } else if ((mProduct.isSample()) && !showForTestPurpose) {
          tag = BadgeResources.TAG_SAMPLE;
        } else if ((mProduct.isLendable()) && !showForTestPurpose) {
          tag = BadgeResources.TAG_LENDABLE;
        } else if ((mProduct.isGoogleBook()) && !showForTestPurpose) {
          tag = BadgeResources.TAG_GOOGLE;
        }
      }
    }
    return tag;
  }

  /**
   * Each builder wraps a single BadgeInfo, and create returns that same instance, so calling
   * create twice on one builder returns one object whose product was replaced.
   */
  public static class Builder {
    final BadgeInfo badge = new BadgeInfo();

    public Builder showStandardBadgeInfo() {
      badge.showStandardBadgeInfo = true;
      return this;
    }

    public Builder showPurchaseDownloadInstallButton() {
      badge.showPurchaseDownloadInstallButton = true;
      return this;
    }

    public Builder showTitleAuthorIfImageIsUnavailable() {
      badge.showTitleAuthorIfImageIsUnavailable = true;
      return this;
    }

    public Builder showLendingInfo() {
      badge.showLendingInfo = true;
      return this;
    }

    public Builder showDownloadProgress() {
      badge.showDownloadProgress = true;
      return this;
    }

    public Builder showMagnificationBadge() {
      badge.showMagnificationBadge = true;
      return this;
    }

    public Builder showRibbonOnly() {
      badge.showRibbonOnly = true;
      return this;
    }

    /**
     * Unlike the other flag setters, this one and showReadInStore take a value, so they can also
     * clear the flag.
     */
    public Builder showRecommended(boolean flag) {
      badge.showRecommended = flag;
      return this;
    }

    public Builder showReadInStore(boolean flag) {
      badge.showReadInStore = flag;
      return this;
    }

    public Builder showStackIfPresent() {
      badge.showStackIfPresent = true;
      return this;
    }

    /*
     * Attach a copy of the product to the BadgeInfo object
     */
    public BadgeInfo create(Product product) {
      // The product is copied, unless it is already a ParcelableProduct, which is shared as is.
      badge.mProduct = ParcelableProduct.createFromProduct(product);
      // The image type comes from the stored product rather than the argument.
      badge.mImgType = ImageType.fromProduct(badge.mProduct);
      // App images never get a magnification badge, even if one was requested before create.
      if (badge.getImageType() == ImageType.APP) {
        badge.showMagnificationBadge = false;
      }

      // Each URL lookup has its own guard, so a failing thumbnail lookup leaves mSmallImageUrl
      // null while the cover URL can still be set; both read from the original product, not the
      // stored one.
      try {
        badge.mSmallImageUrl = product.getThumbImageUri();
      } catch (RuntimeException e) {

      }
      try {
        badge.mLargeImageUrl = product.getCoverImageUri();
      } catch (RuntimeException e) {
      }
      return badge;
    }
  }

  /**
   * Every flag stays false here, so both tag methods return TAG_NONE without ever touching the
   * null product.
   */
  public static class ImageOnlyBuilder {
    BadgeInfo badge = new BadgeInfo();

    public ImageOnlyBuilder isScreenshot() {
      badge.mImgType = ImageType.SCREENSHOT;
      return this;
    }

    public BadgeInfo create(String smallAndLargeImageUrl) {
      // A null URL is rejected at once, so images built this way always have both URLs set.
      if (smallAndLargeImageUrl == null) {
        throw new NullPointerException();
      }
      badge.mSmallImageUrl = smallAndLargeImageUrl;
      badge.mLargeImageUrl = smallAndLargeImageUrl;
      return badge;
    }
  }
}
