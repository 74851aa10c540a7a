/*
 * Public fields naming the user to authenticate and an optional transaction text.
 */
package com.miterio.fidouaf.sdk.protocol.msg;

/**
 * Context of an authentication request; transaction stays null for a plain login.
 */
public class AuthenticateContext {
    public String username;
    public String transaction;
}
