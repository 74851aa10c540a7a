/*
 * Stored record of one registered key: key id, counter, user name, app id, registration time and
 * time of last use.
 */
package com.miterio.fidouaf.authenticator;

import java.util.Date;

public class AuthenticatorStoreData {
    public String keyId;
    public int counter;
    public String userName;
    public String appId;
    public Date registeredTime;
    public Date lastUsed;
}
