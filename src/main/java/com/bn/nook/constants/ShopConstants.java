/*
 * Holds fixed display names for two shop lists and integer ids for curated lists. The class cannot
 * be instantiated, so callers share these values as static constants.
 */
package com.bn.nook.constants;

public final class ShopConstants {
    
    public static final String MY_SHOP_HISTORY_LIST_NAME = "Recently Viewed";
    public static final String MY_WISH_LIST_NAME = "My Wishlist";
    
    /**
     * Curated list ids are plain int literals and nothing here checks them.
     */
    public static final int BN_TOP_100_CURATED_LIST_ID = 32095;
    public static final int NEW_RELEASES_CURATED_LIST_ID = 32097;
    public static final int NYTIMES_BESTSELLERS_CURATED_LIST_ID = 32045;
    public static final int RECOMMENDED_CURATED_LIST_ID = 32098;
    public static final int STEALS_N_DEALS_CURATED_LIST_ID = 30357;
    public static final int TOP_LEND_ME_CURATED_LIST_ID = 33031;
    public static final int READ_IN_STORE_CURATED_LIST_ID = 33764;
    public static final int MORE_IN_STORE_CURATED_LIST_ID = 32244;
    
    private ShopConstants() {
        // hide the constructor
    }
}
