/*
 * Carries the authenticators to deregister next to the header inherited from BaseUafRequest;
 * toString renders both and shows "null" for either field left unset.
 */
package com.miterio.fidouaf.client.msgs.uafrequest;

import com.miterio.fidouaf.client.msgs.DeregisterAuthenticator;

import java.util.List;

/**
 * Deregistration request read from the server's uafProtocolMessage array.
 */
public class DeregistrationRequest extends BaseUafRequest {
    public List<DeregisterAuthenticator> authenticators;

    @Override
    public String toString() {
        return "DeregistrationRequest{" +
                "authenticators=" + authenticators +
                ", header=" + header +
                '}';
    }
}
