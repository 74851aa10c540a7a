/*
 * Root of the client configuration tree; constructing it builds a default Authenticator, whose
 * constructor in turn builds the biometric settings and prompt texts.
 */
package com.miterio.fidouaf.sdk.config;

import com.miterio.fidouaf.sdk.config.authenticator.Authenticator;

public class FidoClientConfig {
    public Authenticator authenticator;

    public FidoClientConfig() {
        this.authenticator = new Authenticator();
    }

    public Authenticator getAuthenticator() {
        return this.authenticator;
    }

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }
}
