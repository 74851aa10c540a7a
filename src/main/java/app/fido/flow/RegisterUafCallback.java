/*
 * Takes the server's registration request and parses its UAF request string as a JSON array of
 * RegistrationRequest. It fills the session bundle with the wrapped UAF message and with the first
 * entry's appID and user name. It then hands the bundle to the app and starts the UAF operation
 * with the same aaid, and that operation's listener carries the flow on. A failure goes to
 * getRequestFail.
 */
package app.fido.flow;

import app.fido.net.ResultCallback;
import app.device.JsonUtil;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.ReturnRequestBundle;
import com.miterio.fidouaf.client.msgs.uafrequest.RegistrationRequest;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class RegisterUafCallback implements ResultCallback {

    public final DeviceBindingCallback binding;

    public RegisterUafCallback(DeviceBindingCallback binding) {
        this.binding = binding;
    }

    @Override
    public void onSuccess(Object object) {
        BaseOperatorResult result = (BaseOperatorResult) object;
        RegistrationSession session = binding.session;
        String uafRequest = result.getUafMessage().uafRequest;

        ArrayList<RegistrationRequest> regUafRequests = new ArrayList<>();
        // The uafRequest text must parse as a JSON array. If the array is empty, get(0) below
        // throws IndexOutOfBoundsException.
        for (JsonElement jsonElement : JsonParser.parseString(uafRequest).getAsJsonArray()) {
            regUafRequests.add(JsonUtil.gson.fromJson(jsonElement, RegistrationRequest.class));
        }

        // Fill the request bundle returned to the caller
        ReturnRequestBundle bundle = binding.session.bundle;
        // uafMessage : UAFProtocolMessage
        JsonObject uafProtocolMessage = new JsonObject();
        // The raw uafRequest text is wrapped as {"uafProtocolMessage": <text>}, and that JSON
        // string is what uafOperation receives later.
        uafProtocolMessage.addProperty("uafProtocolMessage", result.getUafMessage().uafRequest);
        bundle.uafMessage = uafProtocolMessage.toString();
        // Only the first parsed request supplies appID and user name.
        binding.session.bundle.appId = regUafRequests.get(0).header.appID;
        binding.session.bundle.userName = regUafRequests.get(0).username;
        // callback to the calling app
        session.callback.getRequestSuccess(session.bundle);

        // call UAFOperation
        CgFidoClient cgFidoClient = session.cgFidoClient;
        String uafMessage = session.bundle.uafMessage;
        String aaid = binding.aaid;

        // Runs after getRequestSuccess, so the app holds the bundle before the operation begins;
        // the listener gets the same aaid.
        cgFidoClient.uafOperation(uafMessage, aaid, session.new UafOperationListener(aaid));
    }

    @Override
    public void onFailure(int code, String msg) {
        binding.session.callback.getRequestFail(code, msg);
    }
}
