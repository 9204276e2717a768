package com.bn.nook.cloud.iface;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bn.gpb.sync.SyncGPB.SyncAction;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncError;
import com.bn.gpb.sync.SyncGPB.SyncItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Base class for <code>SyncAdapter</code> classes.
 * 
 * 
 */

public abstract class SyncAdapter
{
    /** Simple name of this class.
     */
    private static final String TAG = SyncAdapter.class.getSimpleName();

    /** Initial size of the various lists of <code>SyncItem</code>s.
     */
    private static final int INITIAL_SIZE = 5;
    
    /** Tracks the category id for this instance.
     */
    private SyncCategoryType m_category;

    /** <code>SyncItem</code>s that have been added by the server.
     */
    private ArrayList<SyncItem> m_added = null;

    /** <code>SyncItem</code>s that have been updated by the server.
     */
    private ArrayList<SyncItem> m_updated = null;

    /** <code>SyncItem</code>s that have been deleted by the server.
     */
    private ArrayList<SyncItem> m_deleted = null;

    /** <code>SyncItem</code>s that are in a conflict state.
     */
    private ArrayList<SyncItem> m_conflict = null;

    /** Successful add operations to be ACK'd to the server.
     */
    private ArrayList<String> m_acksSuccess = null;

    /** Successful delete operations to be ACK'd to the server.
     */
    private ArrayList<String> m_acksDelete = null;

    /** <code>SyncItem</code>s in a conflict state to be ACK'd to the server.
     */
    private ArrayList<String> m_acksConflict = null;

    /** Reference to the hosting <code>SyncManagerIface</code>.
     */
    private SyncManagerIface m_manager = null;

    /** Convenience define for add operations.
     */
    protected static final boolean k_addingItem = true;

    /** <code>SyncAdapter</code> constructor.
     */
    public SyncAdapter(SyncCategoryType categoryId, SyncManagerIface manager)
    {
        // The manager is kept as given; getContentResolver, getContext and the other accessors all
        // dereference it.
        m_category = categoryId;
        m_manager = manager;
    }

    /** Get this instance's category id.
     */
    public final SyncCategoryType getCategory()
    {
        return m_category;
    }
    
    /** Get the hosting <code>SyncManagerIface</code>.
     */
    public final SyncManagerIface getSyncManager()
    {
        return m_manager;
    }

    /** Get the <code>ContentResolver</code>.
     */
    public final ContentResolver getContentResolver()
    {
        return m_manager.getContentResolver();
    }

    /** Get the cloud service interface..
     */
    public final CloudServiceHandler getCloudServiceHandler()
    {
        return m_manager.getCloudServiceHandler();
    }

    /** Get the <code>Context</code>.
     */
    public final Context getContext()
    {
        return m_manager.getContext();
    }

    /** Receive an incoming <code>SyncItem</code> representing an added object.
     */
    public final void receiveIncomingAdd(SyncItem item)
    {
        // Lists are created on first use, so a category with no items keeps null and every reader
        // below checks for null before size.
        if(m_added == null)
        {
            m_added = new ArrayList<SyncItem>(INITIAL_SIZE);
        }
        m_added.add(item);        
    }

    /** Receive an incoming <code>SyncItem</code> representing an updated object.
     */
    public final void receiveIncomingUpdate(SyncItem item)
    {
        if(m_updated == null)
        {
            m_updated = new ArrayList<SyncItem>(INITIAL_SIZE);
        }
        m_updated.add(item);        
    }

    /** Receive an incoming <code>SyncItem</code> representing an deleted object.
     */
    public final void receiveIncomingDelete(SyncItem item)
    {
        if(m_deleted == null)
        {
            m_deleted = new ArrayList<SyncItem>(INITIAL_SIZE);
        }
        m_deleted.add(item);
    }

    /** Receive an incoming <code>SyncItem</code> representing an object that is in a conflict state.
     */
    public final void receiveIncomingConflict(SyncItem item)
    {
        if(m_conflict == null)
        {
            m_conflict = new ArrayList<SyncItem>(INITIAL_SIZE);
        }
        m_conflict.add(item);
    }

    /** Receive an success ACK.
     */
    public final void receiveSuccessAck(String luid)
    {
        if(m_acksSuccess == null)
        {
            m_acksSuccess = new ArrayList<String>(INITIAL_SIZE);
        }
        m_acksSuccess.add(luid);
    }

    /** Receive a conflict ACK.
     */
    public final void receiveConflictAck(String luid)
    {
        if(m_acksConflict == null)
        {
            m_acksConflict = new ArrayList<String>(INITIAL_SIZE);
        }
        m_acksConflict.add(luid);
    }

