/*
 * Handles the server's answer to an authentication request. The UAF request list is parsed and
 * repacked into a bundle for the SDK callback. The bundle is then either handed straight to the
 * FIDO client or held until the user confirms a transaction. The bundle carries the re-serialized
 * requests and the first request's appID, and a transaction on the first request adds a
 * confirmation step driven by a FlowProcessor. Server errors and declined transactions both end in
 * getRequestFail.
 */
package app.fido.flow;

import app.device.JsonUtil;
import app.fido.net.ResultCallback;

import com.miterio.cgfidosdk.flow.FlowProcessor;
import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.ReturnAuthTransactionRequestBundle;
import com.miterio.exception.CGError;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.google.gson.JsonObject;

import java.util.List;

public class AuthenticateCallback implements ResultCallback<BaseOperatorResult> {
    public final AuthenticationFlow flow;
    public final String aaid;

    public AuthenticateCallback(AuthenticationFlow flow, String aaid) {
        this.flow = flow;
        this.aaid = aaid;
    }


    @Override
    public void onSuccess(BaseOperatorResult baseOperatorResult) {
        //Parse
        List<AuthenticationRequest> authRequests = flow.parseRequests(baseOperatorResult.getUafMessage().uafRequest);

        //Generate ReturnAuthTransactionRequestBundle
        ReturnAuthTransactionRequestBundle bundle = new ReturnAuthTransactionRequestBundle();

        ///Add uafMessage to Bundle
        String uafRequest = JsonUtil.gson.toJson(authRequests);
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("uafProtocolMessage", uafRequest);
        // uafMessage is a JSON object whose single uafProtocolMessage member is the request list,
        // serialized again by Gson as a string.
        bundle.uafMessage = wrapper.toString();

        ///Add appId to Bundle
        bundle.appId = authRequests.get(0).header.appID;

        if (AuthenticationFlow.hasTransactions(flow, authRequests)) {//Transaction authentication
            //Parse transaction
            bundle.transactions = flow.parseRequests(baseOperatorResult.getUafMessage().uafRequest).get(0).transaction;

            //Show transaction information and send the result to FlowProcessor
            flow.callback.getRequestSuccessWithTransaction(
                    new FlowProcessor<>(isConfirmed -> onTransactionConfirmed(bundle, aaid, isConfirmed)), bundle
            );
        } else { //Normal authN
            flow.callback.getRequestSuccess(bundle);
            // call fidoClient
            flow.fidoClient.uafOperation(bundle.uafMessage, aaid,
                    flow.new AuthenticationOperationCallback(aaid));
        }
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        flow.callback.getRequestFail(errorCode, errorMessage);
    }

    /**
     * Unboxing a null isConfirmed throws. Declining reports code 25028 with its CGError message
     * and never reaches the FIDO client.
     */
    private void onTransactionConfirmed(ReturnAuthTransactionRequestBundle bundle, String aaid, Boolean isConfirmed) {
        if (isConfirmed) {
            flow.fidoClient.uafOperation(bundle.uafMessage, aaid,
                    flow.new AuthenticationOperationCallback(aaid));
        } else {
            //Cancel
            flow.callback.getRequestFail(25028, CGError.getErrorMessage(25028));
        }
    }
}
