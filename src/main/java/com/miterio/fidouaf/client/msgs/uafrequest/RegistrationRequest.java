/*
 * Registration request read from a server's UAF protocol message: the inherited header plus
 * challenge, username and policy, all four printed by toString.
 */
package com.miterio.fidouaf.client.msgs.uafrequest;

import com.miterio.fidouaf.client.msgs.Policy;

public class RegistrationRequest extends BaseUafRequest {
    public String challenge;
    public String username;
    public Policy policy;

    @Override
    public String toString() {
        return "RegistrationRequest{" +
                "challenge='" + challenge + '\'' +
                ", username='" + username + '\'' +
                ", policy=" + policy +
                ", header=" + header +
                '}';
    }
}
