/*
 * Declares the server calls for device binding and for the registration, authentication and
 * deregistration exchanges. Each method takes a server URL, a token and a body string, returns
 * nothing, and reports its outcome through a ServerManagerCallBack. Requests are fetched with the
 * get methods and answers are sent with the post methods; deregistration has only a fetch.
 */
package com.miterio.cgfidosdk.net;

public interface IServerManager {
    void deviceBinding(String serverUrl,String token, String body, ServerManagerCallBack callBack);
    void getRegisterRequest(String serverUrl, String token, String body, ServerManagerCallBack callBack);
    void postRegisterResponse(String serverUrl,String token, String body, ServerManagerCallBack callBack);
    void getAuthenticateRequest(String serverUrl, String token, String body, ServerManagerCallBack callBack);
    void postAuthenticateResponse(String serverUrl, String token,String body, ServerManagerCallBack callBack);
    void getDeRegisterRequest(String serverUrl, String token, String body, ServerManagerCallBack callBack);

}
