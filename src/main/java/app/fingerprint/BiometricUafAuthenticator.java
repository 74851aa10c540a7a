/*
 * Acts as the UAF biometric authenticator. A fixed metadata record describes it to the base
 * client, and isReady reports whether the device can run a strong biometric check. The register
 * and authenticate paths each obtain a keystore Signature, have the user unlock it by biometrics
 * and return it through the base client's callback. From Android P the Signature goes into a
 * BiometricPrompt whose outcome flows through AuthenticationCallbackAdapter into an inner
 * AuthCallback. Earlier versions show FingerprintDialogFragment with a FingerprintManager crypto
 * object. Failures reach the caller as an ErrorCode with an empty message.
 */
package app.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import app.fido.client.tlv.TlvTag;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.Transaction;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.general.msgs.Version;
import com.miterio.fidouaf.sdk.config.authenticator.biometric.BiometricAuthenticator;

import app.fido.client.BaseAuthenticatorClient;
import app.fido.keystore.KeyStoreManager;
import app.fido.keystore.Task;
import app.logging.core.LogManager;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UAF BiometricAuthenticator
 */
public class BiometricUafAuthenticator extends BaseAuthenticatorClient {

    /**
     * Metadata shared by every instance, built once at class load and passed to the base
     * constructor; the numeric fields are stored exactly as given.
     */
    public static final Authenticator authenticatorInfo;

