/*
 * Adapts a server-manager callback to a ResultCallback. The response body is parsed as
 * BaseOperatorResult by the FidoServerClient, which decides success or failure. Transport failures
 * and error responses both become code 25150 with the message passed through.
 */
package app.fido.net;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.net.ServerManagerCallBack;

public class ParsingResponseCallback implements ServerManagerCallBack {

    public final FidoServerClient parser;
    public final ResultCallback callback;

    public ParsingResponseCallback(FidoServerClient parser, ResultCallback callback) {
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
