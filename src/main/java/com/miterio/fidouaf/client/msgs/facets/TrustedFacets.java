/*
 * Plain holder parsed from JSON; ids lists facet ID strings for the given version.
 */
package com.miterio.fidouaf.client.msgs.facets;

import com.miterio.fidouaf.general.msgs.Version;

import java.util.List;

/**
 * The facet IDs trusted for one UAF version.
 */
public class TrustedFacets {
    public Version version;
    public List<String> ids;
}
