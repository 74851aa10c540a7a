/*
 * Receives the legacy fingerprint dialog's outcome: an authorised Signature or an ErrorCode.
 */
package app.fingerprint;

import com.miterio.fidouaf.client.ErrorCode;

import java.security.Signature;

public interface FingerprintResultCallback {
    void onSuccess(Signature signature);

    void onError(ErrorCode errorCode);
}
