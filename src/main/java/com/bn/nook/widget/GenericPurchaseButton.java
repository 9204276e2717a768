/*
 * Drives one button from the purchase/download/install state of one EAN, choosing its label,
 * colours, enabled flag and a string-resource tag that later picks the click action. reinitialize
 * stores the EAN, product type and buy label, paints from the manager's current state, then marks
 * that EAN on the callback. While the button is attached to a window the callback stays
 * registered, so state changes repaint it. onClick reads the tag back to confirm a purchase, open
 * an app, launch the reader, switch Buy to Confirm locally, or open the details screen.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.bn.nook.app.EncoreConstants;
import com.bn.nook.model.PdiState;
import com.bn.nook.model.PurchaseDownloadInstallCallback;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.util.FileUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.LockerEanCache;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;
import com.lorvoro.commonui.R;

/**
 * A button that reflects the different States of the purchase/read details page
 * based on the PDI Manager's state.
 * 
 * It does basic Ui changes, then takes the user to the next step in the
 * purchase/details process: buy --> confirm --> purchase, or open/read.
 */
public class GenericPurchaseButton extends Button implements OnClickListener, EncoreConstants {

	public static final String TAG = GenericPurchaseButton.class.getSimpleName();
	private static String mComponent = "CommonUI";
	
	private final PurchaseDownloadInstallManager mPurchaseDownloadInstallMgr = PurchaseDownloadInstallManager.getInstance();
	private int mProductType;
	private String mEan;
	private String mBuyText;
	private String mUsageData;
	private Usage mUsageEvent;
	private Context mContext;

	/**
	 * Receives PDI state changes for the current EAN and updates the button
	 * accordingly.
	 */
	private final PurchaseDownloadInstallCallback mPurchaseDownloadInstallCallback = new PurchaseDownloadInstallCallback() {
		@Override
		public void onStateChanged(String ean, PdiState state) {
			// The ean argument is not used here; the state alone drives the repaint.
			updateButton(state);
		}
	};

