/*
 * Request body that adds an app id and a user name to the inherited server URL and token.
 */
package com.miterio.cgfidosdk.msg;

public class DeRegRequestBody extends RequestBody{
    public String appId;
    public String userName;
}
