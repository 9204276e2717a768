/*
 * Stand-in for the cloud call client library (com.lorvoro.cloudcall.social.FacebookLikeExecutor): the
 * user likes a product, or takes the like back, through the cloud's "FacebookLike" v1.
 */
package com.lorvoro.cloudcall.social;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.community.CommunityRecommend;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class FacebookLikeExecutor extends CloudRequestExecutor<CommunityRecommend.FacebookLikeResponseV1> {
    private final String mEan;
    private final boolean mUnlike;

    public FacebookLikeExecutor(IBnCloudRequestHandler cloudRequestHandler, String ean, boolean unlike) {
        super(cloudRequestHandler);
        mEan = ean;
        mUnlike = unlike;
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "FacebookLike", "1",
                CommunityRecommend.FacebookLikeRequestV1.newBuilder().setEan(mEan).setUnlike(mUnlike).build().toByteArray(),
                60L, BnCloudRequest.Priority.HIGH);
    }

    @Override
    protected CommunityRecommend.FacebookLikeResponseV1 binder_parseResponse(byte[] response)
            throws InvalidProtocolBufferException {
        return CommunityRecommend.FacebookLikeResponseV1.parseFrom(response);
    }
}
