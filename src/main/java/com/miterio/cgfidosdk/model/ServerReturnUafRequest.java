/*
 * Plain holder; uafRequest must be parsed again as JSON before its requests can be read.
 */
package com.miterio.cgfidosdk.model;

/**
 * The FIDO server's reply inside uafMessage; statusCode 1200 means success, and uafRequest is the
 * JSON array of UAF requests as a string.
 */
public class ServerReturnUafRequest {
    public int statusCode;
    public String uafRequest;
}
