/*
 * One String field that carries the registration context as nested JSON text.
 */
package com.miterio.fidouaf.sdk.protocol.msg;

/**
 * Message for the FIDO server; context holds the RegisterContext serialised as a JSON string.
 */
public class RegisterRequestProtocolMessage {
    public String context;
}
