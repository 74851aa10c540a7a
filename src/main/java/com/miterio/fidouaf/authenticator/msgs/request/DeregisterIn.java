/*
 * ASM deregister arguments naming one key by appID and keyID.
 */
package com.miterio.fidouaf.authenticator.msgs.request;

/**
 * Deregister input for one key; aaid stays null when every key of the app is deregistered.
 */
public class DeregisterIn {
    public String aaid;
    public String appID;
    public String keyID;

    /**
     * Null fields appear as 'null' inside the quotes.
     */
    public String toString() {
        return "DeregisterIn{" +
                "aaid='" + aaid + '\'' +
                ", appID='" + appID + '\'' +
                ", keyID='" + keyID + '\'' +
                '}';
    }
}
