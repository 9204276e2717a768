/*
 * Shows download progress for a product's EAN and falls back to its sample or issue EAN.
 * updateBadgeInfo must run before the view is attached, because onAttachedToWindow reads the badge
 * info to decide whether to register the callback. The bar first paints from the manager's cached
 * state, then follows callback updates. It is visible only for DOWNLOADING (determinate) and
 * DOWNLOAD_REQUESTED (indeterminate), and gone otherwise.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.widget.ProgressBar;

import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.PdiState;
import com.bn.nook.model.PurchaseDownloadInstallCallback;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;

public class ProductDownloadProgressBar extends ProgressBar {

  private static final String TAG = ProductDownloadProgressBar.class.getSimpleName();
  private static final PurchaseDownloadInstallManager sPdiManager = PurchaseDownloadInstallManager
      .getInstance();

  private BadgeInfo mBadgeInfo;

  private final PurchaseDownloadInstallCallback mPurchaseDownloadInstallCallback = new PurchaseDownloadInstallCallback() {

    @Override
    public void onStateChanged(String ean, PdiState pdiState) {
      // A state change carries no progress, so a switch to DOWNLOADING shows 0 until the next
      // progress callback.
      update(pdiState, 0);
    }

    @Override
    public void onDownloadProgress(String ean, int progress) {
      update(PdiState.DOWNLOADING, progress);
    }

  };

  public ProductDownloadProgressBar(Context context) {
    super(context, null, android.R.attr.progressBarStyleHorizontal);
    hideProgress();
  }
 
  public void updateBadgeInfo(BadgeInfo badgeInfo) {
    mBadgeInfo = badgeInfo;

    hideProgress();
    if (badgeInfo.showDownloadProgress()) {
      Product p = badgeInfo.getProduct();
      String ean = p.getEan();
      String sampleEan = null;
      String issueEan = null;

      // Either lookup may throw when the product has no such EAN; the value then stays null and
      // that fallback is skipped.
      try {
        sampleEan = p.getSampleEan();
      } catch (Exception e) {
        // sample EAN is not available for this product.
      }

      try {
        issueEan = p.getIssueEan();
      } catch (Exception e) {
        // issue EAN is not available for this product.
      }

      updateFromCache(ean, sampleEan, issueEan);

      mPurchaseDownloadInstallCallback.setInterested(ean, issueEan, sampleEan);
    } else {
      mPurchaseDownloadInstallCallback.clearInterested();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (mBadgeInfo.showDownloadProgress()) {
      sPdiManager.registerCallback(getContext(), mPurchaseDownloadInstallCallback);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    sPdiManager.unregisterCallback(mPurchaseDownloadInstallCallback);
  }

  private void updateFromCache(String ean, String sampleEan, String issueEan) {
    PdiState pdiState = sPdiManager.getState(ean);
    int progress = sPdiManager.getDownloadingProgress(ean);

    // If the main EAN isn't downloading, fall back to the sample and then the issue EAN
    if (sampleEan != null && pdiState != PdiState.DOWNLOADING
        && pdiState != PdiState.DOWNLOAD_REQUESTED) {
      pdiState = sPdiManager.getState(sampleEan);
      progress = sPdiManager.getDownloadingProgress(sampleEan);
    }

    // The issue EAN is consulted only if neither earlier EAN is downloading. For example, main
    // DOWNLOAD_SUCCEEDED with the sample DOWNLOADING at 40 keeps 40 and skips the issue, while
    // both idle hand state and progress to the issue EAN.
    if (issueEan != null && pdiState != PdiState.DOWNLOADING
        && pdiState != PdiState.DOWNLOAD_REQUESTED) {
      pdiState = sPdiManager.getState(issueEan);
      progress = sPdiManager.getDownloadingProgress(issueEan);
    }

    update(pdiState, progress);
  }

  private void update(PdiState state, int progress) {
    if (state == PdiState.DOWNLOADING || state == PdiState.DOWNLOAD_REQUESTED) {
      boolean indeterminate = state == PdiState.DOWNLOAD_REQUESTED;
      setIndeterminate(indeterminate);
      // A requested download leaves the stored progress untouched, since the bar only spins.
      if (!indeterminate) {
        setProgress(progress);
      }
      setVisibility(VISIBLE);
    } else {
      hideProgress();
    }
  }

  private void hideProgress() {
    // Clears indeterminate so the next DOWNLOADING update starts from a determinate bar.
    setIndeterminate(false);
    setVisibility(GONE);
  }

}