    /** Receive a delete ACK.
     */
    public final void receiveDeleteAck(String luid)
    {
        if(m_acksDelete == null)
        {
            m_acksDelete = new ArrayList<String>(INITIAL_SIZE);
        }
        m_acksDelete.add(luid);
    }
    
    /** Receive an error ACK.
     */
    public boolean receieveErrorAck(String luid, SyncError error){
    	// By default every error ACK returns false; subclasses override this to handle it.
    	return false;
    }
    
    /** Called by the <code>SyncManagerIface</code> when processing is complete
     * for the current round of outgoing <code>SyncItem</code>s.
     */
    public final void completeSyncProcessing()
    {
        // Clearing the lists drops this round's items, so items received after processIncoming but
        // before this call are lost.
        m_added = null;
        m_updated = null;
        m_deleted = null;
        m_conflict = null;
    }

    /** Called by the <code>SyncManagerIface</code> when ACK processing is completed
     * for the current round of outgoing <code>SyncItem</code>s.
     */
    public final void completeAckProcessing()
    {
        // This clears only the ACK lists; incoming items are cleared separately by
        // completeSyncProcessing.
        m_acksSuccess = null;
        m_acksDelete = null;
        m_acksConflict = null;
    }

    /** Return <code>true</code> if there are any incoming sync items.
     */
    public boolean receivedIncomingItems()
    {
        return (((m_deleted != null) && (m_deleted.size() > 0)) ||
        ((m_added != null) && (m_added.size() > 0)) ||
        ((m_updated != null) && (m_updated.size() > 0)) ||
        ((m_conflict != null) && (m_conflict.size() > 0)));
    }
    
    
    /** Performs incoming adds, updates, deletes, and conflicts processing.
     */
    public final boolean processIncoming(boolean transactionRequired)
    {
        boolean success = true;
        if((m_deleted != null) && (m_deleted.size() > 0))
        {
            // The boolean operator && short-circuits, so each process call is placed first: later
            // stages still run after an earlier failure, and any one failure makes the result
            // false. Deletes run before adds, then updates, then conflicts.
            success = (processIncomingDeletes(m_deleted, transactionRequired) && success) ? true : false;
        }

        if((m_added != null) && (m_added.size() > 0))
        {
            success = (processIncomingAdds(m_added, transactionRequired) && success) ? true : false;
        }

        if((m_updated != null) && (m_updated.size() > 0))
        {
            success = (processIncomingUpdates(m_updated, transactionRequired) && success) ? true : false;
        }

        if((m_conflict != null) && (m_conflict.size() > 0))
        {
            success = (processIncomingConflicts(m_conflict, transactionRequired) && success) ? true : false;
        }
        
        return success;
    }

    
    /** Performs ack processing.
     */
    public final void processAcks()
    {
        // The three ACK lists are handled in this fixed order; processErrorAcks runs every time,
        // even when there are no other ACKs.
        if((m_acksSuccess != null) && (m_acksSuccess.size() > 0))
        {
            processSuccessAcks(m_acksSuccess);
        }

        if((m_acksDelete != null) && (m_acksDelete.size() > 0))
        {
            processDeleteAcks(m_acksDelete);
        }

        if((m_acksConflict != null) && (m_acksConflict.size() > 0))
        {
            processConflictAcks(m_acksConflict);
        }
        
        processErrorAcks(); 
    }
    
    /** Default no-op implementation for error ACK processing.
     */
    public void processErrorAcks(){}

    /** Gather the outgoing adds from persistent storage and convert them to <code>SyncItem.Builder</code>s.
     */
    public abstract List<SyncItem.Builder> gatherOutgoingAdds();

    /** Gather the outgoing deletes from persistent storage and convert them to <code>SyncItem.Builder</code>s.
     */
    public abstract List<SyncItem.Builder> gatherOutgoingDeletes();

    /** Gather the outgoing updates from persistent storage and convert them to <code>SyncItem.Builder</code>s.
     */
    public abstract List<SyncItem.Builder> gatherOutgoingUpdates();

    /** Process the incoming <code>SyncItem</code>s representing added objects.
     */
    protected abstract boolean processIncomingAdds(List<SyncItem> incomingAdds, boolean transactionRequired);

    /** Process the incoming <code>SyncItem</code>s representing updated objects.
     */
    protected abstract boolean processIncomingUpdates(List<SyncItem> incomingUpdates, boolean transactionRequired);

    /** Process the incoming <code>SyncItem</code>s representing deleted objects.
     */
    protected abstract boolean processIncomingDeletes(List<SyncItem> incomingDeletes, boolean transactionRequired);

