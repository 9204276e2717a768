package com.bn.nook.model;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * CursorWrapper that keeps the projection it was queried with and caches column name lookups.
 */
public class SmartCursor extends CursorWrapper {

	private String[] mProjection;
	/**
	 * column names to index map.
	 */
	private Map<String, Integer> mColumnNameMap;

	/**
     * Wraps the given cursor and keeps the projection it was queried with.
     * @param cursor The underlying cursor to wrap.
     * @param projection The projection of the underlying cursor; must not be null.
     */
	public SmartCursor(Cursor cursor, String[] projection) {
		super(cursor);
		if (projection == null) {
			throw new IllegalArgumentException("Projection cannot be null");
		}
		
		this.mProjection = projection;
		this.mColumnNameMap = null;
	}
	
	public String[] getProjection() {
		return mProjection;
	}
	
	/**
     * Builds the column name to column index mapping on the first call and
     * answers this and all later lookups from that cached map.
     *  
     *  @see android.database.CursorWrapper#getColumnIndex(java.lang.String)
	 */
	@Override
	public int getColumnIndex(final String columnName) {
		
		// The map is built on the first lookup, from the cursor's actual column names rather than
		// mProjection. With duplicate names, the later index wins.
		if (mColumnNameMap == null) {
			// initial call compute the cache for the column mapping
			final String[] columnNames = getColumnNames();
			final int columnCount = columnNames.length;
			final Map<String, Integer> map = new HashMap<String, Integer>(columnCount, 1.0f);
			for (int idx = 0; idx < columnCount; idx++) {
				map.put(columnNames[idx], Integer.valueOf(idx));
			}
			mColumnNameMap = map;
		} 
		
		final Integer integer = mColumnNameMap.get(columnName);
		if (integer != null) {
			return integer.intValue();
		} else {
			// Matches the Cursor contract of returning -1 for a column that is absent.
			return -1;
		}
		
	}

}
