/*
 * Drives the fingerprint prompt's icon and message text through Android's authentication callbacks
 * and hands the outcome to the owning dialog. Errors and failed matches show a warning that
 * reverts to the hint after 1.6 seconds, and success shows a confirmation. After a further delay,
 * fatal errors and success dismiss the dialog and report to its callback, either as an ErrorCode
 * or as the Signature unlocked by authentication. cancellationSignal and cancelled are shared with
 * the dialog's helper, and cancelling through that signal sets cancelled so the error it triggers
 * is ignored.
 */
package app.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterio.fidouaf.R;
import com.miterio.fidouaf.client.ErrorCode;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    public final FingerprintManager fingerprintManager;
    public final ImageView icon;
    public final TextView errorText;
    public final DialogCallback callback;
    /**
     * Only ever cleared to null here, so the code that starts authentication must assign it for
     * the error path to cancel anything.
     */
    public CancellationSignal cancellationSignal;
    public boolean cancelled;
    /**
     * Restores the hint colour, text and icon. showError posts it, and success removes it so it
     * can't overwrite the success state.
     */
    public Runnable hintResetTask = new Runnable() {
        @Override
        public void run() {
            errorText.setTextColor(
                    errorText.getResources().getColor(R.color.hint_color, null));
            errorText.setText(
                    errorText.getResources().getString(R.string.fingerprint_hint));
            icon.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    public FingerprintAuthCallback(Context context, FingerprintManager fingerprintManager,
            ImageView icon, TextView errorText, DialogCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.errorText = errorText;
        this.callback = callback;
    }
    public final void showError(CharSequence error) {
        icon.setImageResource(R.drawable.ic_fingerprint_error);
        errorText.setText(error);
        errorText.setTextColor(
                errorText.getResources().getColor(R.color.warning_color, null));
        // Removing before posting restarts the 1600 ms timer. After two errors 1 s apart, the hint
        // returns 1.6 s after the second error, not the first.
        errorText.removeCallbacks(hintResetTask);
        errorText.postDelayed(hintResetTask, 1600);
    }

    @Override
    public void onAuthenticationError(final int errorMsgId, CharSequence errString) {
        // Errors raised by our own cancellation are not reported.
        if (!cancelled) {
            showError(errString);
            // Report the error once the message has been shown for a while.
            icon.postDelayed(new Runnable() {
                @Override public void run() {
                    // The callback passed in must be a FingerprintDialogFragment; any other type fails
                    // here with a ClassCastException.
                    FingerprintDialogFragment dialog = (FingerprintDialogFragment) callback;
                    FingerprintAuthCallback authCallback = dialog.helper;
                    CancellationSignal signal = authCallback.cancellationSignal;
                    // cancelled is set before cancel() so the error raised by the cancellation
                    // itself is not reported. Clearing the signal makes a second pass skip this
                    // block.
                    if (signal != null) {
                        authCallback.cancelled = true;
                        signal.cancel();
                        authCallback.cancellationSignal = null;
                    }
                    dialog.dismiss();
                    ErrorCode code;
                    // Both temporary and permanent lockout become USER_LOCKOUT, and missing
                    // enrolment and missing hardware both become USER_NOT_ENROLLED. Any code not
                    // listed becomes UNKNOWN.
                    switch (errorMsgId) {
                        case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                            code = ErrorCode.USER_NOT_RESPONSIVE;
                            break;
                        case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
                            code = ErrorCode.INSUFFICIENT_AUTHENTICATOR_RESOURCES;
                            break;
                        case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                        case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                            code = ErrorCode.USER_LOCKOUT;
                            break;
                        case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
                            code = ErrorCode.USER_CANCELLED;
                            break;
                        case FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS:
                        case FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT:
                            code = ErrorCode.USER_NOT_ENROLLED;
                            break;
                        default:
                            code = ErrorCode.UNKNOWN;
                            break;
                    }
                    dialog.callback.onError(code);
                }
            }, 1600);
        }
    }
    @Override
    public void onAuthenticationFailed() {
        // A failed match is not fatal: the framework keeps listening, so only the message changes
        // and the dialog stays open.
        showError(icon.getResources().getString(R.string.fingerprint_not_recognized));
    }
    @Override
    public void onAuthenticationHelp(final int helpMsgId, CharSequence helpString) {
        // Help messages leave the icon and text unchanged.
        icon.postDelayed(new Runnable() {
            @Override public void run() {
                // Do nothing
            }
        }, 1300);
    }

    @Override
    public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
        // Cancels a pending hint reset from an earlier failed attempt so it cannot replace the
        // success message.
        errorText.removeCallbacks(hintResetTask);

        icon.setImageResource(R.drawable.ic_fingerprint_success);
        errorText.setTextColor(
                errorText.getResources().getColor(R.color.success_color, null));
        errorText.setText(
                errorText.getResources().getString(R.string.fingerprint_success));
        icon.postDelayed(new Runnable() {
            @Override public void run() {
                FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();
                FingerprintDialogFragment dialog = (FingerprintDialogFragment) callback;
                dialog.dismiss();
                // Authentication must have been started with a CryptoObject that carries a
                // Signature; otherwise success is reported as CRYPTO_ERROR.
                if (cryptoObject != null && cryptoObject.getSignature() != null) {
                    dialog.callback.onSuccess(cryptoObject.getSignature());
                } else {
                    dialog.callback.onError(ErrorCode.CRYPTO_ERROR);
                }
            }
        }, 1300);
    }

    /**
     * Declares no methods; the code above casts the callback to FingerprintDialogFragment to reach
     * that dialog's own callback.
     */
    public interface DialogCallback {
    }
}
