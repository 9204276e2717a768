/*
 * Builds the display strings and broadcasts that the cloud sync code shares. Contributor names are
 * joined into one author string: the single-contributor `formatAuthor` assembles one name, and the
 * list overload joins these with ", " and " and ". `getAuthorValues` and `getImageURLs` copy
 * product data into `ContentValues` columns, deriving a local cache path from the cover URL. The
 * lend, download and sync helpers each build an `Intent` with an action and extras and send it as
 * a broadcast through the caller's `Context`.
 */
package com.bn.nook.cloud.iface;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bn.gpb.productinfo.ProductInfo;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Class that groups util functions.
 */
public final class CloudUtils
{
    private CloudUtils()
    {
    }

    /**
     * Joins every contributor in the protobuf list into one string, building each name inline the
     * same way as the single-contributor overload. Names are assumed non-null, since `length()` is
     * called on them.
     */
    public static String formatAuthor(ProductInfo.ContributorListV1 contributorList)
    {
        String authors = "";
        int countContributors =  contributorList.getContributorCount();
        for(int i=0; i<countContributors; ++i)
        {
            ProductInfo.ContributorV1 contributor = contributorList.getContributor(i);
            
            String fName = contributor.getFirstName();
            String mName = contributor.getMiddleName();
            String lName = contributor.getLastName();

            // A space is appended only to a non-empty part, so an empty middle name gives "Leo
            // Tolstoy" rather than a double space; an empty last name leaves a trailing space.
            if (fName.length() > 0)
            {
                fName += " ";
            }

            if (mName.length() > 0)
            {
                mName += " ";
            }

            authors += fName + mName + lName;
            // A single contributor gets no separator at all.
            if (countContributors > 1)
            {
                // Every name but the last two gets ", " and the next-to-last gets " and ". With 3
                // names, i=0 adds ", ", i=1 adds " and " and i=2 adds nothing, giving "A, B and
                // C". With 2 names, i=0 adds " and ".
                if (i < (countContributors-2))
                {
                    authors += ", ";
                }
                else if (i < (countContributors-1))
                {
                    authors += " and ";
                }
            }
        }

        return authors;
    }
    
    /** Create a formatted string containing information from a contributor
     * list.
     */
    public static String formatAuthor(List<ProductInfo.ContributorV1> contributorList)
    {
        // Same joining rule as the protobuf-list overload, but each name comes from the
        // single-contributor overload; an empty list returns "".
        String authors = "";
        int countContributors =  contributorList.size();
        for(int i=0; i<countContributors; ++i)
        {
            ProductInfo.ContributorV1 contributor = contributorList.get(i);

            authors += formatAuthor(contributor);
            
            if (countContributors > 1)
            {
                if (i < (countContributors-2))
                {
                    authors += ", ";
                }
                else if (i < (countContributors-1))
                {
                    authors += " and ";
                }
            }
        }

        return authors;
    }

    /**
     * Produces "first middle last", dropping the space after any empty first or middle name; names
     * must be non-null.
     */
    public static String formatAuthor(ProductInfo.ContributorV1 contributor) {
    	String authors = "";
        String fName = contributor.getFirstName();
        String mName = contributor.getMiddleName();
        String lName = contributor.getLastName();

        if (fName.length() > 0)
        {
            fName += " ";
        }

        if (mName.length() > 0)
        {
            mName += " ";
        }

        authors += fName + mName + lName;
        
		return authors;
	}
    
	/** Pattern for matching a list of author names.
     */
    private static Pattern authorSplitPattern = Pattern.compile("\\s*,\\s*|\\s+and\\s+");

    /** Parse a list of author names. e.g. "Leo Tolstoy, Anton Chekhov and Ivan Turgenev".
     */
    public static List<String> getAuthorList(String authors)
    {
        // A null or empty input returns null rather than an empty list, so callers must check for
        // null.
        List<String> authorList = null;
        if(!TextUtils.isEmpty(authors))
        {
            // Splits on a comma with any surrounding whitespace, or on "and" with whitespace on
            // both sides, so "Anderson" is not split. "A , B and C" gives ["A", "B", "C"]. Leading
            // whitespace of the whole string is kept, and the returned list is fixed-size.
            authorList = Arrays.asList(authorSplitPattern.split(authors));
        }
        return authorList;
    }

    /** Broadcast a request to lend a product.
     */
    public static void sendLendOfferIntent(Context ctx, String ean, String recipientEmail, String message, int productType)
    {
        // The lend broadcast carries the product EAN, recipient address, message and product type
        // as extras; the receiver reads them under these keys.
        Intent intent = new Intent("com.bn.nook.intent.action.do.lend");
        intent.putExtra("com.bn.intent.extra.lending.op.ean", ean);
        intent.putExtra("com.bn.intent.extra.do.lend.recepient", recipientEmail);
        intent.putExtra("com.bn.intent.extra.do.lend.message", message);
        intent.putExtra("com.bn.intent.extra.lending.op.product.type", productType);
        ctx.sendBroadcast(intent);
    }

    /** Broadcast a request to accept a lending offer.
     */
    public static void sendLendAcceptIntent(Context ctx, String ean)
    {
        // Only the EAN is sent, under the same extra key that the lend offer uses.
        Intent intent = new Intent("com.bn.nook.intent.action.do.accept.lend");
        intent.putExtra("com.bn.intent.extra.lending.op.ean", ean);
        ctx.sendBroadcast(intent);
    }

