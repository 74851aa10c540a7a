/*
 * Adds one registration flag to the aaid, name, description and icon inherited from
 * AvailableAuthenticator.
 */
package com.miterio.fidouaf.sdk;

/**
 * An authenticator with whether the user is registered on it; isRegistered starts false.
 */
public class FullAuthenticator extends AvailableAuthenticator {
    public boolean isRegistered;
}
