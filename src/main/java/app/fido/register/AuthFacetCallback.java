/*
 * Receives the trusted-facets download started for an authentication and decides whether to
 * continue it. If the owner's facetId is listed for version 1.0, it hands the stored AAID and
 * request to AuthenticationHandler.authenticate; otherwise, or when the download fails, it ends
 * the activity with UNTRUSTED_FACET_ID. The AAID and request are captured at construction because
 * the result arrives later, in a separate call.
 */
package app.fido.register;

import app.logging.core.LogManager;
import fido.client.FidoClientUtil;

import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.general.msgs.Version;

public class AuthFacetCallback implements FidoClientUtil.TrustedFacetsCallback {
    public final AuthenticationHandler owner;
    public final String aaid;
    public final AuthenticationRequest request;

    public AuthFacetCallback(final AuthenticationHandler owner, final String aaid, final AuthenticationRequest request) {
        this.owner = owner;
        this.aaid = aaid;
        this.request = request;
    }

    @Override
    public void onSuccess(String trustedFacetsJson) {
        // A null body counts as untrusted without parsing; isFacetTrusted itself returns false for
        // JSON it cannot parse.
        boolean facetIdValid = trustedFacetsJson != null && FidoClientUtil.isFacetTrusted(trustedFacetsJson, new Version((short) 1, (short) 0), this.owner.facetId);
        if (facetIdValid) {
            this.owner.authenticate(aaid, request);
        } else {
            this.owner.activity.finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.UNTRUSTED_FACET_ID, null);
        }
    }

    @Override
    public void onFailure(String errorMessage) {
        LogManager.error("get trusted facets fail: " + errorMessage);
        this.owner.activity.finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.UNTRUSTED_FACET_ID, null);
    }
}
