/*
 * Stand-in for the cloud call client library (com.lorvoro.cloudcall.social.GetFacebookLikeCountsExecutor):
 * asks the cloud's "GetFacebookLikeCounts" v1 who likes a product.
 */
package com.lorvoro.cloudcall.social;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.community.CommunityRecommend;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class GetFacebookLikeCountsExecutor
        extends CloudRequestExecutor<CommunityRecommend.GetFacebookLikeCountsResponseV1> {
    private final String mEan;

    public GetFacebookLikeCountsExecutor(IBnCloudRequestHandler cloudRequestHandler, String ean) {
        super(cloudRequestHandler);
        mEan = ean;
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetFacebookLikeCounts", "1",
                CommunityRecommend.GetFacebookLikeCountsRequestV1.newBuilder().setEan(mEan).build().toByteArray(),
                60L, BnCloudRequest.Priority.HIGH);
    }

    @Override
    protected CommunityRecommend.GetFacebookLikeCountsResponseV1 binder_parseResponse(byte[] response)
            throws InvalidProtocolBufferException {
        return CommunityRecommend.GetFacebookLikeCountsResponseV1.parseFrom(response);
    }
}
