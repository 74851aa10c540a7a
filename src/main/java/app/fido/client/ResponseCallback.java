/*
 * Receives asynchronous ASM results: a typed response on success, or a Void-typed error response.
 */
package app.fido.client;

import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;

public interface ResponseCallback<T> {
    void onError(AsmResponse<Void> asmResponse);

    void onSuccess(AsmResponse<T> asmResponse);
}
