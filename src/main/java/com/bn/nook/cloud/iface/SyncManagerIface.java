package com.bn.nook.cloud.iface;

import android.content.ContentResolver;
import android.content.Context;

import com.bn.gpb.sync.SyncGPB.SyncAction;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;

/** Interface defining methods for the Sync Manager.
 * 
 */

public interface SyncManagerIface
{
    /** Convenience constant that indicates that a sync should be done on 
     * all of the sync category classes.
     */
    public static final int SYNC_ALL_CATEGORIES = -1;

    /** Convenience code that indicates that a sync should be done on
     * all of the sync category classes that the reader should handle.
     */
    public static final int SYNC_READER_CATEGORIES = -2;

    /** Sync operation succeeded.
     */
    public static final int SYNC_STATUS_SUCCEEDED = 0;

    /** Sync operation failed.
     */
    public static final int SYNC_STATUS_FAILED = 1;

    /** Sync operation currently in progress.
     */
    public static final int SYNC_STATUS_RUNNING = 2;

    /** Convenience constant for specifying that a download is an app update.
     */
    public static final boolean k_doAppUpdate = true;
    
    /** Convenience constant for specifying a download is user-initiated.
     */
    public static final boolean k_userInitiated = true;
    
    /** Convenience id for the library sync adapter
     */
    public static final int SYNC_CATEGORY_LIBRARY = SyncCategoryType.LIBRARYOBJECT.getNumber();

    /** Convenience id for the annotation sync adapter
     */
    public static final int SYNC_CATEGORY_ANNOTATION = SyncCategoryType.ANNOTATION.getNumber();    

    /** Convenience id for the bookmark sync adapter
     */
    public static final int SYNC_CATEGORY_BOOKMARK = SyncCategoryType.BOOKMARK.getNumber();

    /** Convenience id for the readposition sync adapter
     */
    public static final int SYNC_CATEGORY_READPOSITION = SyncCategoryType.READPOSITION.getNumber();

    /** Convenience id for the ABC sync adapter
     */
    public static final int SYNC_CATEGORY_ABC = SyncCategoryType.ABC.getNumber();

    /** Convenience id for the recommendations sync adapter
     */
    public static final int SYNC_CATEGORY_RECOMMENDFROMFRIEND = SyncCategoryType.RECOMMENDFROMFRIEND.getNumber();
    
    /** Class that encapsulates information needed to download a <code>SyncItem</code>.
     */
    public class DownloadInfo
    {
        /** EAN for the file.
         */
        public String m_ean;

        /** Delivery ID of the file.
         */
        public long m_deliveryId;

        /** Product type of the file.
         */
        public int m_productType;

        /** Where <code>m_ean</code> is <code>null</code>, this is the media type
         * of the file to download.
         */
        public String m_mediaType;

        /**
         * Extra text carried along with media-type downloads; it is null for EAN-based downloads.
         */
        public String m_analytics;

        /**
         * This form is used when there is no EAN: the file is found by media type, the delivery id
         * and product type stay 0, and the EAN stays null.
         */
        public DownloadInfo(String mediaType, String analytics)
        {
            m_mediaType = mediaType;
            m_analytics = analytics;
        }

        /**
         * The EAN form clears the media type, which marks that the EAN is what identifies the
         * file.
         */
        public DownloadInfo(String ean, long deliveryId, int productType)
        {
            m_ean = ean;
            m_deliveryId = deliveryId;
            m_productType = productType;
            m_mediaType = null;
            m_analytics = null;
        }
    }
    
    /** Get the <code>CloudServiceHandler</code>
     */
    public CloudServiceHandler getCloudServiceHandler();

    /** Trigger pending downloads.
     */
    public boolean triggerDownloads();

    /** Reset the anchor for the specified category so that the next sync will get all the
     * data for that category.
     */
    public void resetCategoryAnchor(SyncCategoryType categoryId);


    /** Called by a <code>SyncAdapter</code> when a problem was encountered while processing the luid associated
     * with a give <code>SyncCategoryType</code> and <code>SyncAction</code>.
     * @return <code>true</code> if the luid was tracked as a failure; otherwise, <code>false</code> to indicate that
     * the luid had already been tracked and we have to end this sync sequence, so there's nothing more to be done.
     */
    public boolean reportLuidProcessingError(String luid, SyncCategoryType categoryId, SyncAction actionType);

    /** Get the <code>ContentResolver</code> for classes that need to have it.
     */
    public ContentResolver getContentResolver();

    /** Get the <code>Context</code> that the service is running in.
     */
    public Context getContext();
    
    /**
     * Replaces the EAN, delivery id and product type of the download currently being tracked.
     */
    public void updateDownloadInfo(String eanId, long deliveryCode, int productType);
    
    /**
     * Returns the media type of the current download, or null when the download is keyed by EAN.
     */
    public String getDownloadInfoMediaType();
    
    public String getDownloadInfoAnalytics();
    
    /**
     * Returns whether downloads should be routed through the download manager.
     */
    public boolean useDownloadManager();
    
    /** Get the receiver class name. */  
    public String getRecevierClassName();
    
    /**
     * The EAN parameter is named in the plural and may hold more than one EAN; the two booleans
     * match the k_doAppUpdate and k_userInitiated constants.
     */
    public void doDownload(String eans, long deliveryId, int productType,boolean doAppUpdate, boolean userInitiated);
    
    /** Get the <code>SyncAdapter</code> for the passed category.
     */
    public SyncAdapter getSyncAdapter(SyncCategoryType categoryId);

}