    /** Process the incoming <code>SyncItem</code>s representing objects that are in a conflict state.
     */
    protected abstract boolean processIncomingConflicts(List<SyncItem> incomingConflicts, boolean transactionRequired);

    /** Process a list of the luids for objects whose add operations were successfully processed by the server.
     */
    protected abstract void processSuccessAcks(List<String> successAcks);

    /** Process a list of the luids for objects whose delete operations were successfully processed by the server.
     */
    protected abstract void processDeleteAcks(List<String> deleteAcks);

    /** Process a list of the luids for <code>SyncItem</code>s whose get ACKs indicating a conflict.
     */
    protected abstract void processConflictAcks(List<String> conflictAcks);

    /** Remove all local data handled by this adapter.
     */
    public abstract void removeAllLocalData();

    /**
     * Called if there are any updates to the software version
     * 
     * @param newVersion new version number being installed
     * @param oldVersion last install version, pre-upgrade
     */
    public void onSoftwareUpdate(int newVersion, int oldVersion){return;}

    /**
     * doDBMaintenance -- method to allow each agent to do DB-specific
     * maintenance
     */
    public void doDBMaintenance() {return;}
    
    /** Brief method to be overrided only if rcursive content values are needed to be removed.
     * 
     */
    protected Uri getContentUriForFindingDuplicateRows(){
    	// A null Uri here makes removeDuplicateRows find nothing; subclasses that call it must
    	// override all three hooks.
    	return null;
    }
    
    /** Brief method to be overrided only if rcursive content values are needed to be removed.
     * 
     */
    protected String getColumnForFindingDuplicateRows(){
    	return null;
    }

    /**
     * Method to be overrided only if rcursive content values are needed to be removed.
     * 
     */
    protected String getColumnForIdentifyingRows(){
    	return null;
    }

    /** Utility method to strip out
     * duplicate rows. Although an individual agent should strive not to insert duplicate
     * rows, this will clean any resulting mess up. This code assumes the adapter
     * overrides getContentUriForFindingDuplicateRows(), getColumnForFindingDuplicateRows()
     * and getColumnForIdentifyingRows(). Rows with the same value are duplicates wherever
     * they stand in the query's order.
     * 
     * @return rows deleted
     */
    protected int removeDuplicateRows(){
    	int deleted = 0;
    	Uri uri = getContentUriForFindingDuplicateRows();
    	String dupeCheckColumn = getColumnForFindingDuplicateRows();
    	String idColumn = getColumnForIdentifyingRows();
    	ContentResolver cr = getContentResolver();
    	if(cr == null){
    		Log.e(TAG, "removeDupeRows:  CR is null - ABORTING !!!!!!!!!!!!!!!");
    		return deleted;
    	}
		String sel = "";
		Cursor deletionCur = null;
		try{
			// The query uses the overridden Uri; with the default null Uri the call is expected to
			// throw, and the catch block then logs the failure and returns 0.
			deletionCur = cr.query(uri, null,null,null, null);
			if(deletionCur != null){
				int cnt = deletionCur.getCount();
				if(deletionCur.moveToFirst()){
					if (cnt > 0){
						int idIndex = deletionCur.getColumnIndex(idColumn);
						int selColumn = deletionCur.getColumnIndex(dupeCheckColumn);
						String selSt = "";
						Set<String> seenSelSts = new HashSet<String>();
						boolean firstRow = true;
						sel = idColumn + "=?";
						// Each row is compared with all the values read before it, so the query's
						// order, which it leaves to the provider, does not matter.
						do{
							selSt = deletionCur.getString(selColumn);
							int idVal = deletionCur.getInt(idIndex);
							// The first row of each value is kept and every later one is deleted by
							// id, also when the value is empty or null.
							if(!firstRow && seenSelSts.contains(selSt)){
								deleted += cr.delete(uri, sel, new String[] {String.valueOf(idVal)});
							}else{
								firstRow = false;
								seenSelSts.add(selSt);
							}
						}while(deletionCur.moveToNext());
					}
				}
			}
		}catch(Throwable t){
			Log.e(TAG, "removeDupeRows: query failed", t);
		}finally{
			if(deletionCur != null){
				deletionCur.close();
			}
		}

    	return deleted;
    }	
	
    /** Report to the <code>SyncManagerIface</code> that there was a problem encountered while processing the specified LUID
     */
	protected void reportLuidProcessingError(String luid, SyncAction action)
	{
		// The manager's boolean result is dropped here, so the caller cannot tell whether this
		// luid was already tracked.
		m_manager.reportLuidProcessingError(luid, m_category, action);
	}
}
