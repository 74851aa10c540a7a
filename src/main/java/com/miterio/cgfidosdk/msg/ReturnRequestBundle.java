/*
 * Base bundle that pairs an app id with a UAF message string; the registration, deregistration and
 * transaction bundles extend it.
 */
package com.miterio.cgfidosdk.msg;

public class ReturnRequestBundle {
    public String appId;
    public String uafMessage;
}
