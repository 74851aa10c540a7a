/*
 * Filled by RegisterAsmBuilder with scheme UAFV1TLV, then serialised as one assertion.
 */
package com.miterio.fidouaf.authenticator.msgs.response;

/**
 * Register output: the base64url assertion and its scheme.
 */
public class RegisterOut {
    public String assertion;
    public String assertionScheme;
}
