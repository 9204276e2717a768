package com.bn.nook.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by key, so that a row's values can be listed in a stable order.
 */
public class MapEntryComparator implements Comparator<Map.Entry<String, Object>> {

    @Override
    public int compare(Map.Entry<String, Object> lhs, Map.Entry<String, Object> rhs) {
        // A null key throws NullPointerException; keys compare case-sensitively, char by char.
        return lhs.getKey().compareTo(rhs.getKey());
    }
}
