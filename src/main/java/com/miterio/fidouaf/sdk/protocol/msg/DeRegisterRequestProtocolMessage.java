/*
 * One String field that carries the deregistration context as nested JSON text.
 */
package com.miterio.fidouaf.sdk.protocol.msg;

/**
 * Message for the FIDO server; context holds the DeRegisterContext serialised as a JSON string.
 */
public class DeRegisterRequestProtocolMessage {
    public String context;
}
