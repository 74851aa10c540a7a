/*
 * Receives the trusted-facets download for a deregistration. If the owner's facetId is listed for
 * version 1.0, it runs DeregistrationHandler.deregister with the owner's request and that
 * request's header appID; otherwise, or when the download fails, it ends the activity with
 * UNTRUSTED_FACET_ID.
 */
package app.fido.register;

import app.logging.core.LogManager;
import fido.client.FidoClientUtil;

import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.general.msgs.Version;

public class DeregFacetCallback implements FidoClientUtil.TrustedFacetsCallback {
    public final DeregistrationHandler owner;

    public DeregFacetCallback(final DeregistrationHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(String trustedFacetsJson) {
        boolean facetIdValid = trustedFacetsJson != null && FidoClientUtil.isFacetTrusted(trustedFacetsJson, new Version((short) 1, (short) 0), this.owner.facetId);
        if (facetIdValid) {
            // The request is read from the owner when the callback runs, so owner.request must
            // already be set by the time the result arrives.
            this.owner.deregister(this.owner.request.header.appID, this.owner.request);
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
