/*
 * Stand-in for the device framework's sync bookkeeping columns (android.provider.SyncColumns), which
 * every synced table carries beside its own (the com.bn.nook.db contracts' Columns implement it).
 * com.bn.provider.utils.SyncedDatabaseUtils keeps them.
 */
package android.provider;

public interface SyncColumns {
    /** INTEGER: what waits to go out to the cloud for the row (none, an add, an update, a delete). */
    String SYNC_STATE = "sync_state";
    /** TEXT: the id the cloud knows the row by; the acks and the duplicate rows query go by it. */
    String LUID = "luid";
}
