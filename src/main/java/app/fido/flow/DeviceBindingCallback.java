/*
 * Handles the result of device binding. On success it builds a JSON body with device info and
 * authenticator info, copies the request body's token and server URL onto the shared registration
 * client, and asks the server for a registration request. The answer goes through
 * RegistrationResponseCallback to a RegisterUafCallback. On failure it reports straight to the
 * session's app callback.
 */
package app.fido.flow;

import app.fido.net.RegistrationResponseCallback;
import app.fido.net.RegistrationServerClient;
import app.fido.net.ResultCallback;
import app.device.DeviceInfoStore;
import app.device.JsonUtil;

import com.miterio.cgfidosdk.model.DeviceBindingOperatorResult;
import com.miterio.cgfidosdk.msg.RequestBody;
import com.google.gson.JsonObject;

public class DeviceBindingCallback implements ResultCallback {

    public final RegistrationSession session;
    public final String aaid;
    public final RequestBody requestBody;

    public DeviceBindingCallback(RegistrationSession session, String aaid, RequestBody requestBody) {
        this.session = session;
        this.aaid = aaid;
        this.requestBody = requestBody;
    }

    @Override
    public void onSuccess(Object object) {
        // The cast only checks the result type, and its contents are not read. A different type
        // throws ClassCastException here.
        DeviceBindingOperatorResult ignored = (DeviceBindingOperatorResult) object;

        JsonObject deviceInfo = new JsonObject();
        deviceInfo.add("deviceInfo", DeviceInfoStore.getDeviceInfo());
        deviceInfo.add("authenticatorInfo", JsonUtil.buildAaidBody(aaid));

        RegistrationServerClient registrationClient = session.registrationClient;
        RequestBody body = this.requestBody;
        String requestJson = JsonUtil.gson.toJson(deviceInfo);
        RegisterUafCallback registerUafCallback = new RegisterUafCallback(this);
        // A null or empty token or server URL stops the flow with code 25005 before any network
        // call. RegisterUafCallback passes that code on to getRequestFail.
        if (registrationClient.isInvalidBody(body)) {
            registerUafCallback.onFailure(25005, "request body is invalid");
        } else {
            // Token and URL stay on the client so the later post of the registration response in
            // UafOperationListener can reuse them.
            String token = registrationClient.token = body.token;
            String serverUrl = registrationClient.serverUrl = body.serverUrl;
            registrationClient.serverManager.getRegisterRequest(
                    serverUrl, token, requestJson,
                    new RegistrationResponseCallback(registrationClient, registerUafCallback));
        }
    }

    @Override
    public void onFailure(int code, String msg) {
        session.callback.doDeviceBindingFail(code, msg);
    }
}
