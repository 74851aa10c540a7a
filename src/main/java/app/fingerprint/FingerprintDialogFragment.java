/*
 * Shows a non-cancelable fingerprint dialog used before Android P. The caller fills title,
 * transactionText, cryptoObject and callback before show. onCreateView builds the views and a
 * FingerprintAuthCallback helper, passing this fragment as its DialogCallback. onResume starts a
 * FingerprintManager scan, which onPause cancels, and cancel or missing enrolment is reported here
 * through callback.
 */
package app.fingerprint;

import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.miterio.fidouaf.R;
import com.miterio.fidouaf.client.ErrorCode;

public class FingerprintDialogFragment extends DialogFragment implements TextView.OnEditorActionListener, FingerprintAuthCallback.DialogCallback {

    // Views
    public View fingerprintContainer;
    public Button cancelButton;
    public FingerprintAuthCallback helper;

    public String title;
    public String transactionText = "";
    public FingerprintManager.CryptoObject cryptoObject;
    /**
     * Dereferenced without a null check by the cancel button and onResume, so it must be set
     * before show.
     */
    public FingerprintResultCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Do not create a new Fragment when the Activity is re-created such as orientation changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        // Back presses and outside touches do not close the dialog, leaving the cancel button or a
        // scan result as the only exits.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing or empty title falls back to the default string.
        if (title == null || "".equals(title)){
            title = getString(R.string.finger_auth);
        }
        getDialog().setTitle(title);
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before reporting, so the caller gets USER_CANCELLED after the dialog
                // is gone; removing the fragment runs onPause, which cancels the scan.
                dismiss();
                callback.onError(ErrorCode.USER_CANCELLED);
            }
        });
        TextView transactionTextView = v.findViewById(R.id.transaction_textView);
        transactionTextView.setText(transactionText);

        fingerprintContainer = v.findViewById(R.id.fingerprint_container);

        fingerprintContainer.setVisibility(View.VISIBLE);
        // The helper is created here, so onPause and onResume rely on onCreateView having run
        // first, which the fragment lifecycle ensures.
        helper = new FingerprintAuthCallback(getActivity()
                , (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE)
                , v.findViewById(R.id.fingerprint_icon)
                , v.findViewById(R.id.fingerprint_status)
                , this
        );

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != helper.cancellationSignal) {
            // The helper is flagged as cancelled before its signal is cancelled and cleared; a
            // cancelled CancellationSignal cannot be reused, so onResume creates a new one.
            helper.cancelled = true;
            helper.cancellationSignal.cancel();
            helper.cancellationSignal = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean fingerprintAuth = false;

        if (helper.fingerprintManager.isHardwareDetected() && helper.fingerprintManager.hasEnrolledFingerprints()) {
            fingerprintAuth = true;
        }

        // Without fingerprint hardware or an enrolled finger, the dialog closes at once and
        // reports USER_NOT_ENROLLED.
        if (!fingerprintAuth) {
            dismiss();
            callback.onError(ErrorCode.USER_NOT_ENROLLED);
            return;
        }

        if (helper.fingerprintManager.isHardwareDetected() && helper.fingerprintManager.hasEnrolledFingerprints()) {
            CancellationSignal cancellationSignal = new CancellationSignal();
            helper.cancellationSignal = cancellationSignal;
            helper.cancelled = false;
            // Each resume starts a fresh scan with the caller's crypto object, passing flags 0 and
            // no handler; results go to helper.
            helper.fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, helper, null);
            helper.icon.setImageResource(R.drawable.ic_fp_40px);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes only the GO action; any other action returns false for default handling.
        if (EditorInfo.IME_ACTION_GO == actionId) {
            return true;
        }
        return false;
    }
}
