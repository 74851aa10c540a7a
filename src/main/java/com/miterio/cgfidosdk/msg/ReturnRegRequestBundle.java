/*
 * Returned request bundle that adds a user name to the inherited app id and UAF message.
 */
package com.miterio.cgfidosdk.msg;

public class ReturnRegRequestBundle extends ReturnRequestBundle{
    public String userName;
}
