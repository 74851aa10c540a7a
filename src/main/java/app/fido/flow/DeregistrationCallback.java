/*
 * Handles the server's answer to a deregistration request. It parses the UAF request array and
 * packs the first request's authenticators and appID, with the unchanged request string, into a
 * bundle. It reports that bundle and then starts the FIDO client's operation with a deregistration
 * callback. Unlike authentication there is no confirmation step, and server errors go to
 * getRequestFail.
 */
package app.fido.flow;

import app.device.JsonUtil;
import app.fido.net.ResultCallback;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.ReturnDeRegRequestBundle;
import com.miterio.fidouaf.client.msgs.uafrequest.DeregistrationRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class DeregistrationCallback implements ResultCallback {
    public final DeregistrationFlow flow;
    public final String aaid;

    public DeregistrationCallback(DeregistrationFlow flow, String aaid) {
        this.flow = flow;
        this.aaid = aaid;
    }


    @Override
    public void onSuccess(Object result) {
        // The raw ResultCallback delivers Object, so any result that is not a BaseOperatorResult
        // throws here.
        BaseOperatorResult baseOperatorResult = (BaseOperatorResult) result;
        //Parse
        List<DeregistrationRequest> deRegRequests = new ArrayList<>();
        // An empty array leaves the list empty, and the get(0) calls below then throw.
        for (JsonElement element : JsonParser.parseString(baseOperatorResult.getUafMessage().uafRequest).getAsJsonArray()) {
            deRegRequests.add(JsonUtil.gson.fromJson(element, DeregistrationRequest.class));
        }

        //Generate ReturnDeRegRequestBundle
        ReturnDeRegRequestBundle bundle = new ReturnDeRegRequestBundle();

        ///Add deregisterAuthenticators to Bundle
        bundle.deregisterAuthenticators = deRegRequests.get(0).authenticators;

        ///Add uafMessage to Bundle
        String uafRequest = baseOperatorResult.getUafMessage().uafRequest;
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("uafProtocolMessage", uafRequest);
        // Here the original request string is wrapped as is, not re-serialized from the parsed
        // objects.
        bundle.uafMessage = wrapper.toString();

        ///Add appId to Bundle
        bundle.appId = deRegRequests.get(0).header.appID;

        //Report the request bundle
        flow.callback.getRequestSuccess(bundle);
        //call fidoClient
        flow.fidoClient.uafOperation(bundle.uafMessage, aaid,
                flow.new DeregistrationOperationCallback(aaid));
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        flow.callback.getRequestFail(errorCode, errorMessage);
    }
}
