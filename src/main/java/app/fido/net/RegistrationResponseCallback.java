/*
 * Receives the server's reply to the request for a registration request. The registration client
 * parses it as BaseOperatorResult, and a UAF status of 1200 reaches RegisterUafCallback.onSuccess.
 * Any other status, and both kinds of network failure, reach its onFailure with code 25500 or
 * 25150.
 */
package app.fido.net;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.net.ServerManagerCallBack;

public class RegistrationResponseCallback implements ServerManagerCallBack {

    public final RegistrationServerClient registrationClient;
    public final ResultCallback callback;

    public RegistrationResponseCallback(RegistrationServerClient registrationClient,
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
