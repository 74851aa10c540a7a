/*
 * Adapts a server-manager callback to a ResultCallback. The FidoServerClient parses a response
 * body as BaseOperatorResult and decides success or failure. Both transport failures and error
 * responses become code 25150 with the message unchanged.
 */
package app.fido.net;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.net.ServerManagerCallBack;

public class PlainResponseCallback implements ServerManagerCallBack {

    public final FidoServerClient parser;
    public final ResultCallback callback;

    public PlainResponseCallback(FidoServerClient parser, ResultCallback callback) {
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void responseSuccess(String response) {
        parser.parseResponse(response, BaseOperatorResult.class, callback);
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
