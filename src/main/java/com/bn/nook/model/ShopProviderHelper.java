/*
 * Reads and writes the shop content provider. It turns cloud ProductV2 messages into ContentValues
 * rows for the products, curated-list and search-result tables, keeps a "Recently Viewed" browse
 * history in the mappings table, and converts product types between cloud enums and local
 * integers. All product rows are filled by bundleProductData, so the store methods differ only in
 * target URI and in the parent and child linkage columns they add. Mapping rows are told apart by
 * relation: 0 under a list id, 1 under a search hash id, 2 for browse history. Products whose
 * reference_count is below 1 are the ones the delete and image-listing helpers select.
 */
package com.bn.nook.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;

import com.bn.gpb.community.CommunityList;
import com.bn.gpb.extras.Extras;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.constants.ShopItems;

import java.util.ArrayList;
import java.util.List;

public class ShopProviderHelper {

	private static final String TAG = ShopProviderHelper.class
			.getSimpleName();

	/**
	 * 30 * 24 * 3600 is 2,592,000 and fits in an int. The 1000L makes the final multiplication
	 * long, giving 2,592,000,000, which would overflow an int.
	 */
	private static final long THIRTY_DAYS_MILLIS = 30 * 24 * 3600 * 1000L;
	private static final long MILLIS_PER_DAY = 1 * 24 * 3600 * 1000L;

	public static void deleteSearchAndBrowseHistory(Context context) {
		// Null selection and arguments delete every row of the Searches table.
		context.getContentResolver().delete(ShopItems.Searches.CONTENT_URI, null, null);
	}

	/**
	 * Sets extra to 0 on every relation 0 mapping row under this list. The int listId is appended
	 * directly into the selection text.
	 */
	public static void displayAllProductsInList(Context context, int listId) {
		ContentValues cv = new ContentValues();
		cv.put("extra", 0);
		context.getContentResolver().update(
				ShopItems.Mappings.CONTENT_URI,
				cv,
				"relation=0 AND parent_id=" + listId, null);
	}

	/**
	 * Does the same for relation 1 rows whose parent is the given search hash id, which is passed
	 * as a bound argument.
	 */
	public static void displayAllProductsInSearch(Context context,
			String hashid) {
		ContentValues cv = new ContentValues();
		cv.put("extra", 0);
		context.getContentResolver().update(
				ShopItems.Mappings.CONTENT_URI,
				cv,
				"relation=1 AND parent_id=?",
				new String[] { hashid });
	}

	/**
	 * 
	 * @param context
	 * @return true if the search history is not empty
	 */
	public static boolean hasSearchAndBrowseHistory(Context context) {
		// Despite the name, only the Searches table is consulted. A null cursor counts as no
		// history, and the cursor is closed on both outcomes.
		boolean retVal = true;
		Cursor historyCursor = context.getContentResolver().query(
				ShopItems.Searches.CONTENT_URI, null, null, null, null);
		if (historyCursor == null || historyCursor.getCount() == 0) {
			retVal = false;
		}
		if (historyCursor != null) {
			historyCursor.close();
		}

		return retVal;
	}

	public static void updateListTotal(Context context, int listId,
			int productCount) {
		ContentValues cv = new ContentValues();
		cv.put("result_count", productCount);
		// Writes productCount into result_count of the CuratedLists row whose _id equals listId.
		context.getContentResolver().update(ShopItems.CuratedLists.CONTENT_URI, cv,
				"_id=" + listId, null);
	}

	public static void deleteUnreferencedProducts(ContentResolver contentResolver) {
		// A reference_count of 0 or any negative value matches, so every such product row is
		// removed.
		contentResolver.delete(ShopItems.Products.CONTENT_URI, "reference_count"
				+ "<1", null);
	}

