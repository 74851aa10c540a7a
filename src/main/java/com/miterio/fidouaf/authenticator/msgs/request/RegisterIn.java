/*
 * Registration input made of an app id, a user name, a final challenge and an attestation type;
 * toString quotes the three string fields.
 */
package com.miterio.fidouaf.authenticator.msgs.request;

public class RegisterIn {
    public String appID;
    public String username;
    public String finalChallenge;
    /**
     * This is a boxed Short, so it stays null unless it is set.
     */
    public Short attestationType;

    public String toString() {
        return "RegisterIn{" +
                "appID='" + appID + '\'' +
                ", username='" + username + '\'' +
                ", finalChallenge='" + finalChallenge + '\'' +
                ", attestationType=" + attestationType +
                '}';
    }
}
