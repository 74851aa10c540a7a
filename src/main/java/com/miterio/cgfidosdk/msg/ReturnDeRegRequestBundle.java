/*
 * Returned request bundle that adds the DeregisterAuthenticator entries to the inherited app id
 * and UAF message.
 */
package com.miterio.cgfidosdk.msg;

import com.miterio.fidouaf.client.msgs.DeregisterAuthenticator;

import java.util.List;

public class ReturnDeRegRequestBundle extends ReturnRequestBundle{
    public List<DeregisterAuthenticator> deregisterAuthenticators;
}
