/*
 * Plain pair; contentType describes the format of the encoded content.
 */
package com.miterio.fidouaf.authenticator.msgs;

/**
 * One transaction to confirm; content is base64url encoded.
 */
public class Transaction {
    public String contentType;
    public String content;
}
