/*
 * Receives the server's answer to the posted registration response. The registration client parses
 * it as BaseOperatorResult and routes it by UAF status to the given callback, which is
 * PostResponseCallback in this flow. Transport failures and error responses both become code
 * 25150.
 */
package app.fido.net;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.net.ServerManagerCallBack;

public class PostRegisterCallback implements ServerManagerCallBack {

    public final RegistrationServerClient registrationClient;
    public final ResultCallback callback;

    public PostRegisterCallback(RegistrationServerClient registrationClient,
                                ResultCallback callback) {
        this.registrationClient = registrationClient;
        this.callback = callback;
    }

    @Override
    public void responseSuccess(String response) {
        registrationClient.parseResponse(response, BaseOperatorResult.class, callback);
    }

    @Override
    public void otherFailure(String msg) {
        callback.onFailure(25150, msg);
    }

    @Override
    public void responseError(String msg) {
        callback.onFailure(25150, msg);
    }
}
