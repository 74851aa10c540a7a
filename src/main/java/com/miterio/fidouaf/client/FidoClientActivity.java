/*
 * Runs one UAF client request from the intent's extras to one callback. DISCOVER lists every
 * allowed authenticator. CHECK_POLICY validates the first request's policy criteria and looks for
 * a preferred authenticator. Any other type parses the first request, settles the aaid and builds
 * a RegisterProcessor, AuthenticationHandler or DeregistrationHandler. It runs that at once or
 * after an https appID's trusted facets are fetched. They answer through onSuccess or onError,
 * which both end in finishWithResult. The static callbacks and registry are read during onCreate
 * and when the result is sent, so they must be set before the activity starts.
 */
package com.miterio.fidouaf.client;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import app.fido.client.AuthenticatorClient;
import app.fido.client.AuthenticatorRegistry;
import app.fido.client.ResponseCallback;
import app.fido.keystore.Json;
import app.fido.register.AuthFacetCallback;
import app.fido.register.AuthenticationHandler;
import app.fido.register.DeregFacetCallback;
import app.fido.register.DeregistrationHandler;
import app.fido.register.RegFacetCallback;
import app.fido.register.RegisterProcessor;
import fido.client.FidoClientUtil;

import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.msgs.FinalChallengeParams;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.UAFMessage;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.DeregistrationRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.RegistrationRequest;
import com.miterio.fidouaf.sdk.CheckPolicyCallback;
import com.miterio.fidouaf.sdk.CheckPolicyResult;
import com.miterio.fidouaf.sdk.DiscoverCallback;
import com.miterio.fidouaf.sdk.DiscoverResult;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.miterio.fidouaf.sdk.UafOperationWithoutAaidCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The UAF client screen. CgFidoClient starts it with the extras UAFIntentType, message,
 * channelBindings and aaid, and hands the callbacks and the registry over through the static
 * fields. It answers the pending callback once and finishes; the authenticators prompt on it. It is
 * also the response callback of the processor and handlers it starts.
 */
public class FidoClientActivity extends AppCompatActivity implements ResponseCallback {
    public static CheckPolicyCallback checkPolicyCallback;
    public static DiscoverCallback discoverCallback;
    public static UafOperationCallback uafOperationCallback;
    public static UafOperationWithoutAaidCallback uafOperationWithoutAaidCallback;
    /**
     * Its allowedAuthenticators map is iterated for discovery and for the preferred aaid, so that
     * map's order decides which authenticator is chosen first.
     */
    public static AuthenticatorRegistry authenticatorManager;

    /**
     * The first request of the message. Only it is handled; read as a RegistrationRequest for the
     * header and policy whatever its operation.
     */
    public RegistrationRequest request;
    /**
     * The aaid extra, or when that is "" the allowed authenticator the policy prefers ("" if none).
     */
    public String aaid;
    /**
     * Set only for a registration; onSuccess takes fcParams from it when it is non-null.
     */
    public RegisterProcessor registerProcessor;
    /**
     * Set only for an authentication; onSuccess falls back to it when registerProcessor is null.
     */
    public AuthenticationHandler authenticationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // DISCOVER is answered before the message extra is parsed, so a discover intent needs no
        // message.
        String type = intent.getStringExtra("UAFIntentType");
        if (UAFIntentType.DISCOVER.name().equals(type)) {
            DiscoverResult result = new DiscoverResult();
            result.discoveryData = new ArrayList<>();
            // With no allowed authenticators the list is empty and still reported as NO_ERROR.
            for (AuthenticatorClient client : authenticatorManager.allowedAuthenticators.values()) {
                result.discoveryData.add(client.getAvailableAuthenticator());
            }
            result.errorCode = ErrorCode.NO_ERROR.id;
            result.uafType = FidoClientUtil.parseUafIntentType(intent).name();
            result.componentName = getComponentName().flattenToString();
            discoverCallback.onDiscoverComplete(result);
            finish();
            // finish only schedules closing, so this return keeps onCreate from parsing a message
            // the intent may lack.
            return;
        }
        // The message extra is JSON whose uafProtocolMessage is itself a JSON array string; only
        // element 0 is used, and an empty array makes get(0) throw out of onCreate.
        JsonElement first = JsonParser.parseString(Json.gson.fromJson(intent.getStringExtra("message"), UAFMessage.class).uafProtocolMessage).getAsJsonArray().get(0);
        // Gson skips fields the class lacks and leaves absent ones null, so this also works for
        // authentication and deregistration requests.
        request = Json.gson.fromJson(first, RegistrationRequest.class);
        if (UAFIntentType.CHECK_POLICY.name().equals(type)) {
            List<MatchCriteria> criteria = new ArrayList<>();
            for (List<MatchCriteria> accepted : request.policy.accepted) {
                criteria.addAll(accepted);
            }
            if (request.policy.disallowed != null) {
                criteria.addAll(request.policy.disallowed);
            }
            // preferredAaid gets the header appID as sent, possibly empty, because the facet ID
            // substitution happens only for the operations below. Any invalid criterion then
            // overrides this with PROTOCOL_ERROR.
            ErrorCode errorCode = "".equals(preferredAaid(request.header.appID)) ? ErrorCode.NO_SUITABLE_AUTHENTICATOR : ErrorCode.NO_ERROR;
            for (MatchCriteria matchCriteria : criteria) {
                if (!matchCriteria.isValid()) {
                    errorCode = ErrorCode.PROTOCOL_ERROR;
                }
            }
            CheckPolicyResult result = new CheckPolicyResult();
            result.errorCode = errorCode.id;
            result.uafType = FidoClientUtil.parseUafIntentType(intent).name();
            result.componentName = getComponentName().flattenToString();
            if (errorCode == ErrorCode.NO_ERROR) {
                checkPolicyCallback.onCheckPolicyComplete(result);
            } else {
                checkPolicyCallback.onCheckPolicyFailed(result);
            }
            finish();
            return;
        }

