/*
 * Plain holder for four prompt texts: a title and a description for registration and another pair
 * for authentication. The constructor seeds them with English defaults, and each can then be read
 * or replaced on its own.
 */
package com.miterio.fidouaf.sdk.config.authenticator.biometric;

public class Display {
    public String authenticateDescription;
    public String authenticateTitle;
    public String registerDescription;
    public String registerTitle;

    /**
     * Defaults stay until a setter overrides them, and each setter touches only its own field, so
     * changing the registration title keeps the default registration description.
     */
    public Display() {
        this.registerTitle = "Register";
        this.registerDescription = "Touch finger to register";
        this.authenticateTitle = "Authenticate";
        this.authenticateDescription = "Touch finger to authenticate";
    }

    public String getAuthenticateDescription() {
        return this.authenticateDescription;
    }

    public String getAuthenticateTitle() {
        return this.authenticateTitle;
    }

    public String getRegisterDescription() {
        return this.registerDescription;
    }

    public String getRegisterTitle() {
        return this.registerTitle;
    }

    /**
     * Stores the value as given; nothing here rejects null or empty text.
     */
    public void setAuthenticateDescription(String authenticateDescription) {
        this.authenticateDescription = authenticateDescription;
    }

    public void setAuthenticateTitle(String authenticateTitle) {
        this.authenticateTitle = authenticateTitle;
    }

    public void setRegisterDescription(String registerDescription) {
        this.registerDescription = registerDescription;
    }

    public void setRegisterTitle(String registerTitle) {
        this.registerTitle = registerTitle;
    }
}