	/**
	 * @param context
	 * @param attrs
	 */
	public GenericPurchaseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Stays disabled until updateButton picks a state that enables it.
		this.setEnabled(false);
		this.setOnClickListener(this);
	}

	public void reinitialize(String ean, int productType, String buyText) {
		mEan = ean;
		mProductType = productType;
		mBuyText = buyText;

		updateButton(mPurchaseDownloadInstallMgr.getState(mEan));
		mPurchaseDownloadInstallCallback.setInterested(mEan);
	}

	private void updateButton(PdiState state) {
		// In-progress states win over every other check and leave the button disabled; after them
		// come purchasable, then lent, then installed or downloaded, in that order.
		if (state == PdiState.PURCHASE_REQUESTED) {
			setToGrayButton(R.string.btn_processing, false);
		} else if (state == PdiState.APP_INSTALLING) {
			setToGrayButton(R.string.btn_installing, false);
		} else if (state == PdiState.DOWNLOAD_REQUESTED
				|| state == PdiState.DOWNLOADING) {
			setToGrayButton(R.string.btn_downloading, false);
		} else {
			if (LockerEanCache.isPurchasable(mEan)) {
				// sEanConfirm is a static shared by every button, set by the Buy branch of
				// onClick, so only the button whose EAN matches it shows Confirm.
				if (LockerEanCache.sEanConfirm.equals(mEan)) {
					setToBlueButton(R.string.btn_confirm);
				} else {
					// Product types 2 and 3 get Buy Now, whose click opens the details screen
					// instead of the local confirm step.
					if (isPeriodical()) {
						setToGreenButton(R.string.btn_buy_now);
					} else {
						setToGreenButton(R.string.btn_buy);
					}
				}
			} else if (LockerEanCache.isLent(mEan)) {
				setToGrayButton(R.string.btn_lent, false);
			} else if (state == PdiState.APP_INSTALL_SUCCEEDED
					|| (state == PdiState.DOWNLOAD_SUCCEEDED && mProductType != 4)) {

				// file path or app package name
				String packageName = LockerEanCache
						.getValidFilePathOrPackageName(mEan);

				// Open is enabled by an installed app's package name, Read only when the path
				// resolves to an existing file. Otherwise the button just shows Purchased.
				if (packageName != null && (mProductType == 4 || FileUtils.doesFileExist(packageName))) {
					// keep the path on the button for later use
					this.setTag(R.id.content, packageName);
					// The keyed tag is separate from the plain tag that setToGrayButton sets to
					// the action. For example, product type 4 with APP_INSTALL_SUCCEEDED and a
					// package name gives an enabled Open, while another type with
					// DOWNLOAD_SUCCEEDED gives Read only if the file exists.
					if (mProductType == 4)
						setToGrayButton(R.string.btn_open, true);
					else
						setToGrayButton(R.string.btn_read, true);
				} else {
					setToGrayButton(R.string.btn_purchased, false);
				}
			} else {
				// Also reached when product type 4 reports DOWNLOAD_SUCCEEDED, because for that
				// type only APP_INSTALL_SUCCEEDED counts.
				setToGrayButton(R.string.btn_purchased, false);
			}
		}
	}

	private boolean isPeriodical() {
		boolean ret = false;

		if (mProductType == 2
				|| mProductType == 3) {
			ret = true;
		}

		return ret;
	}

	private void setToBlueButton(int resource) {
		this.setTextColor(-1);
		this.setBackgroundResource(R.drawable.btn_primary_blue);
		this.setText(resource);
		this.setTag(resource);
		this.setEnabled(true);
	}

	private void setToGreenButton(int resource) {
		this.setEnabled(true);
		this.setTextColor(-1);
		this.setBackgroundResource(R.drawable.btn_default_buy);
		this.setTag(resource);

		// Buy shows the caller's buyText, but the tag stays btn_buy, so the click still routes to
		// the local confirm step.
		if (resource == R.string.btn_buy) {
			this.setText(mBuyText);
		} else {
			this.setText(resource);
		}
	}

	private void setToGrayButton(int resource, boolean enable) {
		this.setTag(resource);
		this.setText(resource);
		this.setTextColor(getResources().getColorStateList(R.drawable.btn_text_selector));
		this.setBackgroundResource(R.drawable.grey_button);
		// Only Open and Read pass true; every other gray state is shown disabled.
		this.setEnabled(enable);
	}

	@Override
	public void onAttachedToWindow() {
		mPurchaseDownloadInstallMgr.registerCallback(mContext,
				mPurchaseDownloadInstallCallback);
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		mPurchaseDownloadInstallMgr
				.unregisterCallback(mPurchaseDownloadInstallCallback);
		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View view) {
		// This is the plain tag, which the paint methods set to a string resource id; while it is
		// null, before the first paint, a click does nothing.
		Integer tag = (Integer) view.getTag();

		if (tag != null) {
			switch (tag.intValue()) {
			case R.string.btn_confirm:
				// The optional caller-supplied usage event is logged before the connectivity
				// check, so it is recorded even when the purchase does not go ahead.
				if (mUsageData != null)
					Usage.log(this.getContext(), mUsageEvent, mUsageData);
				
				// check on network connection
				if (!SystemUtils.isConnectedHandleReconnect(mContext))
					return;
				
				Usage.log(mContext, Usage.Shop__product_purchase, mEan);
				
				LaunchUtils.launchPurchaseActivity(mContext, mEan);
				break;
			case R.string.btn_open:
				// launch the app
				String packageName = LockerEanCache
						.getValidFilePathOrPackageName(mEan);
				if (packageName != null) {
					try {
						mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage(packageName));
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
					}
				}
				break;

			case R.string.btn_read:
				String fileName = LockerEanCache
						.getValidFilePathOrPackageName(mEan);

				// if the file is there
				if (fileName != null) {
					try {
						// Log open the reader
						ReaderUtils.launchReader(mContext, mEan, fileName,
								false);
						Usage.log(mContext, Usage.Shop__product_read, mEan);
					} catch (Exception e) {
						Log.e(TAG,e.toString(),e);
					}
				}
				break;
			case R.string.btn_buy:
				// local confirm
				LockerEanCache.sEanConfirm = mEan;
				setToBlueButton(R.string.btn_confirm);
				break;

			case R.string.btn_buy_now:
				LaunchUtils.launchDetailsActivity(mContext, mEan, 1, 1);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Sets the extra usage event logged when Confirm is pressed; null data skips it.
	 */
	public void setUsageConfirmEvent(Usage usageEvent, String data) {
		mUsageEvent = usageEvent;
		mUsageData = data;	
	}
}
