/*
 * Public-field record of an authenticator's aaid, name, description and icon, extended by
 * FullAuthenticator and RegisteredAuthenticator.
 */
package com.miterio.fidouaf.sdk;

/**
 * Basic identification of an authenticator; name is the authenticator's title.
 */
public class AvailableAuthenticator {
    public String aaid;
    public String name;
    public String description;
    public String icon;
}
