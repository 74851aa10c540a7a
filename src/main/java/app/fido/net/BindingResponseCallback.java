/*
 * Adapts a server-manager callback to a ResultCallback. A response body is parsed as
 * BaseOperatorResult by the given ParserServerClient, which decides success or failure. Transport
 * failures and error responses both map to code 25150 with the message passed through.
 */
package app.fido.net;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.net.ServerManagerCallBack;

public class BindingResponseCallback implements ServerManagerCallBack {

    public final ParserServerClient parser;
    public final ResultCallback callback;

    public BindingResponseCallback(ParserServerClient parser, ResultCallback callback) {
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