        // Read only here, so the policy check above ignores any aaid extra.
        aaid = intent.getStringExtra("aaid");
        String channelBindings = intent.getStringExtra("channelBindings");
        String facetId = FidoClientUtil.getFacetID(this);
        // Checked before the request header is used, so every operation needs a facet ID.
        if (facetId == null) {
            finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.GET_FACET_ID_FAIL, null);
            return;
        }
        // An empty appID stands for the facet ID.
        String appId = request.header.appID == null || request.header.appID.isEmpty() ? facetId : request.header.appID;
        // A deregistration carries no policy and names its authenticators itself.
        if ("".equals(aaid) && request.policy != null) {
            // For example, aaid "" with a policy that one allowed authenticator prefers for appId
            // becomes that authenticator's aaid; with no match it stays "" and is passed on as it
            // is.
            aaid = preferredAaid(appId);
        }
        Runnable operation;
        // Holds the same processor or handler and request, for running after the trusted facets
        // fetch.
        FidoClientUtil.TrustedFacetsCallback facetCallback;
        // A null op makes the switch throw NullPointerException.
        switch (request.header.op) {
            case Reg:
                registerProcessor = new RegisterProcessor(facetId, channelBindings, authenticatorManager, this, this);
                registerProcessor.appId = appId;
                operation = () -> registerProcessor.register(aaid, request);
                facetCallback = new RegFacetCallback(registerProcessor, aaid, request);
                break;
            case Auth:
                // The same first element is parsed again, this time keeping the transaction list.
                AuthenticationRequest authenticationRequest = Json.gson.fromJson(first, AuthenticationRequest.class);
                authenticationHandler = new AuthenticationHandler(facetId, channelBindings, authenticatorManager, this, this);
                authenticationHandler.appId = appId;
                // A null or empty transaction list skips the check. A failed check answers
                // INVALID_TRANSACTION_CONTENT before anything runs or any facet is fetched.
                if (authenticationRequest.transaction != null && !authenticationRequest.transaction.isEmpty()
                        && !authenticationHandler.checkTransactions(aaid, authenticationRequest.transaction)) {
                    finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.INVALID_TRANSACTION_CONTENT, null);
                    return;
                }
                operation = () -> authenticationHandler.authenticate(aaid, authenticationRequest);
                facetCallback = new AuthFacetCallback(authenticationHandler, aaid, authenticationRequest);
                break;
            // Every op other than Reg and Auth lands here, which for the Operation enum means
            // Dereg.
            default:
                DeregistrationHandler deregistrationHandler = new DeregistrationHandler(facetId, authenticatorManager, this, this);
                // Stored on the handler so the lambda and DeregFacetCallback reach the same parsed
                // request.
                deregistrationHandler.request = Json.gson.fromJson(first, DeregistrationRequest.class);
                // Deregistration gets the facet-substituted appId; the aaid chosen above plays no
                // part.
                operation = () -> deregistrationHandler.deregister(appId, deregistrationHandler.request);
                facetCallback = new DeregFacetCallback(deregistrationHandler);
                break;
        }
        // The facet check of the UAF specification: an https appID must list the facet ID among
        // its trusted facets.
        if (appId.equals(facetId)) {
            // An empty header appID was replaced by facetId, so such a request always takes this
            // direct path.
            operation.run();
        } else if (Json.isHttpsUrl(appId)) {
            // onCreate returns with nothing sent; the answer comes later, after facetCallback
            // receives the fetched list.
            FidoClientUtil.fetchTrustedFacets(appId, this, facetCallback);
        } else {
            // Any other appID, such as an http URL that differs from the facet ID, is refused
            // without a network request.
            finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.UNTRUSTED_FACET_ID, null);
        }
    }

    /**
     * The aaid of the first allowed authenticator that the request's policy prefers for appId, or
     * "" when none does.
     */
    public String preferredAaid(String appId) {
        // Reads the request field, so it only works after onCreate has parsed request; the first
        // match in the map's order wins.
        for (AuthenticatorClient client : authenticatorManager.allowedAuthenticators.values()) {
            if (client.hasPreferredAaid(request.policy, appId)) {
                return client.getAuthenticator().aaid;
            }
        }
        return "";
    }

    @Override
    public void onError(AsmResponse asmResponse) {
        // ErrorCode.get looks up the short status as an ErrorCode; no UAF message is sent on
        // failure.
        finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.get(asmResponse.statusCode), null);
    }

    /**
     * A registration or authentication answers its UAF response: one response with the request's
     * header, fcParams (base64url of the final challenge params the processor or handler sent) and
     * the authenticator's assertion, as {"uafProtocolMessage": "<that array>"}. A deregistration
     * has no response data and answers NO_ERROR alone.
     */
    @Override
    public void onSuccess(AsmResponse asmResponse) {
        String uafMessage = null;
        // Deregistration returns null responseData, so no message is built and the answer is
        // NO_ERROR with a null uafMessage.
        if (asmResponse.responseData != null) {
            // A non-null registerProcessor means registration; otherwise this is an
            // authentication, and authenticationHandler supplies the params.
            FinalChallengeParams challengeParams = registerProcessor != null ? registerProcessor.challengeParams : authenticationHandler.challengeParams;
            JsonObject response = new JsonObject();
            response.add("header", Json.gson.toJsonTree(request.header));
            // Unpadded, unwrapped base64url of the params' UTF-8 JSON, the same encoding as the
            // assertion itself.
            response.addProperty("fcParams", Base64.encodeToString(Json.gson.toJson(challengeParams).getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            JsonArray assertions = new JsonArray();
            assertions.add(Json.gson.toJsonTree(asmResponse.responseData));
            response.add("assertions", assertions);
            JsonArray responses = new JsonArray();
            responses.add(response);
            JsonObject message = new JsonObject();
            // Stored as a string, mirroring how onCreate reads the message extra: JSON text that
            // must be parsed again as an array.
            message.addProperty("uafProtocolMessage", Json.gson.toJson(responses));
            uafMessage = Json.gson.toJson(message);
        }
        finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_ERROR, uafMessage);
    }

    /**
     * The result of the UAF operation: onOperationComplete on NO_ERROR and onOperationFailed
     * otherwise, on the aaid-less callback (with the aaid used) when the aaid extra is "" and on
     * the other one else; then the screen finishes. uafType is read from the intent.
     */
    public void finishWithResult(UAFIntentType uafIntentType, ErrorCode errorCode, String uafMessage) {
        UafOperationResult result = new UafOperationResult();
        result.errorCode = errorCode.id;
        // uafType is taken from the intent that started the screen.
        result.uafType = FidoClientUtil.parseUafIntentType(getIntent()).name();
        result.uafMessage = uafMessage;
        result.componentName = getComponentName().flattenToString();
        boolean complete = errorCode == ErrorCode.NO_ERROR;
        // Decided by the original extra, not by the aaid field that preferredAaid may have filled.
        // A missing extra (null) also goes to uafOperationCallback, and an aaid-less start reports
        // the aaid chosen, possibly still "".
        if (!"".equals(getIntent().getStringExtra("aaid"))) {
            if (complete) {
                uafOperationCallback.onOperationComplete(result);
            } else {
                uafOperationCallback.onOperationFailed(result);
            }
        } else if (complete) {
            uafOperationWithoutAaidCallback.onOperationComplete(aaid, result);
        } else {
            uafOperationWithoutAaidCallback.onOperationFailed(aaid, result);
        }
        // Every result path ends here, closing the screen after the callback returns.
        finish();
    }
}
