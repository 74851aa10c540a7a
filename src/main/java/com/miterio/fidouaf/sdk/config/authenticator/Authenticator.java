/*
 * Middle level of the configuration tree holding the biometric settings; the constructor installs
 * a default BiometricAuthenticator, so a freshly built FidoClientConfig has a full chain down to
 * the display texts.
 */
package com.miterio.fidouaf.sdk.config.authenticator;

import com.miterio.fidouaf.sdk.config.authenticator.biometric.BiometricAuthenticator;

public class Authenticator {
    public BiometricAuthenticator biometricAuthenticator;

    public Authenticator() {
        this.biometricAuthenticator = new BiometricAuthenticator();
    }

    public BiometricAuthenticator getBiometricAuthenticator() {
        return this.biometricAuthenticator;
    }

    /**
     * Replaces the whole biometric branch, including its display texts.
     */
    public void setBiometricAuthenticator(BiometricAuthenticator biometricAuthenticator) {
        this.biometricAuthenticator = biometricAuthenticator;
    }
}
