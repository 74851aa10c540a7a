/*
 * Same two fields as RegisterOut, serialised as one element of assertions.
 */
package com.miterio.fidouaf.authenticator.msgs.response;

/**
 * Authenticate output: the base64url assertion and its scheme.
 */
public class AuthenticateOut {
    public String assertion;
    public String assertionScheme;
}
