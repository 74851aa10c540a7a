/*
 * Adapts a server-manager callback for device binding. The response is read directly into
 * DeviceBindingOperatorResult and passed to onSuccess with no status check. Both kinds of failure
 * become code 25150 with the message unchanged.
 */
package app.fido.net;

import app.device.JsonUtil;

import com.miterio.cgfidosdk.model.DeviceBindingOperatorResult;
import com.miterio.cgfidosdk.net.ServerManagerCallBack;

public class DeviceBindingServerCallback implements ServerManagerCallBack {

    public final ResultCallback callback;

    public DeviceBindingServerCallback(RegistrationServerClient registrationClient, ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void responseSuccess(String response) {
        callback.onSuccess(JsonUtil.gson.fromJson(response, DeviceBindingOperatorResult.class));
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