    static {
        List<Version> supportedUafVersions = new ArrayList<>();
        // Versions are listed newest first: 1.1, then 1.0.
        supportedUafVersions.add(new Version((short) 1, (short) 1));
        supportedUafVersions.add(new Version((short) 1, (short) 0));

        List<Short> attestationTypes = new ArrayList<>();
        // Basic surrogate is the only attestation type advertised.
        attestationTypes.add(TlvTag.TAG_ATTESTATION_BASIC_SURROGATE.id);

        authenticatorInfo = new Authenticator();
        authenticatorInfo.title = "Acme Fido UAF Client/Authenticator";
        authenticatorInfo.aaid = "0076#0001";
        authenticatorInfo.description = "Acme UAF Client/Authenticator Combo for Android";
        authenticatorInfo.supportedUAFVersions = supportedUafVersions;
        authenticatorInfo.assertionScheme = "UAFV1TLV";
        authenticatorInfo.authenticationAlgorithm = (short) 2;
        authenticatorInfo.attestationTypes = attestationTypes;
        authenticatorInfo.userVerification = 2L;
        authenticatorInfo.keyProtection = (short) 1;
        authenticatorInfo.matcherProtection = (short) 1;
        authenticatorInfo.attachmentHint = 1L;
        authenticatorInfo.isSecondFactorOnly = false;
        authenticatorInfo.tcDisplay = (short) 1;
        authenticatorInfo.tcDisplayContentType = "text/plain";
        authenticatorInfo.tcDisplayPNGCharacteristics = Collections.emptyList();
        authenticatorInfo.icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAKAAAACgCAIAAAAErfB6AAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAcmSURBVHhe7ZY9iyZFFIU3FMPFQKNBEGHwg41EEDMTzTba0EQzEzEzEDQxMNjEwMRAMBMEwUQQwUjEWDT3I3f/wOthbs3h7K3unu5XDTyc4mHot6q6Pu5zq3puXVzeCcZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5/4Lg5154+d7rb4D7H39C3nzrbXaoVoCerGy8evde9XnplddaU8FBitZa4F12wICtlbDP4ly1nfc//Kg28ulnn3/x5Vd4QM3creC+tBKwc2N7s20B4Jtvv6sHTrSf8wVjEdj5b7//cVoptUP8Hb9PpzV5gONoZhDsrVpZWoeidVucDsEdzdcrLBA7xPTnX34dbUtF+2Odo1Ymeufd90bVVdH+BBON5tOpJQ1e315A67+HcwRjPz/8+NOYc73UGWLQoVAHUTBg9UGZraDmrwcPRvN1WYxdWxWmbh0AYjSaJUtga54CBWvGmAWe9QDhZLMPK5HxVVkFJ49NRDOD1wy2wxTX0hawcS2tcVgw5mixwDYQtbW5sbLqhs23JsLE12ARjF+tWvBK6wZG23XBOlsHwNGwsKppVrCGje0QHjW1OEua85WZweW1c4969FnM4DM4JrjZxd7mDTRG1xUlBUM8J4Hmu06NELSeiMhokzJPOhquz7ceaJSdd+DiNav3EMt8i7TMaMtevHX+CQcEY1eaoRsnkujqN1KBw7b46oywi/SqZxSeP8JvgZbWTdeD1GlK9h+axWuWB1ETEc98C7TMwE/tvDO9DnFAsEZwju8ifAWeWhNRbe1i1BkrtcePKXCA3wIcbo2ajqkDIrh6+df4O5mvWcB7CMPq/0p6i+htjHzS9ewM6VEOCNbjuzPZuU+8i80swig3Z3q8ME5V0iJKuxJG7ZVRCkDRm4avY0A9TCj4yW4Ag2CPinZo12zB+MCiiuTiAZMARV9BwRTsBrA7nR1sXIEb7BWs4d44jkqL4I1FgwXUJU+hnjnsmZ3xXJWVJbpalHKj60EG6DXbpgZ6B7DgFTTpOEjQ6q8z4hl9Fm8RGsXutkOq22eZ//O4kb2CGUEUzN1aF9EI7ikMVntX6/E8alfqqUpTob5tOiae14YCev60VDcdh0nGV3he51tEjWKojZC2BGWZE/FG/kPB3CHTE4M0EPrqg4Kf1Q3pz0zX+w1ocHW3zHcEeu5ZC9CII4IbgtHKFepbtUKt4Su8e9FaNU0SNqV5U4OPH0uCqwPQEJ3xX9g5glvQ1+CHSr+CDY0yK+eYkrVljKqHP8zMEhT45nrK91quNOYVYnnwAegScC4My0q9RTBO+wDj3h4/Nr96mha86vezV7B+eFBunEn781TNMARMYd22RpCMtqtSNbTeMk9zn0ccpRJOJ0LRzFD4Ilc4o4dV6zUdoZBfZa6zflbRzFCY7u2f0J3sFQw0RlgiFLYOip6PtdgB7pkuOQsisjiF/vNS55uHrCUEXtfOLEw4HjsU7GhxnaP5+np88aln715cFuzDQzbfBDoFC9epZxpLXTw2vHg2rpkNDgjWfETBgrBnVCKOCA0eALZaQWfebVw+mviVv3od1TgzmmcVdNbMh0AjyEKRmoUo2BGWjcraCx709Yr+/dsXf966XdQggN3mb6TuiIXrxEpaCmIoLgDoB4J5eYgDgsHiclupTTLv2qlSdDRkiR44vqWfsblUt/Hj4eux0Byqgim0A9bQQrxYeKl+/8jjZffrR5/gIDym8xFcvEVQyQ54ZfGUt4JB9K39HBMMEDJk2WJQsFBkXKkaVeufFsBTXuHjT24G71bNWsHZRZrX89oNpiceZe6GubDsjSijqcw98/TzPL4fPPZkvc4cQreqabRbhLlCsACcCh6JuSAg5x1fcFgwwcZ4kwD8ZBNWzPpStQiiVn0qfHyFQ7HDGujAZegClI11NlrPQvtDMD/AeK5KbrZ2MaPR2OgGWs9io/8ezhcc/hdEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBFtzeedvMPMVn+tkQUgAAAAASUVORK5CYII=";
        authenticatorInfo.supportedExtensionIDs = new ArrayList<>();
    }

    /**
     * Source of the titles and descriptions shown in both prompt paths; created per instance in
     * the constructor.
     */
    public BiometricAuthenticator biometricAuthenticator;

    public BiometricUafAuthenticator(Context appContext, Task crypto) {
        // The base class keeps crypto. The register path later casts it to KeyStoreManager inside
        // a try, so a Task of another type ends in CRYPTO_ERROR rather than an uncaught exception.
        super(appContext, authenticatorInfo, crypto);
        biometricAuthenticator = new BiometricAuthenticator();
    }

    @Override
    public boolean isReady() {
        // isDeviceSecure is true only when a PIN, pattern or password lock is set; without one the
        // method returns false without consulting BiometricManager.
        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isDeviceSecure()) {
            LogManager.debug("安全性驗證已開啟");
            BiometricManager biometricManager = BiometricManager.from(appContext);

            // Asks for strong (Class 3) biometrics, the class able to authorise keystore crypto
            // objects such as the Signature used in both perform methods.
            int status = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);

            /* Fall back to the legacy check when the status cannot be determined */
            if (status == BiometricManager.BIOMETRIC_STATUS_UNKNOWN) {
                status = biometricManager.canAuthenticate();
            }

