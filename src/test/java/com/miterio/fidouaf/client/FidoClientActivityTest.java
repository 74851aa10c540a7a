/*
 * Runs UAF registration, authentication, deregistration, discovery and policy checks through
 * CgFidoClient, with the licence already passed for the single aaid LOCAL, and waits through
 * Host.await while the screen works. Requests are built as JSON text by message, policy and
 * criteria. checkAssertion unpacks responses by walking their TLV blocks with tlv and u16, and
 * verifies each signature with the public key taken from the first registration it checks. The key
 * field carries that public key from one operation to the next, so a registration has to run
 * before the authentication it verifies.
 */
package com.miterio.fidouaf.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miterio.cgfido_flutter.Host;
import androidx.appcompat.app.AppCompatActivity;

import app.fido.client.ResponseCallback;
import app.fido.client.local.LocalAuthenticator;
import app.fido.keystore.KeyStoreManager;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.sdk.AvailableAuthenticator;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.CheckPolicyCallback;
import com.miterio.fidouaf.sdk.CheckPolicyResult;
import com.miterio.fidouaf.sdk.DiscoverCallback;
import com.miterio.fidouaf.sdk.DiscoverResult;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.miterio.fidouaf.sdk.UafOperationWithoutAaidCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fido.client.FidoClientUtil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The UAF client screen as CgFidoClient starts it, and the CgFidoClient calls around a registration.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoClientActivityTest {
    /**
     * The one aaid allowed by the licence set in setUp, also the key under which the test installs
     * its local authenticator.
     */
    private static final String LOCAL = "0076#0002";
    /**
     * An aaid the licence does not allow, so a policy naming only it matches no authenticator.
     */
    private static final String UNKNOWN = "0076#0009";
    private CgFidoClient client;
    private String facetId;
    /**
     * Taken from the first registration checkAssertion sees and used for every later signature
     * check; setting it to null makes the next registration supply a new key.
     */
    private PublicKey key;
    /**
     * Set by the callbacks and polled by await for non-null, so it is cleared before each
     * operation.
     */
    private String outcome;
    private UafOperationResult result;

    @Before
    public void setUp() throws Exception {
        // A fresh activity and licence for each test, with only LOCAL allowed.
        Host.passLicence(Host.start(), LOCAL);
        client = CgFidoClient.getInstance(RuntimeEnvironment.getApplication());
        // When a request's appID is empty, the responses must carry this value as both appID and
        // facetID.
        facetId = FidoClientUtil.getFacetID(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registerAuthenticateAndDeregisterAKey() throws Exception {
        // No aaid given: the screen takes the allowed authenticator the policy prefers.
        operate(message("Reg", "", "\"username\":\"alice\"," + policy("{\"aaid\":[\"" + UNKNOWN + "\"]}", criteria(null))), null);
        // The aaid-less callback reports the aaid it chose, so the outcome is complete, the aaid
        // used, then error code 0.
        assertEquals("registration without aaid", "complete " + LOCAL + " 0", outcome);
        assertEquals("result type and component", "UAF_OPERATION_RESULT " + client.componentName, result.uafType + " " + result.componentName);
        // The signed block's 0x2E09 value is the key ID, kept base64url-encoded without padding,
        // the form requests and criteria use.
        String keyId = encode(checkAssertion("Reg", 0x3E01, 0x3E03).get(0x2E09));
        assertEquals("getUserRegisteredAuthenticatorList under the facet ID", "[" + LOCAL + "]", aaids(client.getUserRegisteredAuthenticatorList(facetId, "alice")));

        // An authentication request bound to the new key ID under the facet ID; it is reused after
        // deregistration to show that it then fails.
        String auth = message("Auth", facetId, policy(criteria(keyId)));
        assertEquals("getRegisteredAuthenticatorList", "[" + LOCAL + "]", aaids(client.getRegisteredAuthenticatorList(auth)));
        // context() parses each message's context string and prints it compactly, so the
        // comparison is on JSON text in field order.
        assertEquals("builders: context as a JSON string",
                "{\"username\":\"alice\"} {\"username\":\"alice\"} {\"username\":\"alice\",\"transaction\":\"t\"} {\"username\":\"alice\",\"keyIDs\":\"" + keyId + "\"}",
                context(client.createRegisterRequestMessage("alice")) + " " + context(client.createAuthenticateRequestMessage("alice")) + " "
                        + context(client.createAuthenticateRequestMessage("alice", "t")) + " " + context(client.createDeRegisterRequestMessage(facetId, "alice", LOCAL)));

        operate(auth, LOCAL);
        assertEquals("authentication", "complete 0", outcome);
        // key still holds the registration's public key, so the signature check in checkAssertion
        // passes only if the registered key signed.
        assertEquals("authentication signs with the registered key", keyId, encode(checkAssertion("Auth", 0x3E02, 0x3E04).get(0x2E09)));

        operate(message("Dereg", "", "\"authenticators\":[{\"aaid\":\"" + LOCAL + "\",\"keyID\":\"" + keyId + "\"}]"), LOCAL);
        assertEquals("deregistration", "complete 0", outcome);
        assertEquals("registrations after deregistration", "[]", aaids(client.getUserRegisteredAuthenticatorList(facetId, "alice")));
        operate(auth, LOCAL);
        // With the key deregistered, the same request finds no suitable authenticator.
        assertEquals("authentication after deregistration", "failed " + ErrorCode.NO_SUITABLE_AUTHENTICATOR.id, outcome);
        try {
            client.createDeRegisterRequestMessage(facetId, "alice", LOCAL);
            fail("createDeRegisterRequestMessage for an unregistered user");
        } catch (CGException e) {
            assertEquals("createDeRegisterRequestMessage for an unregistered user", 25503, e.code);
        }
    }

    @Test
    public void discoverAndPolicyChecksAnswer() throws Exception {
        client.discover(new DiscoverCallback() {
            public void onDiscoverComplete(DiscoverResult r) {
                outcome = "complete " + r.errorCode + " " + r.uafType + " " + r.componentName + " " + aaids(r.discoveryData);
            }

            public void onDiscoverFailed(DiscoverResult r) {
                outcome = "failed " + r.errorCode;
            }
        });
        // discover answers through its callback, so the test waits on outcome just as it does for
        // operations.
        Host.await(() -> outcome != null);
        assertEquals("discover", "complete 0 DISCOVER_RESULT " + client.componentName + " [" + LOCAL + "]", outcome);

        List<String> answers = new ArrayList<>();
        // LOCAL is allowed and UNKNOWN is not. The first must pass the check and list LOCAL as
        // available; the second must fail with NO_SUITABLE_AUTHENTICATOR and list nothing.
        for (String aaid : new String[]{LOCAL, UNKNOWN}) {
            // Cleared on each pass so await waits for this check's answer rather than the previous
            // one.
            outcome = null;
            String reg = message("Reg", "", policy("{\"aaid\":[\"" + aaid + "\"]}"));
            client.checkPolicy(reg, new CheckPolicyCallback() {
                public void onCheckPolicyComplete(CheckPolicyResult r) {
                    outcome = "complete " + r.errorCode + " " + r.uafType;
                }

                public void onCheckPolicyFailed(CheckPolicyResult r) {
                    outcome = "failed " + r.errorCode + " " + r.uafType;
                }
            });
            Host.await(() -> outcome != null);
            answers.add(outcome + " " + aaids(client.getAvailableAuthenticatorList(reg)));
        }
        assertEquals("checkPolicy and getAvailableAuthenticatorList for the local and an unknown aaid",
                "[complete 0 CHECK_POLICY_RESULT [" + LOCAL + "], failed " + ErrorCode.NO_SUITABLE_AUTHENTICATOR.id + " CHECK_POLICY_RESULT []]",
                answers.toString());
    }

    @Test
    public void aPolicyKeepsOutADisallowedKeyAndADisallowedAuthenticator() throws Exception {
        operate(message("Reg", "", "\"username\":\"alice\"," + policy(criteria(null))), LOCAL);
        String alice = encode(checkAssertion("Reg", 0x3E01, 0x3E03).get(0x2E09));
        // Cleared between the two registrations so checkAssertion takes and verifies with bob's
        // own key, which then stays in key for the authentication below.
        key = null;
        operate(message("Reg", "", "\"username\":\"bob\"," + policy(criteria(null))), LOCAL);
        String bob = encode(checkAssertion("Reg", 0x3E01, 0x3E03).get(0x2E09));
        // The program's local authenticator, noting the key IDs each request asks it for.
        List<String> asked = new ArrayList<>();
        LocalAuthenticator local = new LocalAuthenticator(RuntimeEnvironment.getApplication(), new KeyStoreManager(false)) {
            @Override
            public void authenticate(AsmRequest<AuthenticateIn> request, AppCompatActivity activity, ResponseCallback<AuthenticateOut> callback) {
                asked.addAll(request.args.keyIDs);
                super.authenticate(request, activity, callback);
            }
        };
        local.initEncryptedPrefs();
        // Replaces the registry's entry for LOCAL, so the operations that follow go through this
        // subclass and record what they are asked for.
        CgFidoClient.authenticatorManager.allowedAuthenticators.put(LOCAL, local);

        // The policy text ends in "]]}" only once, so this replace appends a disallowed list after
        // accepted, here a criterion naming LOCAL with alice's key ID.
        operate(message("Auth", facetId, policy(criteria(null)).replace("]]}", "]],\"disallowed\":[" + criteria(alice) + "]}")), LOCAL);
        // Only bob's key reaches the authenticator, so outcome plus asked reads complete 0
        // followed by a list holding bob's key ID alone.
        assertEquals("authentication with alice's key disallowed", "complete 0 [" + bob + "]", outcome + " " + asked);
        assertEquals("signs with bob's key", bob, encode(checkAssertion("Auth", 0x3E02, 0x3E04).get(0x2E09)));

        // Disallowing LOCAL with no key IDs excludes the authenticator itself, leaving nothing
        // that matches the accepted criteria.
        operate(message("Auth", facetId, policy(criteria(null)).replace("]]}", "]],\"disallowed\":[" + criteria(null) + "]}")), LOCAL);
        assertEquals("authentication with the authenticator disallowed", "failed " + ErrorCode.NO_SUITABLE_AUTHENTICATOR.id, outcome);
    }

    @Test
    public void anAppIdNeitherEmptyTheFacetIdNorHttpsIsUntrusted() throws Exception {
        operate(message("Reg", "android:apk-key-hash:other", "\"username\":\"alice\"," + policy(criteria(null))), LOCAL);
        assertEquals("foreign facet", "failed " + ErrorCode.UNTRUSTED_FACET_ID.id, outcome);
    }

    /** Runs one UAF operation through CgFidoClient and the screen; a null aaid takes the aaid-less overload. */
    private void operate(String message, String aaid) throws Exception {
        // Cleared first so await waits for this operation's own callback.
        outcome = null;
        if (aaid == null) {
            client.uafOperation(message, new UafOperationWithoutAaidCallback() {
                public void onOperationComplete(String used, UafOperationResult r) {
                    answer("complete " + used, r);
                }

                public void onOperationFailed(String used, UafOperationResult r) {
                    answer("failed " + used, r);
                }
            });
        } else {
            client.uafOperation(message, aaid, new UafOperationCallback() {
                public void onOperationComplete(UafOperationResult r) {
                    answer("complete", r);
                }

                public void onOperationFailed(UafOperationResult r) {
                    answer("failed", r);
                }
            });
        }
        Host.await(() -> outcome != null);
    }

    private void answer(String callback, UafOperationResult r) {
        // result is stored before outcome because await stops as soon as outcome is non-null, and
        // checkAssertion reads result next.
        result = r;
        outcome = callback + " " + r.errorCode;
    }

    /**
     * Checks the response's header, fcParams, and its assertion's aaid, final challenge (SHA-256 of
     * fcParams as sent) and signature over the signed block (by the key the registration carried);
     * returns the signed block's parts.
     */
    private Map<Integer, byte[]> checkAssertion(String op, int assertionTag, int signedTag) throws Exception {
        // uafMessage holds the protocol message as a JSON string, which is itself an array; its
        // first element is the response.
        JsonObject response = JsonParser.parseString(JsonParser.parseString(result.uafMessage).getAsJsonObject()
                .get("uafProtocolMessage").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        String fcParams = response.get("fcParams").getAsString();
        // fcParams is base64url of JSON that holds challenge, appID and facetID. The final
        // challenge hashes the text exactly as sent, not a re-encoding of it.
        JsonObject params = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(fcParams), UTF_8)).getAsJsonObject();
        // Challenge "c" comes from message(), and with an empty or facet-ID appID both appID and
        // facetID must equal the facet ID.
        assertEquals(op + ": header op, challenge, appID, facetID", op + " c " + facetId + " " + facetId,
                response.getAsJsonObject("header").get("op").getAsString() + " " + params.get("challenge").getAsString()
                        + " " + params.get("appID").getAsString() + " " + params.get("facetID").getAsString());
        JsonObject assertion = response.getAsJsonArray("assertions").get(0).getAsJsonObject();
        assertEquals(op + ": assertion scheme", "UAFV1TLV", assertion.get("assertionScheme").getAsString());
        // The assertion decodes to TLV blocks. The block under assertionTag holds nested blocks,
        // and the one under signedTag is the signed block.
        byte[] value = tlv(Base64.getUrlDecoder().decode(assertion.get("assertion").getAsString())).get(assertionTag);
        Map<Integer, byte[]> parts = tlv(value);
        Map<Integer, byte[]> signed = tlv(parts.get(signedTag));
        assertEquals(op + ": aaid", LOCAL, new String(signed.get(0x2E0B), UTF_8));
        assertArrayEquals(op + ": final challenge", MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(UTF_8)), signed.get(0x2E0A));
        // Only the first assertion checked while key is null supplies the key, from 0x2E0C of its
        // signed block. Every later one is verified with that key, which ties each authentication
        // to an earlier registration.
        if (key == null) {
            key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(signed.get(0x2E0C)));
        }
        // The registration's signature sits in its surrogate attestation block.
        byte[] signature = parts.containsKey(0x3E08) ? tlv(parts.get(0x3E08)).get(0x2E06) : parts.get(0x2E06);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        // The signature covers the signed block together with its 4-byte tag and length header,
        // counted from offset 0 of value: a 100-byte signed block means the first 104 bytes.
        verifier.update(value, 0, 4 + parts.get(signedTag).length);
        assertTrue(op + ": signature over the signed block", verifier.verify(signature));
        return signed;
    }

    /** The blocks of data by tag: u16 little-endian tag and length, then the value. */
    private static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> blocks = new HashMap<>();
        // Steps 4 bytes plus each block's length and stops once fewer than 4 bytes remain. A
        // repeated tag keeps the last block.
        for (int i = 0; i + 4 <= data.length; i += 4 + u16(data, i + 2)) {
            blocks.put(u16(data, i), Arrays.copyOfRange(data, i + 4, i + 4 + u16(data, i + 2)));
        }
        return blocks;
    }

    private static int u16(byte[] data, int i) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234. Masking with 0xFF stops sign extension of
        // bytes above 0x7F.
        return (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8;
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The context of a request message, which must be a JSON string holding JSON. */
    private static String context(String message) {
        JsonElement context = JsonParser.parseString(message).getAsJsonObject().get("context");
        assertTrue("context is a string: " + message, context.isJsonPrimitive() && context.getAsJsonPrimitive().isString());
        // Re-serialising gives compact JSON in parsed order, so the expected strings can be
        // written without spaces.
        return JsonParser.parseString(context.getAsString()).toString();
    }

    private static String aaids(List<? extends AvailableAuthenticator> authenticators) {
        List<String> aaids = new ArrayList<>();
        for (AvailableAuthenticator authenticator : authenticators) {
            aaids.add(authenticator.aaid);
        }
        return aaids.toString();
    }

    /** One UAF request with challenge "c", as the relying party wraps it. */
    private static String message(String op, String appId, String fields) {
        JsonObject message = new JsonObject();
        // The protocol message is an array of one request, stored as a string inside the outer
        // object, so the outer JSON escapes it; fields follow the challenge.
        message.addProperty("uafProtocolMessage", "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op
                + "\",\"appID\":\"" + appId + "\",\"serverData\":\"s\"},\"challenge\":\"c\"," + fields + "}]");
        return message.toString();
    }

    private static String policy(String... accepted) {
        // Each argument becomes one accepted alternative: policy(a, b) gives
        // "policy":{"accepted":[[a],[b]]}.
        return "\"policy\":{\"accepted\":[[" + String.join("],[", accepted) + "]]}";
    }

    private static String criteria(String keyId) {
        // criteria(null) names only LOCAL in its aaid list; a key ID adds a keyIDs list holding
        // just that ID.
        return "{\"aaid\":[\"" + LOCAL + "\"]" + (keyId == null ? "" : ",\"keyIDs\":[\"" + keyId + "\"]") + "}";
    }
}
