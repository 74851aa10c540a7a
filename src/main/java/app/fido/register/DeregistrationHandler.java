/*
 * Turns a UAF deregistration request into an ASM Deregister request and reports the outcome.
 * deregister chooses between deleting every key registered for the app ID and deleting only the
 * listed authenticator keys, and it builds one DeregisterIn per key. It hands the whole list to
 * deregisterAll or deregisterSelected; each of these validates it, sends it to authenticators from
 * the registry, and then reports NO_ERROR through the stored callback. An empty list finishes at
 * once without contacting any authenticator.
 */
package app.fido.register;

import app.logging.core.LogManager;
import app.fido.client.AuthenticatorClient;
import app.fido.client.AuthenticatorRegistry;
import app.fido.client.ResponseCallback;

import com.miterio.fidouaf.authenticator.msgs.Request;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.DeregisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.DeregisterAuthenticator;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.uafrequest.DeregistrationRequest;
import com.miterio.fidouaf.exception.CGFidoException;

import java.util.ArrayList;
import java.util.List;

public class DeregistrationHandler extends AsmRequestHandler {
    /**
     * Checked against the trusted facets by DeregFacetCallback before deregister runs.
     */
    public String facetId;

    public FidoClientActivity activity;
    public ResponseCallback<Void> callback;

    /**
     * The request we're handling
     */
    public DeregistrationRequest request = null;

    /**
     * Creates handler for deregistration based on the request from relying party
     */

    public DeregistrationHandler(String facetId, AuthenticatorRegistry authenticatorManager, FidoClientActivity activity, ResponseCallback<Void> callback) {
        super(authenticatorManager);
        this.facetId =  facetId;
        this.activity = activity;
        this.callback = callback;
    }

    public final void deregister(String appID, DeregistrationRequest deregistrationRequest)  {
        // check deregAll
        boolean deleteAllKeys = false;
        // A single entry with both an empty aaid and an empty keyID switches the whole request to
        // delete-all, whatever the other entries say.
        for (DeregisterAuthenticator deregisterAuthenticator : deregistrationRequest.authenticators) {
            if (deregisterAuthenticator.aaid.isEmpty() && deregisterAuthenticator.keyID.isEmpty()) {
                deleteAllKeys = true;
                break;
            }
        }

        LogManager.debug("dereg appID: " + appID);
        LogManager.debug("dereg deleteAllKeys: " + deleteAllKeys);
        // create DeregisterIn
        List<DeregisterIn> deregisterIn = new ArrayList<DeregisterIn>();
        if (deleteAllKeys) {

            // Delete-all builds one entry per key ID registered for appID and leaves aaid unset,
            // so the entries are not tied to any authenticator.
            for (String keyID : this.authenticatorManager.listKeyIds(appID, null)) {
                DeregisterIn in = new DeregisterIn();
                in.appID = appID;
                in.keyID = keyID;
                deregisterIn.add(in);
            }
        } else {
            for (DeregisterAuthenticator deregisterAuthenticator : deregistrationRequest.authenticators) {
                // Entries whose AAID is not in allowedAuthenticators are skipped; a known AAID
                // with an empty keyID is still passed on.
                AuthenticatorClient client = authenticatorManager.allowedAuthenticators.get(deregisterAuthenticator.aaid);
                if (client == null) {
                    continue;
                }

                DeregisterIn in = new DeregisterIn();
                in.aaid = deregisterAuthenticator.aaid;
                in.appID = appID;
                in.keyID = deregisterAuthenticator.keyID;
                deregisterIn.add(in);
            }
        }

        LogManager.debug("dereg deregisterIn: " + deregisterIn);
        // create asm request
        if (deregisterIn.isEmpty()) {
            // Having nothing to delete counts as success, and the result string sent back is [{}].
            activity.finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_ERROR, "[{}]");
        } else {

            AsmRequest<List<DeregisterIn>> asmDeregRequest = new AsmRequest<List<DeregisterIn>>();
            asmDeregRequest.requestType = Request.Deregister;
            asmDeregRequest.asmVersion = deregistrationRequest.header.upv;
            asmDeregRequest.authenticatorIndex = 0;
            asmDeregRequest.args = deregisterIn;
            asmDeregRequest.exts = null;

            try {
                // Both paths report success only after their loop finishes. An exception from
                // validation or from an authenticator ends the activity with
                // NO_SUITABLE_AUTHENTICATOR instead, and the callback is not called.
                if (deleteAllKeys) {
                    deregisterAll(asmDeregRequest, this.callback);
                } else {
                    deregisterSelected(asmDeregRequest, this.callback);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                LogManager.error("Error while sending dereg to ASM: " + ex);
                activity.finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
            }
        }
    }

    public void deregisterAll(AsmRequest<List<DeregisterIn>> asmDeregRequest,
                              ResponseCallback<Void> callback) throws CGFidoException {
        validateRequest(asmDeregRequest);

        // Every allowed authenticator receives the same request carrying all the key IDs; with an
        // empty registry nothing is sent and success is still reported.
        for (AuthenticatorClient authenticatorClient : this.authenticatorManager.allowedAuthenticators.values()) {
            authenticatorClient.deregister(asmDeregRequest);
        }

        AsmResponse asmResponse = new AsmResponse();
        asmResponse.statusCode = ErrorCode.NO_ERROR.id;
        asmResponse.exts = null;
        callback.onSuccess(asmResponse);
    }

    public void deregisterSelected(AsmRequest<List<DeregisterIn>> asmDeregRequest,
                                   ResponseCallback<Void> callback) throws CGFidoException {
        validateRequest(asmDeregRequest);

        // Each entry sends the whole request, not just that entry, to the authenticator for its
        // AAID, so an AAID listed twice receives the request twice.
        for (DeregisterIn deregisterIn : asmDeregRequest.args) {
            this.authenticatorManager.getAuthenticator(deregisterIn.aaid).deregister(asmDeregRequest);
        }

        AsmResponse asmResponse = new AsmResponse();
        asmResponse.statusCode = ErrorCode.NO_ERROR.id;
        asmResponse.exts = null;
        callback.onSuccess(asmResponse);
    }

}
