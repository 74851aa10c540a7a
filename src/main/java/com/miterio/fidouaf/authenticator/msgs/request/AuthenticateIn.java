/*
 * ASM authenticate arguments: keyIDs lists candidate keys and finalChallenge is the string the
 * authenticator hashes.
 */
package com.miterio.fidouaf.authenticator.msgs.request;

import com.miterio.fidouaf.authenticator.msgs.Transaction;

import java.util.List;

/**
 * Authenticate input; transaction may be null when there is nothing to confirm.
 */
public class AuthenticateIn {
    public String appID;
    public List<String> keyIDs;
    public String finalChallenge;
    public List<Transaction> transaction;

    /**
     * Prints the final challenge and every key ID, so any log of this string records them.
     */
    public String toString() {
        return "AuthenticateIn{" +
                "appID='" + appID + '\'' +
                ", keyIDs=" + keyIDs +
                ", finalChallenge='" + finalChallenge + '\'' +
                ", transaction=" + transaction +
                '}';
    }
}
