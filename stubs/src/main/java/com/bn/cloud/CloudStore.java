/*
 * Stand-in for the vendor's cloud servers, reached through the in-process request service
 * (BnCloudRequestManager): one account's view of the cloud, kept in memory and answered from there.
 * It starts empty; a try or a test gives it its catalog, its user, the user's locker, the user's friends
 * and who likes what. Services: "ProductDetails" v2, "RateBook" v1, "GetFacebookLikeCounts" v1 and
 * "FacebookLike" v1; any other request, or one about a product not in the catalog, is refused. The
 * locker is read and changed by the sync and download service (SyncDownloadService), and only while
 * someone is signed in.
 */
package com.bn.cloud;

import com.bn.gpb.community.CommunityRateReview.RateBookRequestV1;
import com.bn.gpb.community.CommunityRateReview.RateBookResponseV1;
import com.bn.gpb.community.CommunityRecommend.CommunityContactV1;
import com.bn.gpb.community.CommunityRecommend.FacebookLikeRequestV1;
import com.bn.gpb.community.CommunityRecommend.FacebookLikeResponseV1;
import com.bn.gpb.community.CommunityRecommend.GetFacebookLikeCountsRequestV1;
import com.bn.gpb.community.CommunityRecommend.GetFacebookLikeCountsResponseV1;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsRequestV2;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsResponseV2;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.gpb.sync.SyncGPB.DisplaytStatus;
import com.bn.gpb.sync.SyncGPB.LendStatus;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CloudStore {
    private static volatile CloudStore sRunning;

    private final Map<String, ProductV2> mCatalog = new HashMap<>();
    private final List<CommunityContactV1> mFriends = new ArrayList<>();
    /** The account ids that like each EAN. */
    private final Map<String, Set<Long>> mLikes = new HashMap<>();
    private final Map<String, Integer> mRatings = new HashMap<>();
    /** The user's locker by EAN, in the order the items came in. */
    private final Map<String, LockerItem> mLocker = new LinkedHashMap<>();
    /** The signed-in account; 0 while nobody is. */
    private long mUser;

    /** Starts the cloud service with an empty store, replacing any store running before. */
    public static CloudStore start() {
        return sRunning = new CloudStore();
    }

    /** The running store, or null when the service isn't running. */
    public static CloudStore running() {
        return sRunning;
    }

    public synchronized void putProduct(ProductV2 product) {
        mCatalog.put(product.getEan(), product);
    }

    public synchronized void setUser(long accountId) {
        mUser = accountId;
    }

    public synchronized void addFriend(CommunityContactV1 friend) {
        mFriends.add(friend);
    }

    /** Any account's like; the user's own likes also come through "FacebookLike". */
    public synchronized void like(long accountId, String ean) {
        likers(ean).add(accountId);
    }

    /** The stars the user gave the EAN, or null. */
    public synchronized Integer rating(String ean) {
        return mRatings.get(ean);
    }

    /** An item the user owns; its details are the catalog's product of the same EAN. */
    public static final class LockerItem {
        public final String ean;
        public final int productType;
        public final DisplaytStatus status;
        /** An app's package and version code; null and 0 for other products. */
        public final String packageName;
        public final int versionCode;
        /** Where the product's file is fetched from (a file: or http: URL on this machine). */
        public final String downloadUrl;
        /** Its lending state; null when the locker holds none. */
        public final LendStatus lendStatus;
        /** A sample's full product EAN; null for other products. */
        public final String fullProductEan;

        public LockerItem(String ean, int productType, DisplaytStatus status, String packageName, int versionCode,
                String downloadUrl) {
            this(ean, productType, status, packageName, versionCode, downloadUrl, null, null);
        }

        public LockerItem(String ean, int productType, DisplaytStatus status, String packageName, int versionCode,
                String downloadUrl, LendStatus lendStatus, String fullProductEan) {
            this.ean = ean;
            this.productType = productType;
            this.status = status;
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.downloadUrl = downloadUrl;
            this.lendStatus = lendStatus;
            this.fullProductEan = fullProductEan;
        }
    }

    public synchronized void putLockerItem(LockerItem item) {
        mLocker.put(item.ean, item);
    }

    /** The user's locker, or null when nobody is signed in. */
    public synchronized List<LockerItem> locker() {
        return mUser == 0 ? null : new ArrayList<>(mLocker.values());
    }

    /** The item of the user's locker, or null when it isn't there or nobody is signed in. */
    public synchronized LockerItem lockerItem(String ean) {
        return mUser == 0 ? null : mLocker.get(ean);
    }

    /** Archives or activates a locker item; false when it isn't there or nobody is signed in. */
    public synchronized boolean setLockerStatus(String ean, DisplaytStatus status) {
        LockerItem item = lockerItem(ean);
        if (item == null) {
            return false;
        }
        mLocker.put(ean, new LockerItem(ean, item.productType, status, item.packageName, item.versionCode,
                item.downloadUrl, item.lendStatus, item.fullProductEan));
        return true;
    }

    /** Takes an item out of the user's locker; false when it isn't there or nobody is signed in. */
    public synchronized boolean removeLockerItem(String ean) {
        return mUser != 0 && mLocker.remove(ean) != null;
    }

    /** The catalog's product, or null. */
    public synchronized ProductV2 product(String ean) {
        return mCatalog.get(ean);
    }

    /** The answer's encoded message, or null when the cloud refuses the request. */
    synchronized byte[] answer(String service, String version, byte[] payload) {
        try {
            switch (service + " v" + version) {
            case "ProductDetails v2": {
                ProductV2 product = mCatalog.get(ProductDetailsRequestV2.parseFrom(payload).getEan());
                return product == null ? null
                        : ProductDetailsResponseV2.newBuilder().setProduct(product).build().toByteArray();
            }
            case "RateBook v1": {
                RateBookRequestV1 request = RateBookRequestV1.parseFrom(payload);
                if (mUser == 0 || !mCatalog.containsKey(request.getEan()) || !request.hasRating()) {
                    return null;
                }
                mRatings.put(request.getEan(), request.getRating().getNumber());
                return RateBookResponseV1.getDefaultInstance().toByteArray();
            }
            case "GetFacebookLikeCounts v1": {
                String ean = GetFacebookLikeCountsRequestV1.parseFrom(payload).getEan();
                if (!mCatalog.containsKey(ean)) {
                    return null;
                }
                Set<Long> likers = likers(ean);
                GetFacebookLikeCountsResponseV1.Builder counts = GetFacebookLikeCountsResponseV1.newBuilder()
                        .setLikedByUser(likers.contains(mUser))
                        .setPublicCount(likers.size());
                for (CommunityContactV1 friend : mFriends) {
                    if (likers.contains(friend.getAccountId())) {
                        counts.addFriends(friend);
                    }
                }
                return counts.build().toByteArray();
            }
            case "FacebookLike v1": {
                FacebookLikeRequestV1 request = FacebookLikeRequestV1.parseFrom(payload);
                if (mUser == 0 || !mCatalog.containsKey(request.getEan())) {
                    return null;
                }
                if (request.getUnlike()) {
                    likers(request.getEan()).remove(mUser);
                } else {
                    likers(request.getEan()).add(mUser);
                }
                return FacebookLikeResponseV1.getDefaultInstance().toByteArray();
            }
            default:
                return null;
            }
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }

    private Set<Long> likers(String ean) {
        return mLikes.computeIfAbsent(ean, e -> new HashSet<>());
    }
}
