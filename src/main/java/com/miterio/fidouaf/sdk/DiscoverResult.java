/*
 * Public fields for discovery: the authenticator list, plus an error code, a UAF type and a
 * component name reported alongside it.
 */
package com.miterio.fidouaf.sdk;

import java.util.List;

/**
 * Result passed to discover callbacks; discoveryData lists the allowed authenticators and is null
 * on failure.
 */
public class DiscoverResult {
    public List<AvailableAuthenticator> discoveryData;
    public int errorCode;
    public String uafType;
    public String componentName;
}
