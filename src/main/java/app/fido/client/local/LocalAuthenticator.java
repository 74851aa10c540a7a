/*
 * Gives the base authenticator client fixed metadata and two operations. Each operation resolves a
 * Signature inside a lambda and passes it through handOn, the one place where key store failures
 * become callback errors. isReady tests only that the AndroidKeyStore loads. The metadata object
 * is built once in the static block and shared by all instances through the base constructor.
 */
package app.fido.client.local;

import android.content.Context;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.appcompat.app.AppCompatActivity;

import app.fido.client.tlv.TlvTag;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.general.msgs.Version;

import app.fido.client.BaseAuthenticatorClient;
import app.fido.keystore.KeyStoreManager;
import app.fido.keystore.Task;
import app.fingerprint.BiometricUafAuthenticator;
import app.logging.core.LogManager;

import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * UAF authenticator without user verification: its keys need no user authentication, so the
 * Signature goes to the callback with no prompt.
 */
public class LocalAuthenticator extends BaseAuthenticatorClient {

    /**
     * Metadata shared by every instance, built as BiometricUafAuthenticator.authenticatorInfo under
     * its own aaid, with USER_VERIFY_NONE and no transaction display.
     */
    public static final Authenticator authenticatorInfo;

    static {
        // Versions are listed newest first: 1.1, then 1.0.
        List<Version> supportedUafVersions = new ArrayList<>();
        supportedUafVersions.add(new Version((short) 1, (short) 1));
        supportedUafVersions.add(new Version((short) 1, (short) 0));

        List<Short> attestationTypes = new ArrayList<>();
        // The only attestation type offered, the surrogate basic block that RegisterAsmBuilder
        // writes.
        attestationTypes.add(TlvTag.TAG_ATTESTATION_BASIC_SURROGATE.id);

        authenticatorInfo = new Authenticator();
        authenticatorInfo.title = "Acme Local UAF Authenticator";
        authenticatorInfo.aaid = "0076#0002";
        authenticatorInfo.description = "Acme UAF Authenticator without user verification for Android";
        authenticatorInfo.supportedUAFVersions = supportedUafVersions;
        authenticatorInfo.assertionScheme = "UAFV1TLV";
        // Algorithm 2 matches the value RegisterAsmBuilder writes into the assertion info.
        authenticatorInfo.authenticationAlgorithm = (short) 2;
        authenticatorInfo.attestationTypes = attestationTypes;
        authenticatorInfo.userVerification = 0x200L;
        authenticatorInfo.keyProtection = (short) 1;
        authenticatorInfo.matcherProtection = (short) 1;
        authenticatorInfo.attachmentHint = 1L;
        authenticatorInfo.isSecondFactorOnly = false;
        authenticatorInfo.tcDisplay = (short) 0;
        // The same vendor icon as the biometric authenticator.
        authenticatorInfo.icon = BiometricUafAuthenticator.authenticatorInfo.icon;
        // An empty list, not null, so the metadata carries no extension IDs.
        authenticatorInfo.supportedExtensionIDs = new ArrayList<>();
    }

    /**
     * crypto must be a KeyStoreManager built without user authentication.
     */
    public LocalAuthenticator(Context appContext, Task crypto) {
        // Every instance passes the same static object, so changing a metadata field affects them
        // all.
        super(appContext, authenticatorInfo, crypto);
    }

    /**
     * Ready whenever the AndroidKeyStore can be loaded.
     */
    @Override
    public boolean isReady() {
        try {
            // This only opens the key store; true says nothing about whether a key exists for any
            // keyID.
            KeyStore.getInstance("AndroidKeyStore").load(null);
            return true;
        } catch (Exception e) {
            LogManager.error("key store fail: " + e.getMessage());
            return false;
        }
    }

    /**
     * Hands the Signature for newKeyId to callback at once.
     */
    @Override
    public void performRegister(final String newKeyId,
        final AsmRequest<RegisterIn> asmRequest, AppCompatActivity activity, final AuthCallback callback) {
        // The lambda defers the cast and getSignature until handOn calls it. A crypto that is not
        // a KeyStoreManager, or a key store failure, therefore becomes a callback error instead of
        // a thrown exception.
        handOn(() -> ((KeyStoreManager) crypto).getSignature(newKeyId, asmRequest.args.appID), callback);
    }

    /**
     * Same as performRegister, with the key found from keyIDs through getSignatureByKeyIds.
     */
    @Override
    public void performAuthenticate(final AsmRequest<AuthenticateIn> asmRequest, AppCompatActivity activity,
        final AuthCallback callback) {
        // The choice among the request's keyIDs happens inside getSignatureByKeyIds, also within
        // the lambda, so its failures map the same way.
        handOn(() -> getSignatureByKeyIds(asmRequest.args.keyIDs, asmRequest.args.appID), callback);
    }

    /**
     * A permanently invalidated key reports AUTHENTICATOR_ACCESS_DENIED, and any other key failure
     * reports CRYPTO_ERROR. The Signature is taken first, so a failure inside the callback is not
     * reported as a key failure.
     */
    private static void handOn(Callable<Signature> signatureSource, AuthCallback callback) {
        Signature signature;
        try {
            signature = signatureSource.call();
        } catch (KeyPermanentlyInvalidatedException e) {
            LogManager.error("get signature fail: " + e.getMessage());
            callback.onError(ErrorCode.AUTHENTICATOR_ACCESS_DENIED, "");
            return;
        } catch (Exception e) {
            LogManager.error("get signature fail: " + e.getMessage());
            // Everything else, runtime exceptions included, becomes CRYPTO_ERROR, and the message
            // argument is always empty.
            callback.onError(ErrorCode.CRYPTO_ERROR, "");
            return;
        }
        // A null Signature returned without an exception still reaches onSignature.
        callback.onSignature(signature);
    }
}
