/*
 * Adds two java.util.Date timestamps to the identification fields inherited from
 * AvailableAuthenticator; both stay null until they are set.
 */
package com.miterio.fidouaf.sdk;

import java.util.Date;

/**
 * An authenticator holding a registration, with that registration's timestamps.
 */
public class RegisteredAuthenticator extends AvailableAuthenticator {
    public Date registeredTime;
    public Date lastUsed;
}
