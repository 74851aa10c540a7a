/*
 * FidoClientActivity also base64url encodes this same object as fcParams in its response.
 */
package com.miterio.fidouaf.client.msgs;

/**
 * Serialised to JSON and base64url encoded to form the final challenge sent to the ASM.
 */
public class FinalChallengeParams {
    public String appID;
    public String challenge;
    public String facetID;
    public ChannelBinding channelBinding;
}
