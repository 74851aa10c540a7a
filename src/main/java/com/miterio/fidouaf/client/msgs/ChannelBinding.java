/*
 * Field names match the JSON keys, so cid_pubkey keeps its underscore when serialised.
 */
package com.miterio.fidouaf.client.msgs;

/**
 * TLS channel binding data; a field left null is omitted from the final challenge JSON.
 */
public class ChannelBinding {
    public String serverEndPoint;
    public String tlsServerCertificate;
    public String tlsUnique;
    public String cid_pubkey;
}
