/*
 * Holds the state shared by one registration flow: the server client with its token and URL, the
 * UAF client, the app's callback, and the bundle filled from the server's request. Its inner
 * listener receives the UAF operation result. On completion it reports success to the app, then
 * posts the resulting UAF message with device, user and authenticator info to the server. The
 * server's answer goes through PostRegisterCallback to PostResponseCallback.
 */
package app.fido.flow;

import app.fido.net.PostRegisterCallback;
import app.fido.net.RegistrationServerClient;
import app.device.DeviceInfoStore;
import app.device.JsonUtil;

import com.miterio.cgfidosdk.CGFidoRpSdk;
import com.miterio.cgfidosdk.msg.ReturnRegRequestBundle;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.google.gson.JsonObject;

public class RegistrationSession {

    public final RegistrationServerClient registrationClient;
    public final CGFidoRpSdk.RegCallback callback;
    public final CgFidoClient cgFidoClient;
    public final ReturnRegRequestBundle bundle;

    public RegistrationSession(RegistrationServerClient registrationClient,
                               CgFidoClient cgFidoClient,
                               CGFidoRpSdk.RegCallback callback) {
        this.registrationClient = registrationClient;
        this.callback = callback;
        this.cgFidoClient = cgFidoClient;
        this.bundle = new ReturnRegRequestBundle();
    }

    /**
     * A non-static inner class, so it reads the enclosing session's callback, bundle and client.
     * It is created as session.new UafOperationListener(aaid).
     */
    public class UafOperationListener implements UafOperationCallback {

        public final String aaid;

        public UafOperationListener(String aaid) {
            this.aaid = aaid;
        }

        @Override
        public void onOperationComplete(UafOperationResult operationResult) {
            // The app learns of the local success before the post to the server. A later server
            // failure arrives separately through postResponseFail.
            callback.doFidoSuccess(aaid, operationResult);

            // RegisterUafCallback sets bundle.userName before uafOperation starts, so it is
            // already filled when this runs.
            String userName = bundle.userName;
            String uafProtocolMessage = operationResult.uafMessage;
            JsonObject postRegisterRequest = JsonUtil.buildUafRequest(userName, uafProtocolMessage);
            postRegisterRequest.add("deviceInfo", DeviceInfoStore.getDeviceInfo());
            postRegisterRequest.add("userInfo", JsonUtil.buildUserNameBody(userName));
            postRegisterRequest.add("authenticatorInfo", JsonUtil.buildAaidBody(aaid));
            RegistrationServerClient client = registrationClient;
            String requestJson = JsonUtil.gson.toJson(postRegisterRequest);
            PostResponseCallback postResponseCallback = new PostResponseCallback(RegistrationSession.this);
            // This reuses the token and serverUrl that DeviceBindingCallback stored on the client,
            // and does not check them again.
            client.serverManager.postRegisterResponse(
                    client.serverUrl, client.token, requestJson,
                    new PostRegisterCallback(client, postResponseCallback));
        }

        @Override
        public void onOperationFailed(UafOperationResult operationResult) {
            callback.doFidoFail(aaid, operationResult);
        }
    }
}
