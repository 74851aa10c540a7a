/*
 * Describes which authenticators a policy accepts. isValid checks that the criteria form a
 * consistent combination, and matchesAuthenticator compares each set field with the Authenticator
 * that an AuthenticatorClient reports. A null field adds no condition. A list field matches only
 * when it holds exactly one entry equal to the authenticator's value. Key ids are checked against
 * the client's key store for the given app id, and exts take no part in matching.
 */
package com.miterio.fidouaf.client.msgs;

import app.fido.client.AuthenticatorClient;
import app.fido.keystore.Json;
import app.logging.core.LogManager;

import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.general.msgs.Extension;
import com.google.gson.Gson;

import java.util.List;

public class MatchCriteria {
    public List<String> aaid;
    public List<String> keyIDs;
    public List<String> vendorID;
    public Long userVerification;
    public List<Short> attestationTypes;
    public List<Short> authenticationAlgorithms;
    public List<Extension> exts;
    public Short keyProtection;
    public Short matcherProtection;
    public Long attachmentHint;
    public Short tcDisplay;
    public List<String> assertionSchemes;
    public Short authenticatorVersion;

    @Override
    public String toString() {
        return "MatchCriteria{" +
                "aaid=" + aaid +
                ", vendorID=" + vendorID +
                ", keyIDs=" + keyIDs +
                ", userVerification=" + userVerification +
                ", keyProtection=" + keyProtection +
                ", matcherProtection=" + matcherProtection +
                ", attachmentHint=" + attachmentHint +
                ", tcDisplay=" + tcDisplay +
                ", authenticationAlgorithms=" + authenticationAlgorithms +
                ", assertionSchemes=" + assertionSchemes +
                ", attestationTypes=" + attestationTypes +
                ", authenticatorVersion=" + authenticatorVersion +
                ", exts=" + exts +
                '}';
    }

    /**
     * Runs its checks in a fixed order and returns false at the first one that fails; true means
     * every rule passed.
     */
    public Boolean isValid() {
        // extension ids must be 1..32 characters long
        if (exts != null) {
            for (Extension extension : exts) {
                if (extension.id.length() > 32 || extension.id.isEmpty()) {
                    return false;
                }
            }
        }
        // without aaid, both authenticationAlgorithms and assertionSchemes are required
        if (aaid == null && (authenticationAlgorithms == null || assertionSchemes == null)) {
            // For example, a null aaid with assertionSchemes set but authenticationAlgorithms null
            // fails here.
            return false;
        }
        // aaid excludes the other identifying criteria
        if (aaid != null && (vendorID != null || authenticationAlgorithms != null || assertionSchemes != null
                || attestationTypes != null)) {
            // An aaid together with attestationTypes, or with any of the three fields named, fails
            // even when the values agree with the aaid.
            return false;
        }
        // Every key id must pass Json.isValidBase64Url; an empty list passes.
        if (keyIDs != null) {
            for (String keyId : keyIDs) {
                if (!Json.isValidBase64Url(keyId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares the criteria field by field and returns false at the first mismatch. Any exception
     * thrown by getAuthenticator or hasKeyInKeyStore reaches the caller.
     */
    public Boolean matchesAuthenticator(AuthenticatorClient client, String appId, Boolean excludeAbsentKeys) throws Exception {
        Authenticator authenticator = client.getAuthenticator();
        Gson gson = new Gson();
        LogManager.debug("Authenticator: " + gson.toJson(authenticator));
        LogManager.debug("matchesAuthenticator: " + this.toString());
        // aaid must be a one-element list equal to the authenticator's aaid; a two-element list
        // fails even if it contains the right value.
        if (aaid != null && (aaid.size() != 1 || !aaid.get(0).equals(authenticator.aaid))) {
            LogManager.debug("matchesAuthenticator aaid not match: m:" + aaid + " a:" + authenticator.aaid);
            return false;
        }
        // An empty vendorID list also fails here; without this check, get(0) below would throw.
        if (vendorID != null && vendorID.size() != 1) {
            return false;
        }
        // The vendor part is the aaid text before the first '#'. For an aaid "ABCD#0001", vendorID
        // must be ["ABCD"]; an aaid without '#' is compared whole.
        if (vendorID != null && !vendorID.get(0).equals(authenticator.aaid.split("#")[0])) {
            return false;
        }
        // These scalar checks use equals, so a null value on the authenticator side counts as a
        // mismatch.
        if (userVerification != null && !userVerification.equals(authenticator.userVerification)) {
            return false;
        }
        if (keyProtection != null && !keyProtection.equals(authenticator.keyProtection)) {
            return false;
        }
        if (matcherProtection != null && !matcherProtection.equals(authenticator.matcherProtection)) {
            return false;
        }
        if (attachmentHint != null && !attachmentHint.equals(authenticator.attachmentHint)) {
            return false;
        }
        if (tcDisplay != null && !tcDisplay.equals(authenticator.tcDisplay)) {
            return false;
        }
        if (authenticationAlgorithms != null && authenticationAlgorithms.size() != 1) {
            return false;
        }
        // Both values are unboxed and compared as numbers, so a criteria value of 1 matches an
        // authenticator value of 1 whatever its boxed type.
        if (authenticationAlgorithms != null && authenticationAlgorithms.get(0).shortValue() != authenticator.authenticationAlgorithm.intValue()) {
            return false;
        }
        if (assertionSchemes != null && assertionSchemes.size() != 1) {
            return false;
        }
        if (assertionSchemes != null && !assertionSchemes.get(0).equals(authenticator.assertionScheme)) {
            return false;
        }
        if (attestationTypes != null && attestationTypes.size() != 1) {
            return false;
        }
        // Only the first of the authenticator's attestation types is compared.
        if (attestationTypes != null && attestationTypes.get(0).shortValue() != authenticator.attestationTypes.get(0).intValue()) {
            return false;
        }
        // This rejects only when excludeAbsentKeys is true and hasKeyInKeyStore returns false. The
        // key store lookup runs before the flag is tested, so it still runs when the flag is
        // false.
        if (keyIDs != null && !client.hasKeyInKeyStore(appId, keyIDs) && excludeAbsentKeys) {
            return false;
        }
        return true;
    }
}
