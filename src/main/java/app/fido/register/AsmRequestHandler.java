/*
 * Checks an ASM request before it is sent to an authenticator, and holds the authenticator
 * registry that subclasses use to look up authenticators and key IDs. validateRequest throws a
 * CGFidoException with code 25035 at the first rule that fails, so callers must catch it before
 * they reach the ASM.
 */
package app.fido.register;

import app.logging.core.LogManager;
import app.fido.client.AuthenticatorRegistry;
import app.fido.keystore.Json;

import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.exception.CGFidoException;
import com.miterio.fidouaf.general.msgs.Extension;

import java.util.List;

public class AsmRequestHandler {
    /**
     * Log tag passed to LogManager.debug; the error for a null request is logged without it.
     */
    public String tag = AsmRequestHandler.class.getSimpleName();

    /**
     * Shared with the subclasses, which read allowedAuthenticators keyed by AAID and call
     * listKeyIds and getAuthenticator on it.
     */
    public AuthenticatorRegistry authenticatorManager;

    public AsmRequestHandler(AuthenticatorRegistry authenticatorManager) {
        this.authenticatorManager = authenticatorManager;
    }

    /**
     * Validates an ASM request for any hard failures
     *
     * @param asmRequest The ASM request to validate
     * @throws CGFidoException Request validation fails
     */
    public void validateRequest(AsmRequest asmRequest) throws CGFidoException {
        if (asmRequest == null) {
            LogManager.error("parse asm request return null");
            throw new CGFidoException(25035, "asm request is null");
        }
        LogManager.debug(tag, "asm request type: " + asmRequest.requestType);
        // The null check above must come first, because the debug log and this check both
        // dereference asmRequest.
        if (asmRequest.requestType == null) {
            throw new CGFidoException(25035, "asm request type is null");
        }
        LogManager.debug(tag, "parse asmRequest json complete: " + Json.gson.toJson(asmRequest));
        LogManager.debug(tag, "parse asmRequest exts: " + Json.gson.toJson(asmRequest.exts));
        // Extensions are optional: a null list passes, and so does an empty list, since the loop
        // has nothing to reject. The raw exts field is cast to List<Extension>, so every element
        // is expected to be an Extension.
        if (asmRequest.exts != null) {
            for (Extension extension : (List<Extension>) asmRequest.exts) {
                // The id must be 1 to 32 characters long; null is tested first so length() is
                // never called on null. A 33-character id fails here.
                if (extension.id == null || extension.id.length() > 32 || extension.id.isEmpty()) {
                    throw new CGFidoException(25035, "asm request extension id check fail: " + extension.id);
                }
                if (extension.data == null) {
                    throw new CGFidoException(25035, "asm request extension data is null");
                }
                if (extension.fail_if_unknown == null) {
                    throw new CGFidoException(25035, "asm request extension fail_if_unknown is null");
                }
                // Only a mandatory extension (fail_if_unknown true) with the id unknown-id is
                // rejected; the same id with fail_if_unknown false passes.
                if (extension.fail_if_unknown && "unknown-id".equals(extension.id)) {
                    throw new CGFidoException(25035, "asm request extension id equals unknown-id");
                }
            }
        }
    }


}