            // Only BIOMETRIC_SUCCESS yields true; statuses such as no hardware, nothing enrolled
            // or a required security update all fall through to false.
            switch (status) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void performRegister(final String newKeyId,
        final AsmRequest<RegisterIn> asmRequest, AppCompatActivity activity, final BaseAuthenticatorClient.AuthCallback callback) {
        // BiometricPrompt path for API 28 and later; the else branch uses the legacy fingerprint
        // dialog instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On success the Signature, now authorised by the biometric, is taken back out of the
            // result's crypto object. On failure the already mapped code is forwarded and the
            // prompt's message is dropped.
            AuthCallback authCallback = new AuthCallback() {
                @Override
                public void onSucceeded(BiometricPrompt.AuthenticationResult result) {
                    callback.onSignature(result.getCryptoObject().getSignature());
                }

                @Override
                public void onFailed(ErrorCode errorCode, CharSequence errorMsg) {
                    callback.onError(errorCode, "");
                }
            };

            // BiometricPrompt runs its callbacks on this executor, so prompt results reach the
            // caller on a background thread. The errors from the catch blocks below arrive on the
            // calling thread instead.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor,
                new AuthenticationCallbackAdapter(this, authCallback));

            final String registerTitle = biometricAuthenticator.getDisplay().getRegisterTitle();
            final String registerDescription = biometricAuthenticator.getDisplay().getRegisterDescription();

