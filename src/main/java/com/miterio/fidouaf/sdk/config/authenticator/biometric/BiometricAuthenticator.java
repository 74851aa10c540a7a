/*
 * Holds the texts for the biometric prompt; the constructor installs a Display that already
 * carries default titles and descriptions.
 */
package com.miterio.fidouaf.sdk.config.authenticator.biometric;

public class BiometricAuthenticator {
    public Display display;

    public BiometricAuthenticator() {
        this.display = new Display();
    }

    public Display getDisplay() {
        return this.display;
    }

    public void setDisplay(Display display) {
        this.display = display;
    }
}
