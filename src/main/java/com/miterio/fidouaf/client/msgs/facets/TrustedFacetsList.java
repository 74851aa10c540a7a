/*
 * Root object of that JSON, with one entry per version.
 */
package com.miterio.fidouaf.client.msgs.facets;

import java.util.List;

/**
 * The trusted facets document fetched from the app ID URL.
 */
public class TrustedFacetsList {
    public List<TrustedFacets> trustedFacets;
}
