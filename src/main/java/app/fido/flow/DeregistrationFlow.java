/*
 * Holds the server client, SDK deregistration callback and FIDO client for one deregistration. Its
 * inner callback, given the aaid, forwards the FIDO client's success or failure result to the SDK
 * callback together with that aaid. Unlike authentication, nothing is posted back to the server
 * after the operation.
 */
package app.fido.flow;

import app.fido.net.ParserServerClient;

import com.miterio.cgfidosdk.CGFidoRpSdk;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationResult;

public class DeregistrationFlow {
    public final ParserServerClient server;
    public final CGFidoRpSdk.DeRegCallback callback;
    public final CgFidoClient fidoClient;

    public DeregistrationFlow(ParserServerClient server, CgFidoClient fidoClient, CGFidoRpSdk.DeRegCallback callback) {
        this.server = server;
        this.callback = callback;
        this.fidoClient = fidoClient;
    }


    public class DeregistrationOperationCallback implements UafOperationCallback {
        public final String aaid;

        public DeregistrationOperationCallback(String aaid) {
            this.aaid = aaid;
        }

        /**
         * Completion only notifies the SDK callback, and the flow ends here.
         */
        @Override
        public void onOperationComplete(UafOperationResult uafOperationResult) {
            //trigger callback
            callback.doFidoSuccess(aaid, uafOperationResult);

        }


        @Override
        public void onOperationFailed(UafOperationResult uafOperationResult) {
            //trigger callback
            callback.doFidoFail(aaid, uafOperationResult);
        }
    }
}
