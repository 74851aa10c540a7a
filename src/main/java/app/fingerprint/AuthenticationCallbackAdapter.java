/*
 * Turns BiometricPrompt outcomes into the UAF client's own callback. Terminal errors are mapped to
 * ErrorCode values, logged and passed to onFailed, while a success is logged and handed to
 * onSucceeded with the raw result.
 */
package app.fingerprint;

import androidx.biometric.BiometricPrompt;

import com.miterio.fidouaf.client.ErrorCode;

import app.logging.core.LogManager;

public class AuthenticationCallbackAdapter extends BiometricPrompt.AuthenticationCallback {

    /**
     * Receives every mapped error and every success; it is set once in the constructor.
     */
    public final BiometricUafAuthenticator.AuthCallback callback;

    public AuthenticationCallbackAdapter(final BiometricUafAuthenticator authenticator, final BiometricUafAuthenticator.AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errorMsg) {
        super.onAuthenticationError(errorCode, errorMsg);

        ErrorCode error;

        // Several prompt codes collapse into one value: ERROR_USER_CANCELED and
        // ERROR_NEGATIVE_BUTTON (the prompt's cancel button) both become USER_CANCELLED. Any code
        // not listed falls to UNKNOWN.
        switch (errorCode) {
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                error = ErrorCode.USER_CANCELLED;
                break;
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                error = ErrorCode.USER_NOT_ENROLLED;
                break;
            case BiometricPrompt.ERROR_TIMEOUT:
                error = ErrorCode.USER_NOT_RESPONSIVE;
                break;
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                error = ErrorCode.USER_LOCKOUT;
                break;
            case BiometricPrompt.ERROR_NO_SPACE:
                error = ErrorCode.INSUFFICIENT_AUTHENTICATOR_RESOURCES;
                break;
            default:
                error = ErrorCode.UNKNOWN;
                break;

        }

        LogManager.error("biometric authentication error return status code: " + error.id);

        callback.onFailed(error, errorMsg);
    }

    @Override
    public void onAuthenticationFailed() {
        // BiometricPrompt calls this when a biometric was read but not recognised, and the prompt
        // stays open for another try. This path only logs, so the callback hears just the terminal
        // error or the success.
        super.onAuthenticationFailed();
        LogManager.error("biometric authentication failed return status code: " + ErrorCode.AUTHENTICATOR_ACCESS_DENIED);
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        LogManager.info("biometric authentication succeeded return status code: " + ErrorCode.NO_ERROR);
        callback.onSucceeded(result);
    }
}
