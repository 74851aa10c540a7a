/*
 * Public fields naming the user and the key to deregister.
 */
package com.miterio.fidouaf.sdk.protocol.msg;

/**
 * Context of a deregistration request; keyIDs holds the user's key ID as one string.
 */
public class DeRegisterContext {
    public String username;
    public String keyIDs;
}
