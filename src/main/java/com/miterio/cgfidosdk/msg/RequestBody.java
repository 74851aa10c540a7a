/*
 * Base request fields, a server URL and a token, which AuthRequestBody and DeRegRequestBody
 * inherit.
 */
package com.miterio.cgfidosdk.msg;

public class RequestBody {
    public String serverUrl;
    public String token;
}