	/**
	 * Uses the exact relation 2 and "Recently Viewed" parent that
	 * getAllBrowseHistoryItemsSelectionBuilder matches. A row inserted any other way is invisible
	 * to the history queries and deletes.
	 */
	public static void addBrowseHistoryItem(ContentResolver contentResolver,
			String ean) {
		ContentValues cv = new ContentValues();
		cv.put("parent_id", "Recently Viewed");
		cv.put("child_id", ean);
		cv.put("relation", 2);
		contentResolver.insert(ShopItems.Mappings.CONTENT_URI, cv);
	}

	public static void deleteBrowseHistoryOutdatedItems(
			ContentResolver contentResolver) {
		// Rows with time_updated older than now minus 30 days are deleted. For example, with now
		// at 3,000,000,000 ms the cutoff is 408,000,000.
		final long thirtyDaysAgoMillis = System.currentTimeMillis()
				- THIRTY_DAYS_MILLIS;
		// Starts from the shared history selection and appends the cutoff as a literal number, so
		// the final text reads relation=2 AND parent_id='Recently Viewed' AND time_updated<cutoff.
		StringBuilder selection = ShopProviderHelper
				.getAllBrowseHistoryItemsSelectionBuilder();
		selection.append(" AND ").append("time_updated").append('<')
				.append(thirtyDaysAgoMillis);
		contentResolver.delete(ShopItems.Mappings.CONTENT_URI, selection.toString(), null);
	}

	/**
	 * Deletes every browse history row, regardless of its age.
	 */
	public static void deleteAllBrowseHistoryItems(Context context) {
		StringBuilder selection = ShopProviderHelper
				.getAllBrowseHistoryItemsSelectionBuilder();
		context.getContentResolver().delete(ShopItems.Mappings.CONTENT_URI,
				selection.toString(), null);
	}

	/**
	 * A fresh builder is returned on each call, so callers can append their own conditions without
	 * affecting one another.
	 */
	private static StringBuilder getAllBrowseHistoryItemsSelectionBuilder() {
		StringBuilder selection = new StringBuilder();
		selection.append("relation").append('=')
				.append(2).append(" AND ")
				.append("parent_id").append("='")
				.append("Recently Viewed").append('\'');
		return selection;
	}

	/**
	 * Only child_id is projected because only the row count decides the answer. A null cursor
	 * counts as empty.
	 */
	public static boolean hasBrowseHistory(Context context) {
		boolean retVal = true;
		String[] projection = { "child_id" };
		Cursor historyCursor = context.getContentResolver().query(
				ShopItems.Mappings.CONTENT_URI, projection,
				ShopProviderHelper
						.getAllBrowseHistoryItemsSelectionBuilder().toString(),
				null, null);
		if ((historyCursor == null) || (historyCursor.getCount() == 0)) {
			retVal = false;
		}

		if (historyCursor != null) {
			historyCursor.close();
		}

		return retVal;
	}

	/**
	 * Builds one relation 0 mapping row per item, with the list id as parent, the EAN as child and
	 * the item's create date as time_updated. All rows go to the provider in a single bulkInsert,
	 * and an empty list sends an empty array.
	 */
	public static void storeCustomListItems(Context context, int listId,
			List<CommunityList.ListItemV1> listItems) {
		List<ContentValues> cvList = new ArrayList<ContentValues>();
		for (CommunityList.ListItemV1 listItem : listItems) {
			ContentValues cv = new ContentValues();
			cv.put("parent_id", listId);
			cv.put("child_id", listItem.getEan());
			cv.put("time_updated", listItem.getCreateDate());
			cv.put("relation", 0);
			cvList.add(cv);
		}
		context.getContentResolver().bulkInsert(ShopItems.Mappings.CONTENT_URI,
				cvList.toArray(new ContentValues[cvList.size()]));
	}