            // Device credentials are disallowed, which makes the negative button text mandatory
            // for the builder. Confirmation is required after a passive biometric match, and no
            // description is shown during registration.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setDeviceCredentialAllowed(
                false).setNegativeButtonText("取消").setConfirmationRequired(true)
                .setTitle(registerTitle).setSubtitle(registerDescription).setDescription(null).build();

            try {
                // The Signature is obtained for the new key and the request's app ID. Wrapping it
                // in the CryptoObject lets the prompt authorise it, and the same object comes back
                // in the success result.
                Signature signature = ((KeyStoreManager) crypto).getSignature(
                    newKeyId, asmRequest.args.appID);
                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));
            } catch (KeyPermanentlyInvalidatedException e) {
                LogManager.error("generate signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.AUTHENTICATOR_ACCESS_DENIED, "");
            } catch (Exception e) {
                LogManager.error("generate signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.CRYPTO_ERROR, "");
            }
        } else {
            // Legacy path: the dialog is configured through its public fields before show, then
            // starts the fingerprint scan itself in onResume and reports through the
            // FingerprintResultCallback set below.
            FingerprintDialogFragment fingerprintDialogFragment = new FingerprintDialogFragment();
            fingerprintDialogFragment.title = biometricAuthenticator.getDisplay().getRegisterTitle();

            // A fresh fragment has no dialog yet, so the title normally reaches the screen when
            // onCreateView reads the title field.
            if (null != fingerprintDialogFragment.getDialog()) {
                fingerprintDialogFragment.getDialog().setTitle(fingerprintDialogFragment.title);
            }

            try {
                Signature signature = ((KeyStoreManager) crypto).getSignature(
                    newKeyId, asmRequest.args.appID);
                // The dialog's fingerprint scan authorises this Signature and hands it back
                // through onSuccess.
                fingerprintDialogFragment.cryptoObject = new FingerprintManager.CryptoObject(signature);

                fingerprintDialogFragment.callback = new FingerprintResultCallback() {
                    @Override
                    public void onSuccess(Signature signature) {
                        callback.onSignature(signature);
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        callback.onError(errorCode, "");
                    }
                };
                // show commits the fragment asynchronously, so the scan begins later in onResume;
                // the catches below cover obtaining the Signature and showing the dialog.
                fingerprintDialogFragment.show(activity.getFragmentManager(), "DIALOG_FRAGMENT_TAG");
            } catch (KeyPermanentlyInvalidatedException e) {
                LogManager.error("generate signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.AUTHENTICATOR_ACCESS_DENIED, "");
            } catch (Exception e) {
                LogManager.error("generate signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.CRYPTO_ERROR, "");
            }
        }
    }

    /**
     * Same flow as performRegister. Here the key comes from keyIDs through getSignatureByKeyIds,
     * and the transaction text is shown to the user.
     */
    @Override
    public void performAuthenticate(final AsmRequest<AuthenticateIn> asmRequest, AppCompatActivity activity,
        final BaseAuthenticatorClient.AuthCallback callback) {
        // Same mapping as in registration, except the prompt's error message is logged with the
        // code before it is dropped.
        AuthCallback authCallback = new AuthCallback() {
            @Override
            public void onSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onSignature(result.getCryptoObject().getSignature());
            }

            @Override
            public void onFailed(ErrorCode errorCode, CharSequence errString) {
                LogManager.error("biometricPrompt auth error: [code]: " + errorCode + " [msg]: " + errString);
                callback.onError(errorCode, "");
            }
        };

        ExecutorService executor = Executors.newSingleThreadExecutor();

        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor,
            new AuthenticationCallbackAdapter(this, authCallback));

        final String transactionText;
        List<Transaction> transactions = asmRequest.args.transaction;

        // Only the first transaction is used: its content is decoded as URL-safe Base64 and read
        // as UTF-8, so "SGk=" yields bytes 0x48 0x69, shown as "Hi". A null or empty list gives an
        // empty text. Invalid Base64 throws IllegalArgumentException here, outside any try block,
        // so it reaches the caller rather than the callback.
        if (transactions != null && !transactions.isEmpty()) {
            /* transaction content is URL-safe Base64 encoded */
            transactionText = new String(Base64.decode(asmRequest.args.transaction.get(0).content,Base64.URL_SAFE), StandardCharsets.UTF_8);
        } else {
            transactionText = "";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final String authenticateTitle = biometricAuthenticator.getDisplay().getAuthenticateTitle();
            final String authenticateDescription = biometricAuthenticator.getDisplay().getAuthenticateDescription();

            // Unlike registration, the decoded transaction text fills the description so the user
            // sees what is being signed.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setDeviceCredentialAllowed(
                false).setNegativeButtonText("取消").setConfirmationRequired(true)
                .setTitle(authenticateTitle).setSubtitle(authenticateDescription).setDescription(transactionText).build();

            try {
                //Get signature.
                Signature signature = getSignatureByKeyIds(
                    asmRequest.args.keyIDs, asmRequest.args.appID);
                // The Signature comes from the base class's getSignatureByKeyIds for the request's
                // keyIDs and app ID, and the prompt authorises it before it is returned on
                // success.
                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));
            } catch (KeyPermanentlyInvalidatedException e) {
                // Same error mapping as registration: an invalidated key gives
                // AUTHENTICATOR_ACCESS_DENIED, anything else CRYPTO_ERROR.
                LogManager.error("get signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.AUTHENTICATOR_ACCESS_DENIED, "");
            } catch (Exception e) {
                LogManager.error("get signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.CRYPTO_ERROR, "");
            }
        } else {
            FingerprintDialogFragment fingerprintDialogFragment = new FingerprintDialogFragment();
            fingerprintDialogFragment.title = biometricAuthenticator.getDisplay().getAuthenticateTitle();

            if (null != fingerprintDialogFragment.getDialog()) {
                fingerprintDialogFragment.getDialog().setTitle(fingerprintDialogFragment.title);
            }

            // The dialog puts this text in its transaction view; an empty string leaves that view
            // blank.
            fingerprintDialogFragment.transactionText = transactionText;
            try {
                Signature signature = getSignatureByKeyIds(
                    asmRequest.args.keyIDs, asmRequest.args.appID);
                fingerprintDialogFragment.cryptoObject = new FingerprintManager.CryptoObject(signature);

                fingerprintDialogFragment.callback = new FingerprintResultCallback() {
                    @Override
                    public void onSuccess(Signature signature) {
                        callback.onSignature(signature);
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        LogManager.error("error: " + errorCode);
                        callback.onError(errorCode, "");
                    }
                };
                // Same fragment tag as in registration; the dialog cancels its scan on pause and
                // starts a new one on resume.
                fingerprintDialogFragment.show(activity.getFragmentManager(), "DIALOG_FRAGMENT_TAG");
            } catch (KeyPermanentlyInvalidatedException e) {
                LogManager.error("generate signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.AUTHENTICATOR_ACCESS_DENIED, "");
            } catch (Exception e) {
                LogManager.error("generate signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.CRYPTO_ERROR, "");
            }
        }
    }

    /**
     * Links AuthenticationCallbackAdapter to the two perform methods. onFailed carries an already
     * mapped ErrorCode and the prompt's message, and onSucceeded the raw result whose crypto
     * object holds the authorised Signature.
     */
    public interface AuthCallback {
        void onSucceeded(BiometricPrompt.AuthenticationResult result);

        void onFailed(ErrorCode errorCode, CharSequence errorMsg);
    }

}
