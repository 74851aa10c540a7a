/*
 * One String field that carries the authentication context, so the server receives it as nested
 * JSON text.
 */
package com.miterio.fidouaf.sdk.protocol.msg;

/**
 * Message for the FIDO server; context holds the AuthenticateContext serialised as a JSON string.
 */
public class AuthenticateRequestProtocolMessage {
    public String context;
}