	/**
	 * Each row gets _id set to the product's EAN, and bundleProductData then writes the same value
	 * again along with the other columns.
	 */
	public static void storeProductList(Context context,
			List<ProductInfo.ProductV2> prodV2List) {
		List<ContentValues> cvList = new ArrayList<ContentValues>();
		for (ProductInfo.ProductV2 prod : prodV2List) {
			ContentValues productCv = new ContentValues();
			productCv.put("_id", prod.getEan());
			ShopProviderHelper.bundleProductData(prod, productCv);
			cvList.add(productCv);
		}
		context.getContentResolver().bulkInsert(ShopItems.Products.CONTENT_URI,
				cvList.toArray(new ContentValues[cvList.size()]));
	}

	/**
	 * Builds the same rows as storeProductList but takes a ContentResolver directly.
	 */
	public static void storeMoreLikeThisProductList(ContentResolver resolver,
			final List<ProductInfo.ProductV2> productV2List) {
		List<ContentValues> contentValues = new ArrayList<ContentValues>();
		for (ProductInfo.ProductV2 product : productV2List) {
			ContentValues productCv = new ContentValues();
			productCv.put("_id", product.getEan());
			ShopProviderHelper.bundleProductData(product, productCv);
			contentValues.add(productCv);
		}
		resolver.bulkInsert(ShopItems.Products.CONTENT_URI,
				contentValues.toArray(new ContentValues[contentValues.size()]));
	}

	/**
	 * The row is inserted at the Products URI with the EAN appended as a numeric id.
	 * Long.parseLong throws NumberFormatException for an empty or non-numeric EAN before any
	 * insert happens.
	 */
	public static void storeProduct(ContentResolver resolver,
			ProductInfo.ProductV2 prod) {
		ContentValues productCv = new ContentValues();
		productCv.put("_id", prod.getEan());
		ShopProviderHelper.bundleProductData(prod, productCv);
		resolver.insert(ContentUris.withAppendedId(ShopItems.Products.CONTENT_URI,
				Long.parseLong(prod.getEan())), productCv);
	}

	/**
	 * Rows go to CuratedListProducts, carrying the list id as parent, the EAN as child and extra
	 * 0, together with the full product columns from bundleProductData.
	 */
	public static void storeProductsIntoList(ContentResolver contentResolver,
			final List<ProductInfo.ProductV2> productV2List, final int listId) {
		List<ContentValues> contentValues = new ArrayList<ContentValues>(
				productV2List.size());
		for (ProductInfo.ProductV2 product : productV2List) {
			ContentValues productCv = new ContentValues();
			productCv.put("parent_id", listId);
			productCv.put("child_id", product.getEan());
			productCv.put("extra", 0);
			ShopProviderHelper.bundleProductData(product, productCv);
			contentValues.add(productCv);
		}
		contentResolver.bulkInsert(ShopItems.CuratedListProducts.CONTENT_URI,
				contentValues.toArray(new ContentValues[contentValues.size()]));
	}

	/**
	 * Mirrors storeProductsIntoList, but targets SearchProducts with the search hash id as parent.
	 */
	public static void storeProductsIntoSearch(ContentResolver contentResolver,
			final List<ProductInfo.ProductV2> productV2List,
			String searchHashId) {
		List<ContentValues> contentValues = new ArrayList<ContentValues>(
				productV2List.size());
		for (ProductInfo.ProductV2 product : productV2List) {
			ContentValues productCv = new ContentValues();
			productCv.put("parent_id", searchHashId);
			productCv.put("child_id", product.getEan());
			productCv.put("extra", 0);
			ShopProviderHelper.bundleProductData(product, productCv);
			contentValues.add(productCv);
		}
		contentResolver.bulkInsert(ShopItems.SearchProducts.CONTENT_URI,
				contentValues.toArray(new ContentValues[contentValues.size()]));
	}

