/*
 * Final step of registration. It forwards the server's answer to the posted registration response
 * to the app callback, sending a success result as JSON and passing a failure code and message on
 * unchanged.
 */
package app.fido.flow;

import app.fido.net.ResultCallback;
import app.device.JsonUtil;

import com.miterio.cgfidosdk.model.BaseOperatorResult;

public class PostResponseCallback implements ResultCallback {

    public final RegistrationSession session;

    public PostResponseCallback(RegistrationSession session) {
        this.session = session;
    }

    @Override
    public void onSuccess(Object object) {
        BaseOperatorResult result = (BaseOperatorResult) object;
        session.callback.postResponseSuccess(JsonUtil.gson.toJson(result));
    }

    @Override
    public void onFailure(int code, String msg) {
        session.callback.postResponseFail(code, msg);
    }
}
