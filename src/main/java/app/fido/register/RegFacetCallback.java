/*
 * Receives the trusted-facets download for a registration and continues only when the owner's
 * facetId is trusted for UAF version 1.0. In that case it passes the AAID and request saved at
 * construction to RegisterProcessor.register; otherwise, or when the download fails, it ends the
 * activity with UNTRUSTED_FACET_ID.
 */
package app.fido.register;

import app.logging.core.LogManager;
import fido.client.FidoClientUtil;

import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.uafrequest.RegistrationRequest;
import com.miterio.fidouaf.general.msgs.Version;

public class RegFacetCallback implements FidoClientUtil.TrustedFacetsCallback {
    public final RegisterProcessor owner;
    public final String aaid;
    public final RegistrationRequest request;

    public RegFacetCallback(final RegisterProcessor owner, final String aaid, final RegistrationRequest request) {
        this.owner = owner;
        this.aaid = aaid;
        this.request = request;
    }

    @Override
    public void onSuccess(String trustedFacetsJson) {
        // A null body is treated as untrusted without being parsed.
        boolean facetIdValid = trustedFacetsJson != null && FidoClientUtil.isFacetTrusted(trustedFacetsJson, new Version((short) 1, (short) 0), this.owner.facetId);
        if (facetIdValid) {
            this.owner.register(aaid, request);
        } else {
            this.owner.activity.finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.UNTRUSTED_FACET_ID, null);
        }
    }

    @Override
    public void onFailure(String errorMessage) {
        // The error message is only logged; the caller gets the same result as for an untrusted
        // facet.
        LogManager.error("get trusted facets fail: " + errorMessage);
        this.owner.activity.finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.UNTRUSTED_FACET_ID, null);
    }
}
