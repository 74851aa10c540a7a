/*
 * Shares state for one authentication: the server client, the SDK callback, the FIDO client and a
 * request body that the constructor does not set. Callbacks built on this flow read those fields.
 * When the FIDO client finishes, the inner operation callback reports the outcome and builds a
 * post body from requestBody.userName, the UAF response, DeviceInfoStore.getDeviceInfo and the
 * aaid. It posts that body to the server, whose reply goes back through postResponseSuccess or
 * postResponseFail. requestBody must be assigned before an operation completes, or building the
 * body throws.
 */
package app.fido.flow;

import app.device.DeviceInfoStore;
import app.device.JsonUtil;
import app.fido.net.FidoServerClient;
import app.fido.net.PlainResponseCallback;
import app.fido.net.ResultCallback;

import com.miterio.cgfidosdk.CGFidoRpSdk;
import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.AuthRequestBody;
import com.miterio.fidouaf.authenticator.msgs.Transaction;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationFlow {

    public AuthRequestBody requestBody;
    public final FidoServerClient server;
    public final CGFidoRpSdk.AuthCallback callback;
    public final CgFidoClient fidoClient;

    public AuthenticationFlow(FidoServerClient server, CgFidoClient fidoClient, CGFidoRpSdk.AuthCallback callback) {
        this.server = server;
        this.callback = callback;
        this.fidoClient = fidoClient;
    }

    /**
     * Looks only at the first request and is true when its transaction list is non-null and
     * non-empty. An empty request list throws.
     */
    public static boolean hasTransactions(AuthenticationFlow self, List<AuthenticationRequest> authenticationRequests) {
        List<Transaction> transactions = authenticationRequests.get(0).transaction;
        return transactions != null && transactions.size() > 0;
    }


    public class AuthenticationOperationCallback implements UafOperationCallback {
        public final String aaid;

        public AuthenticationOperationCallback(String aaid) {
            this.aaid = aaid;
        }

        /**
         * The SDK callback hears of success before the server post is made, so it is told even if
         * posting later fails.
         */
        @Override
        public void onOperationComplete(UafOperationResult uafOperationResult) {
            // 拿網頁給的 body 去組 json body
            // trigger callback
            callback.doFidoSuccess(aaid, uafOperationResult);

            // The request and userInfo use requestBody.userName, and authenticatorInfo this
            // callback's aaid.
            JsonObject postAuthenticateRequest = JsonUtil.buildUafRequest(requestBody.userName, uafOperationResult.uafMessage);

            JsonElement deviceInfoBody = DeviceInfoStore.getDeviceInfo();

            postAuthenticateRequest.add("deviceInfo", deviceInfoBody);
            postAuthenticateRequest.add("userInfo", JsonUtil.buildUserNameBody(requestBody.userName));
            postAuthenticateRequest.add("authenticatorInfo", JsonUtil.buildAaidBody(aaid));

            String operatorRequestBody = JsonUtil.gson.toJson(postAuthenticateRequest);
            ResultCallback<BaseOperatorResult> responseCallback = new ResultCallback<BaseOperatorResult>() {
                @Override
                public void onSuccess(BaseOperatorResult result) {
                    // The server result is turned back into a JSON string before it reaches the
                    // SDK callback.
                    callback.postResponseSuccess(JsonUtil.gson.toJson(result));
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    callback.postResponseFail(errorCode, errorMessage);
                }
            };
            server.serverManager.postAuthenticateResponse(server.serverUrl, server.token, operatorRequestBody,
                    new PlainResponseCallback(server, responseCallback));
        }

        /**
         * Failure reports only to the SDK callback, and nothing is posted to the server.
         */
        @Override
        public void onOperationFailed(UafOperationResult uafOperationResult) {
            callback.doFidoFail(aaid, uafOperationResult);
        }
    }

    /**
     * Expects a JSON array, since Gson's getAsJsonArray throws for any other element. An empty
     * array yields an empty list, which later get(0) calls reject.
     */
    public final List<AuthenticationRequest> parseRequests(String request) {
        List<AuthenticationRequest> result = new ArrayList<>();

        JsonElement jsonElement = JsonParser.parseString(request);
        JsonArray array = jsonElement.getAsJsonArray();
        for (JsonElement element : array) {
            result.add(JsonUtil.gson.fromJson(element, AuthenticationRequest.class));
        }

        return result;
    }
}
