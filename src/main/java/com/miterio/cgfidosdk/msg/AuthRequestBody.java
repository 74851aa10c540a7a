/*
 * Request body that adds a user name to the inherited server URL and token.
 */
package com.miterio.cgfidosdk.msg;

public class AuthRequestBody extends RequestBody {
    public String userName;
}
