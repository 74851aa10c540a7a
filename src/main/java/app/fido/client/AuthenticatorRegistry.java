/*
 * Holds the app's authenticators in two maps keyed by AAID: every registered authenticator, and
 * the subset that passes the licence and readiness checks. The constructor registers a biometric
 * and a local authenticator, each with its own KeyStoreManager. loadAllowedAuthenticators must run
 * before listKeyIds or getAuthenticator, because both read only the allowed map, which is empty
 * until then.
 */
package app.fido.client;

import android.content.Context;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.exception.CGFidoException;
import com.miterio.fidouaf.sdk.config.FidoClientConfig;
import com.miterio.fidouaf.sdk.license.LicenseManager;

import app.fido.keystore.KeyStoreManager;
import app.fido.client.local.LocalAuthenticator;
import app.fingerprint.BiometricUafAuthenticator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticatorRegistry {
    /**
     * Filled in the constructor. A later authenticator with the same AAID would replace the
     * earlier one.
     */
    public final Map<String, AuthenticatorClient> authenticatorsById = new HashMap<>();
    /**
     * Filled only by loadAllowedAuthenticators, and no code here removes entries from it.
     */
    public final Map<String, AuthenticatorClient> allowedAuthenticators = new HashMap<>();

    public AuthenticatorRegistry(Context context, FidoClientConfig config) {
        registerAuthenticators(context, config);
    }

    public final void registerAuthenticators(Context context, FidoClientConfig config) {
        // Register Biometric authenticator
        KeyStoreManager biometricKeyStore = new KeyStoreManager(true);
        BiometricUafAuthenticator biometric = new BiometricUafAuthenticator(context, biometricKeyStore);
        // Copies the biometric settings from the client config onto the authenticator before it is
        // registered.
        biometric.biometricAuthenticator = config.getAuthenticator().getBiometricAuthenticator();
        authenticatorsById.put(biometric.authenticator.aaid, biometric);

        // Register Local authenticator
        KeyStoreManager localKeyStore = new KeyStoreManager(false);
        BaseAuthenticatorClient local = new LocalAuthenticator(context, localKeyStore);
        authenticatorsById.put(local.authenticator.aaid, local);
    }

    public void loadAllowedAuthenticators() throws CGException {
        // Encrypted preferences are set up for every registered authenticator before the licence
        // and readiness pass below.
        for (AuthenticatorClient authenticatorClient : authenticatorsById.values()) {
            authenticatorClient.initEncryptedPrefs();
        }

        for (AuthenticatorClient authenticatorClient : authenticatorsById.values()) {
            // An authenticator is added only if the licence allows its AAID and it reports ready.
            // Otherwise it is silently left out of the allowed map.
            if (LicenseManager.getInstance().isAaidAllowed(authenticatorClient.getAuthenticator().aaid) &&
                    authenticatorClient.isReady()) {
                allowedAuthenticators.put(authenticatorClient.getAuthenticator().aaid, authenticatorClient);
            }
        }
    }

    /**
     * Joins the matches from each allowed authenticator. Duplicates are kept, and the order
     * follows HashMap iteration, so it is not fixed.
     */
    public List<String> listKeyIds(String appId, List<String> keyIds) {
        List<String> result = new ArrayList<>();
        for (AuthenticatorClient authenticator : allowedAuthenticators.values()) {
            result.addAll(authenticator.findKeyIds(appId, keyIds));
        }
        return result;
    }

    public AuthenticatorClient getAuthenticator(String aaid) throws CGFidoException {
        // Throws 25001 for an AAID that is unknown, not allowed, or asked for before
        // loadAllowedAuthenticators has run.
        if (allowedAuthenticators.get(aaid) == null) {
            throw new CGFidoException(25001, "aaid: " + aaid + " authenticator not found");
        }
        return allowedAuthenticators.get(aaid);
    }
}
