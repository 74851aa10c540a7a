/*
 * Gson fills it from the first element of uafProtocolMessage, the same element FidoClientActivity
 * also reads as a RegistrationRequest.
 */
package com.miterio.fidouaf.client.msgs.uafrequest;

import com.miterio.fidouaf.authenticator.msgs.Transaction;
import com.miterio.fidouaf.client.msgs.Policy;

import java.util.List;

/**
 * Authentication request read from the server's uafProtocolMessage array. transaction is null for
 * a plain authentication.
 */
public class AuthenticationRequest extends BaseUafRequest {
    public String challenge;
    /**
     * Checked by the handler's checkTransactions in FidoClientActivity before authentication
     * begins.
     */
    public List<Transaction> transaction;
    public Policy policy;

    @Override
    public String toString() {
        return "AuthenticationRequest{" +
                "challenge='" + challenge + '\'' +
                ", transaction=" + transaction +
                ", policy=" + policy +
                ", header=" + header +
                '}';
    }
}
