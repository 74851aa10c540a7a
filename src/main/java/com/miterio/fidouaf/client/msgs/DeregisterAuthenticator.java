/*
 * Plain pair of strings; both stay null when absent from the JSON.
 */
package com.miterio.fidouaf.client.msgs;

/**
 * One key to deregister; an empty aaid with an empty keyID means every key of the app.
 */
public class DeregisterAuthenticator {
    public String aaid;
    public String keyID;
}