	/**
	 * Fills the product columns in place on the caller's ContentValues. Some keys are written only
	 * conditionally: title, author, subauthdisc_value and the extra_ fields. Rows built without
	 * them leave those keys absent rather than null.
	 */
	private static void bundleProductData(ProductInfo.ProductV2 prod,
			ContentValues cv) {
		cv.put("_id", prod.getEan());
		cv.put("producttype",
				ShopProviderHelper.cloudToLocal(prod.getProductType()));
		if (prod.getTitlesCount() > 0) {
			String title = prod.getTitles(0); // only the first title is stored
			cv.put("title", title);
		}
		if (prod.getContributorsCount() > 0) {
			cv.put("author",
					CloudUtils.formatAuthor(prod.getContributorsList()));
		}
		cv.put("ratings", prod.getRatingCount());
		cv.put("avgrating", prod.getAvgRating());
		cv.put("soldby", prod.getSoldBy());
		cv.put("publisher", prod.getPublisher());
		cv.put("publishdate", prod.getPublishedDate());
		cv.put("listprice", prod.getListPrice());
		cv.put("onlineprice", prod.getOnlinePrice());
		cv.put("file_size", prod.getFileSize());
		// Html.fromHtml renders the synopsis markup and toString keeps only its plain text.
		cv.put("shortsynopsis", Html.fromHtml(prod.getShortSynopsis())
				.toString());
		// available and the later is_compatible are stored as 1 or 0. The other flags, such as
		// isfree and iscoming, are put as Boolean values.
		cv.put("available", prod.getAvailableForSale() ? 1 : 0);
		cv.put("productcode", prod.getProductCode());
		cv.put("formatcode", prod.getFormatCode());
		cv.put("salesrank", prod.getSalesRank());
		cv.put("isfree", prod.getIsFreeProduct());
		cv.put("isrecent", prod.getIsRecentlyReleased());
		cv.put("iscoming", prod.getIsComingSoon());
		cv.put("isbrowsable", prod.getIsBrowsable());
		cv.put("browseable_minutes", prod.getBrowseMinutes());
		cv.put("islendable", prod.getIsLendable());
		cv.put("sampleean", prod.getSampleEan());

		cv.put("deliveryfrequencystring", prod.getDeliveryFrequency());
		cv.put("currentissuedate",
				prod.getDateOfCurrentIssue());
		cv.put("seriestitle", prod.getSeriesTitle());
		cv.put("subscription_ean", prod.getSubscriptionEan());
		cv.put("subscription_price", prod.getSubscriptionPrice());
		cv.put("issueean", prod.getIssueEan());
		cv.put("issueprice", prod.getIssuePrice());
		cv.put("subauthdisc_type", prod.getSubAuthDiscType());
		// A discount string such as "15" is stored as 15.0f. An empty string or an unparsable
		// value leaves subauthdisc_value unset.
		if (prod.hasSubAuthDiscount()) {
			try {
				String discVal = prod.getSubAuthDiscount();
				if (!TextUtils.isEmpty(discVal)) {
					cv.put("subauthdisc_value", Float.valueOf(discVal));
				}
			} catch (NumberFormatException e) {
				// ignore...
			}

		}
		cv.put("imgthumburl", prod.getImages().getSmallImage().getUrl());
		cv.put("imgcoverurl", prod.getImages().getLargeImage().getUrl());

		// EXTRA Info
		if (prod.getProductType() == com.bn.gpb.productinfo.ProductInfo.ProductTypeV1.EXTRA
				&& prod.getExtrasInfo() != null) {
			Extras.ExtrasInfoV1 info = prod.getExtrasInfo();
			cv.put("extra_version_code", info.getVersionCode());
			cv.put("extra_version_name", info.getVersionName());
			cv.put("extra_requires_connectivity",
					info.getRequiresConnectivity() ? 1 : 0);
			cv.put("extra_footprint", info.getFootprint());
			if (info.getSupportInfo() != null) {
				cv.put("extra_support_email", info.getSupportInfo()
						.getEmail());
				cv.put("extra_support_phone", info.getSupportInfo()
						.getPhone());
				cv.put("extra_support_url", info.getSupportInfo()
						.getUrl());
			}

			// Each screenshot pair adds its large URL and then its small URL, each followed by a
			// space. Two pairs give "L1 S1 L2 S2 " with a trailing space, and no pairs give "".
			StringBuilder screenshots = new StringBuilder();
			for (com.bn.gpb.productinfo.ProductInfo.ImagePairV1 imagePair : info.getScreenshotsList()) {
				screenshots.append(imagePair.getLargeImage().getUrl()).append(
						' ');
				screenshots.append(imagePair.getSmallImage().getUrl()).append(
						' ');
			}

			cv.put("extra_screenshot_urls", screenshots.toString());
			StringBuilder sb = new StringBuilder();
			// Versions are joined with ", " and no trailing separator, so ["1.0","1.1"] becomes
			// "1.0, 1.1".
			for (int i = 0; i < info.getSupportedDeviceVersionsCount(); i++) {
				sb.append(info.getSupportedDeviceVersions(i));
				if (i < (info.getSupportedDeviceVersionsCount() - 1)) {
					sb.append(", ");
				}
			}
			cv.put("extra_supported_versions", sb.toString());
			cv.put("extra_version_date", info.getVersionDate());
		}
		// Records the time the row was built, not the time it is inserted.
		cv.put("timestamp", System.currentTimeMillis());
		cv.put("is_compatible", prod.getIsCompatible() ? 1 : 0);
		cv.put("pottermore_url", prod.getPotterMoreUrl());
	}

