/*
 * Manages app-scoped signing keys in the Android KeyStore. Each entry's alias is a fixed prefix
 * plus an unpadded base64url SHA256 of the app ID, then a colon and the key ID. listKeyIds maps
 * stored aliases back to key IDs, and deleteKey removes matching entries. Signing takes two calls
 * in order: getSignature prepares a SHA256withECDSA signer for one key, then signData feeds bytes
 * into it. Most failures are logged and become an empty list or null; getSignature throws instead.
 */
package app.fido.keystore;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import app.logging.core.LogManager;

public class KeyStoreManager implements Task {
    public final boolean useAuth;

    public KeyStoreManager(boolean userAuthenticationRequired) {
        this.useAuth = userAuthenticationRequired;
    }

    /**
     * With no keyID list, returns the key ID part of every alias that carries the app's prefix.
     * Otherwise it returns only the requested IDs that exist in the store. Any failure yields an
     * empty list.
     */
    public List<String> listKeyIds(String appid, List<String> keyID) {
        try {
            LogManager.debug("getStoredKeyIds out appId: " + appid);
            LogManager.debug("getStoredKeyIds out keyIds: " + keyID);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android KeyStore must be loaded before it is read; it takes no stream or
            // password.
            keyStore.load(null);
            List<String> storedAliases = Collections.list(keyStore.aliases());

            LogManager.debug("storedAliases: "+storedAliases);

            if (keyID == null || keyID.isEmpty()) {
                String aliasPrefix = getAliasPrefix(appid);
                if (aliasPrefix == null) {
                    return Collections.emptyList();
                }

                ArrayList<String> list = new ArrayList<>();
                for(String alias : storedAliases) {
                    if (alias.startsWith(aliasPrefix)) {
                        // The prefix contains no colon, because unpadded base64url never produces
                        // one, so index 1 is the text after prefix and colon.
                        list.add(alias.split(":")[1]);
                    }
                }
                return list;
            }

            ArrayList<String> aliases = new ArrayList<>();

            for (String handle : keyID) {
                // Duplicate handles are skipped so each requested key can match at most once; for
                // example, [a, a] gives the single alias prefix:a.
                if (!aliases.contains(buildKeyAlias(appid, handle))) {
                    aliases.add(buildKeyAlias(appid, handle));
                }
            }

            LogManager.debug("keyAliases: "+aliases);
            ArrayList<String> ids = new ArrayList<>();
            // The outer loop runs over stored aliases, so results follow keystore order, not the
            // order of keyID.
            for (String alias : storedAliases){
                for (String keyAlias: aliases) {
                    if (alias.equals(keyAlias)) {
                        ids.add(alias.split(":")[1]);
                    }
                }
            }
            return ids;
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.error("get stored key id fail: " + e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns prefix:keyId, or null when the hash cannot be computed; every caller here treats
     * null as no key.
     */
    public String buildKeyAlias(String appId, String keyId) {
        String aliasPrefix = getAliasPrefix(appId);
        if (aliasPrefix != null) {
            return aliasPrefix + ":" + keyId;
        }
        return null;
    }

    /**
     * KeyPermanentlyInvalidatedException is rethrown with its type kept. Every other failure, a
     * missing alias included, is rewrapped as a plain Exception with the cause's message.
     */
    public Signature getSignature(String keyId, String appid) throws Exception {
        try {
            String keyAlias = buildKeyAlias(appid, keyId);
            if (keyAlias == null) {
                LogManager.error("can't find key alias when generate signature for crypto object keyId: " + keyId + " and appId: " + appid);
                throw new Exception("can't find key alias when generate signature for crypto object");
            }
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Android KeyStore entries are read with a null protection parameter. A missing alias
            // makes getEntry return null, which then fails at getPrivateKey and lands in the
            // generic catch.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKeyEntry.getPrivateKey());
            return signature;
        } catch (KeyPermanentlyInvalidatedException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.error("could not generate signature for crypto object keyId: " + keyId + " and appId: " + appid + " " + e);
            throw new Exception("could not generate signature for crypto object: " + e.getMessage());
        }
    }

    public final String getAliasPrefix(String appId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            digest.update(appId.getBytes());
            // For a 32-byte digest this gives cg_authenticator_ followed by 43 characters.
            // URL_SAFE uses - and _ in place of + and /.
            return "cg_authenticator_" + Base64.encodeToString(digest.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            LogManager.error("AppID hash could not be generated: " + e);
            return null;
        }
    }

    /**
     * Returns silently when no alias can be built; any error is logged, not thrown.
     */
    public void deleteKey(String keyId, String appid) {
        try {
            String keyAlias = buildKeyAlias(appid, keyId);
            if (keyAlias == null) {
                return;
            }
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith(keyAlias)) {
                    keyStore.deleteEntry(alias);
                }
            }
        } catch (Exception e) {
            LogManager.error("Could not delete key with keyId: " + keyId + " and appId: " + appid + " " + e);
        }
    }

    /**
     * The signer must already be initialised by getSignature. Returns the signature bytes, which
     * Java encodes as DER for ECDSA, or null on any failure.
     */
    public byte[] signData(byte[] signedData, Signature signature) {
        try {
            signature.update(signedData);
            return signature.sign();
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.error("could not generate signature" + e);
            return null;
        }
    }

}
