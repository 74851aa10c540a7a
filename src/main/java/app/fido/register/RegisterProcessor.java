/*
 * Registers a FIDO UAF key by encoding the final challenge parameters as base64url JSON inside a
 * RegisterIn argument and handing the AsmRequest to sendRequest. sendRequest first validates the
 * request, then passes only allowed attestation types to the authenticator chosen by AAID. Results
 * and errors go back through the ResponseCallback; a dispatch exception instead closes the
 * activity.
 */
package app.fido.register;

import android.util.Base64;

import app.fido.client.tlv.TlvTag;
import com.miterio.fidouaf.authenticator.msgs.Request;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.RegisterOut;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.ChannelBinding;
import com.miterio.fidouaf.client.msgs.FinalChallengeParams;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.uafrequest.RegistrationRequest;
import com.miterio.fidouaf.exception.CGFidoException;

import java.nio.charset.StandardCharsets;

import app.fido.client.AsmHelper;
import app.fido.client.AuthenticatorRegistry;
import app.fido.client.ResponseCallback;
import app.fido.keystore.Json;
import app.logging.core.LogManager;

/**
 * 1. build FinalChallengeParams
 * 2. build ASM request(RegisterIn)
 * 3. send to ASM
 */
public class RegisterProcessor extends AsmRequestHandler {
    public String facetId;
    public String channelBinding;
    public FidoClientActivity activity;
    public RegistrationRequest registrationRequest = null;
    public ResponseCallback<RegisterOut> callback;
    /**
     * Null until the caller sets it. It is copied into both the final challenge and RegisterIn, so
     * it has to be assigned before register.
     */
    public String appId = null;

    public FinalChallengeParams challengeParams = null;

    public RegisterProcessor(String facetId, String channelBinding, AuthenticatorRegistry authenticatorRegistry, FidoClientActivity fidoClientActivity, ResponseCallback<RegisterOut> responseCallback) {
        super(authenticatorRegistry);
        this.facetId = facetId;
        this.channelBinding = channelBinding;
        activity = fidoClientActivity;
        callback = responseCallback;
    }

    public final void register(String aaid, RegistrationRequest registrationRequest) {
        // Rebuilt on every register call, so the field holds the parameters of the most recent
        // request.
        challengeParams = new FinalChallengeParams();
        challengeParams.appID = this.appId;
        challengeParams.challenge = registrationRequest.challenge;
        challengeParams.facetID = this.facetId;
        // channelBinding is a JSON string parsed with the type-checking Gson. Malformed JSON
        // throws here, before the try below, so the exception reaches the caller of register.
        challengeParams.channelBinding = Json.gson.fromJson(this.channelBinding, ChannelBinding.class);
        RegisterIn registerIn = new RegisterIn();
        registerIn.appID = this.appId;
        registerIn.username = registrationRequest.username;
        // Basic surrogate attestation, one of the types sendRequest accepts.
        registerIn.attestationType = TlvTag.TAG_ATTESTATION_BASIC_SURROGATE.id;
        // The final challenge is the UTF-8 JSON of challengeParams in base64url with no padding or
        // line breaks; for example, 3 bytes become 4 characters and 4 bytes become 6.
        registerIn.finalChallenge = Base64.encodeToString(Json.gson.toJson(this.challengeParams).getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        AsmRequest asmRequest = new AsmRequest();
        asmRequest.requestType = Request.Register;
        // The ASM version is taken from the upv in the request header.
        asmRequest.asmVersion = registrationRequest.header.upv;
        asmRequest.authenticatorIndex = 0;
        asmRequest.args = registerIn;
        asmRequest.exts = null;
        try {
            // Any exception from dispatch ends the activity with NO_SUITABLE_AUTHENTICATOR and no
            // payload.
            sendRequest(asmRequest, aaid, callback);
        } catch (Exception e) {
            LogManager.error("Error while sending reg to ASM: "+e);
            this.activity.finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
        }
    }

    /**
     * validateRequest runs before the attestation check. An unsupported attestation type goes to
     * callback.onError with UNKNOWN rather than throwing.
     */
    public final void sendRequest(final AsmRequest<RegisterIn> asmRegister, String aaid, final ResponseCallback<RegisterOut> callback) throws CGFidoException {
        validateRequest(asmRegister);
        // a missing attestation type is passed on; an unknown one is rejected
        if (
                asmRegister.args.attestationType == null ||
                        (asmRegister.args.attestationType == 11781 ||
                        asmRegister.args.attestationType == 15879 ||
                                asmRegister.args.attestationType == TlvTag.TAG_ATTESTATION_BASIC_SURROGATE.id ||
                                asmRegister.args.attestationType == 15881)
        ) {
            // Only this path reaches an authenticator; the one picked by aaid registers and
            // reports through the same callback.
            authenticatorManager.getAuthenticator(aaid).register(asmRegister, activity, callback);
        } else {
            callback.onError(AsmHelper.sendErrorResponse(ErrorCode.UNKNOWN));
        }
    }
}