	/**
	 * EBOOK maps to 1, EMAGAZINE to 2, ENEWS to 3 and EXTRA to 4. Any other value, null included,
	 * yields 0.
	 */
	public static int cloudToLocal(com.bn.gpb.productinfo.ProductInfo.ProductTypeV1 type) {
		int localType = 0;
		if (type == com.bn.gpb.productinfo.ProductInfo.ProductTypeV1.EBOOK) {
			localType = 1;
		} else if (type == com.bn.gpb.productinfo.ProductInfo.ProductTypeV1.EMAGAZINE) {
			localType = 2;
		} else if (type == com.bn.gpb.productinfo.ProductInfo.ProductTypeV1.ENEWS) {
			localType = 3;
		} else if (type == com.bn.gpb.productinfo.ProductInfo.ProductTypeV1.EXTRA) {
			localType = 4;
		}
		return localType;
	}

	/**
	 * Only 1 to 3 map back to their own types. 4, which cloudToLocal gives for EXTRA, and every
	 * other value fall to EBOOK.
	 */
	public static com.bn.gpb.productinfo.ProductInfo.ProductTypeV1 localToCloud(int type) {
		com.bn.gpb.productinfo.ProductInfo.ProductTypeV1 cloudType;
		switch (type) {
		case 1:
			cloudType = com.bn.gpb.productinfo.ProductInfo.ProductTypeV1.EBOOK;
			break;
		case 2:
			cloudType = com.bn.gpb.productinfo.ProductInfo.ProductTypeV1.EMAGAZINE;
			break;
		case 3:
			cloudType = com.bn.gpb.productinfo.ProductInfo.ProductTypeV1.ENEWS;
			break;
		default:
			cloudType = com.bn.gpb.productinfo.ProductInfo.ProductTypeV1.EBOOK;
			break;
		}
		return cloudType;
	}

	/**
	 * Returns the _id values, which are EANs, of products whose reference_count is below 1, in
	 * cursor order. A null cursor or no matches gives an empty list.
	 */
	public static List<String> getUnreferencedImages(
			ContentResolver contentResolver) {
		List<String> eanList = new ArrayList<String>();
		final String[] projection = { "_id" };
		final Cursor cursor = contentResolver.query(ShopItems.Products.CONTENT_URI,
				projection, "reference_count" + "<1", null, null);
		if (null != cursor) {
			while (cursor.moveToNext()) {
				eanList.add(cursor.getString(0));
			}
			cursor.close();
		}
		return eanList;
	}
}