    /** Broadcast a request to reject a lending offer.
     */
    public static void sendLendRejectIntent(Context ctx, String ean)
    {
        // Mirrors the accept broadcast with a different action.
        Intent intent = new Intent("com.bn.nook.intent.action.do.reject.lend");
        intent.putExtra("com.bn.intent.extra.lending.op.ean", ean);
        ctx.sendBroadcast(intent);
    }

    /**
     * Directory that cached images are named under by `getLocalFilePathFromImageUrl`.
     */
    private static final String ABSOLUTE_IMAGE_DIR = "/data/data/com.bn.nook.affiledownloadservice/files/";

    /** Add the cover art and thumb nail URLs to the cv values.
     */
    public static void getImageURLs(ProductInfo.ImagePairV1 imagePair, ContentValues cv)
    {
        // A null pair leaves `cv` unchanged; each image column is written only when that image and
        // its URL exist.
        if(imagePair != null)
        {
            if(imagePair.hasLargeImage())
            {
                String coverURL = imagePair.getLargeImage().getUrl();
                if(coverURL != null)
                {
                    cv.put("cover_image", coverURL);

                    // Only the large image gets a local file column; the thumbnail is stored as
                    // its URL alone.
                    String imagefileName = CloudUtils.getLocalFilePathFromImageUrl(coverURL);
                    if (null != imagefileName)
                    {
                        cv.put("local_cover_image", imagefileName);
                    }
                }
            }
            if(imagePair.hasSmallImage())
            {
                String thumbURL = imagePair.getSmallImage().getUrl();
                if(thumbURL != null)
                {
                    cv.put("thumb_image", thumbURL);
                }
            }
        }

    }
    /** Compute the local file path for the cover art.
     */
    public static String getLocalFilePathFromImageUrl(String imageUrl)
    {
        String localFilePath = null;
        if (null != imageUrl)
        {
            // The URL's hash names the file, so the same URL always maps to the same path. A
            // negative hash prints as its unsigned hex form, e.g. -1 becomes "ffffffff".
            int imageUrlHash = imageUrl.hashCode();
            localFilePath =  "file://" + ABSOLUTE_IMAGE_DIR + Integer.toHexString(imageUrlHash) + ".cache";
        }

        return localFilePath;
    }

    /**
     * Fills the "authors" column from all contributors and the main-author columns from the first
     * contributor.
     */
    public static void getAuthorValues(com.bn.gpb.productinfo.v2.ProductInfo.LibraryProductV2 product,ContentValues cv )
    {
        // A single space, not null or "", is the default stored when no usable first contributor
        // exists.
        String authors = " ";
        String lastContributor = " ";
        String lName;
        String fName;
        String mName;
        
        com.bn.gpb.productinfo.v2.ProductInfo.LibraryProductV2 libProduct = product;

        /* Without a usable first contributor, blank author columns are stored. */
        if (libProduct.getContributorsCount() > 0 && (libProduct.getContributorsList().toString() != null)
                && (libProduct.getContributorsList().get(0)).getLastName() != null )
        {
            List<ProductInfo.ContributorV1> contributorList = libProduct.getContributorsList();
            ProductInfo.ContributorV1 contributor = contributorList.get(0);

            // The full joined list goes to "authors", while the name columns below describe only
            // the first contributor.
            authors = formatAuthor(contributorList);
            cv.put("authors", authors);

            fName = contributor.getFirstName();
            // Each part is trimmed only when non-null, so a null part is stored as null.
            if (null != fName) 
            {
                fName = fName.trim();
            }
            cv.put("mainAuthorFirstName", fName);
            
            mName = contributor.getMiddleName();
            if (null != mName) 
            {
                mName = mName.trim();
            }
            cv.put("mainAuthorMiddleName", mName);
        
            lName = contributor.getLastName();
            if (null != lName) 
            {
                lName = lName.trim();
            }
            cv.put("mainAuthorLastName", lName);
        }
        else
        {
            // Only "authors" and the last-name column get the blank default; the first- and
            // middle-name columns stay unset.
            cv.put("authors", authors);
            cv.put("mainAuthorLastName", lastContributor);
            
        }
    }

    
    /** Broadcast a download request.
     */
    public static void sendDownloadIntent(Context ctx, String ean, int productType)
    {
        // Defaults to a download that is not an app update.
        sendDownloadIntent(ctx, ean, productType, false);
    }

    /** Broadcast a download request.
     */
    public static void sendDownloadIntent(Context ctx, String ean, int productType, boolean doAppUpdate)
    {
        // The EAN, product type and app-update flag travel as extras.
        Intent dlIntent = new Intent("com.bn.nook.intent.action.do.download");
        dlIntent.putExtra("com.bn.intent.extra.do.download.ean", ean);
        dlIntent.putExtra("com.bn.intent.extra.do.download.product.type", productType);
        dlIntent.putExtra("com.bn.intent.extra.do.download.app.update", doAppUpdate);
        ctx.sendBroadcast(dlIntent);
    }

    /** Broadcast a library sync request.
     */
    public static void syncLibraryCategory(Context ctx)
    {
        // Requests a sync of the library category only, by its protobuf number.
        Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
        intent.putExtra("com.bn.intent.extra.do.sync.category", SyncManagerIface.SYNC_CATEGORY_LIBRARY);
        ctx.sendBroadcast(intent);
    }
}
