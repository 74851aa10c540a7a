/*
 * Receives the outcome of a server call as a success response, an error response or another
 * failure message.
 */
package com.miterio.cgfidosdk.net;

public interface ServerManagerCallBack {
    void responseSuccess(String response);
    void responseError(String error);
    void otherFailure(String msg);
}
