/*
 * Reports discovery through one of two methods, and both receive the same DiscoverResult type.
 */
package com.miterio.fidouaf.sdk;

/**
 * Outcome of CgFidoClient.discover.
 */
public interface DiscoverCallback {
    void onDiscoverComplete(DiscoverResult discoverResult);

    void onDiscoverFailed(DiscoverResult discoverResult);
}
