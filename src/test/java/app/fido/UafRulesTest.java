/*
 * Exercises the UAF client's rule checks under Robolectric, each one driven by JSON that Gson
 * reads leniently, so single-quoted keys and values are accepted. Server answers go through
 * ResponseParser, match criteria through isValid and matchesAuthenticator, and policies through
 * LocalAuthenticator.hasPreferredAaid. Transactions go through
 * AuthenticationHandler.checkTransactions and biometric errors through
 * AuthenticationCallbackAdapter. The expected results show that the local authenticator answers to
 * aaid 0076#0002 and the biometric one to 0076#0001. Each helper builds fresh objects, so no state
 * carries over between tests.
 */
package app.fido;

import androidx.biometric.BiometricPrompt;

import app.fido.client.AuthenticatorRegistry;
import app.fido.client.local.LocalAuthenticator;
import app.fido.keystore.KeyStoreManager;
import app.fido.net.ResponseParser;
import app.fido.net.ResultCallback;
import app.fido.register.AuthenticationHandler;
import app.fingerprint.AuthenticationCallbackAdapter;
import app.fingerprint.BiometricUafAuthenticator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.fidouaf.authenticator.msgs.Transaction;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.sdk.config.FidoClientConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UafRulesTest {
    /** A key id of 32 bytes, the shortest allowed. */
    private static final String KEY = "A".repeat(43);
    private final Gson gson = new Gson();

    /**
     * Runs parseResponse and renders whichever callback fired as a string: "ok" plus the operation
     * id, or else the error code and message. The one-slot array lets the anonymous callback write
     * the outcome. Reading it right after the call relies on parseResponse calling back before it
     * returns; if it does not, out[0] is still null.
     */
    private String parse(String json) {
        String[] out = new String[1];
        new ResponseParser().parseResponse(json, BaseOperatorResult.class, new ResultCallback<BaseOperatorResult>() {
            public void onFailure(int code, String msg) { out[0] = code + " " + msg; }
            public void onSuccess(BaseOperatorResult result) { out[0] = "ok " + result.operationId; }
        });
        return out[0];
    }

    @Test
    public void parseResponseSucceedsOnlyOnStatus1200() {
        // uafMessage is itself a JSON string. Status 1200 succeeds, and any other status, here
        // 1498, fails with 25500 and names that status.
        assertEquals("ok 7", parse("{operationId:'7',uafMessage:'{\"statusCode\":1200}'}"));
        assertEquals("25500 fido error code: 1498", parse("{operationId:'7',uafMessage:'{\"statusCode\":1498}'}"));
    }

    @Test
    public void parseResponseWithoutUafMessageFails() {
        // Without uafMessage the failure quotes the response in normalised form: the single-quoted
        // input comes back double-quoted.
        assertEquals("25500 parse fail server response: {\"operationId\":\"7\"}", parse("{operationId:'7'}"));
    }

    private MatchCriteria criteria(String json) {
        return gson.fromJson(json, MatchCriteria.class);
    }

    @Test
    public void matchCriteriaValidity() {
        // The valid sets are an aaid alone, algorithms paired with assertion schemes, and key ids
        // from 43 to 2731 base64url characters, which decode to 32 and 2048 bytes. Extension ids
        // run from 1 to 32 characters.
        for (String valid : new String[]{"{aaid:['x']}", "{authenticationAlgorithms:[2],assertionSchemes:['S']}",
                "{aaid:['x'],keyIDs:['" + KEY + "','" + "A".repeat(2731) + "'],exts:[{id:'e'},{id:'" + "e".repeat(32) + "'}]}"}) {
            assertTrue(valid, criteria(valid).isValid());
        }
        // Each invalid set breaks one rule. The cases are an empty or 33-character extension id,
        // algorithms or schemes without the other, and an aaid combined with vendorID, algorithms,
        // schemes or attestation types. The rest are a key id of 42 or 2732 characters (31 or 2049
        // bytes, just outside the range), and key ids with a '=' pad or a character outside
        // base64url.
        for (String invalid : new String[]{"{aaid:['x'],exts:[{id:''}]}", "{aaid:['x'],exts:[{id:'" + "e".repeat(33) + "'}]}",
                "{authenticationAlgorithms:[2]}", "{assertionSchemes:['S']}", "{aaid:['x'],vendorID:['v']}",
                "{aaid:['x'],authenticationAlgorithms:[2]}", "{aaid:['x'],assertionSchemes:['S']}", "{aaid:['x'],attestationTypes:[1]}",
                "{aaid:['x'],keyIDs:['" + "A".repeat(42) + "']}", "{aaid:['x'],keyIDs:['" + "A".repeat(2732) + "']}",
                "{aaid:['x'],keyIDs:['" + KEY + "=']}", "{aaid:['x'],keyIDs:['" + KEY + "^']}"}) {
            assertFalse(invalid, criteria(invalid).isValid());
        }
    }

    private LocalAuthenticator local() {
        return new LocalAuthenticator(RuntimeEnvironment.getApplication(), new KeyStoreManager(false));
    }

    @Test
    public void matchesAuthenticatorComparesEachGivenCriterion() throws Exception {
        LocalAuthenticator local = local();
        // Each matching set names only criteria the local authenticator satisfies, and {} has no
        // criteria at all. The key id passes with false as the third argument, while the second
        // loop shows the same key id failing with true.
        for (String match : new String[]{"{}", "{aaid:['0076#0002'],vendorID:['0076']}", "{keyIDs:['" + KEY + "']}",
                "{userVerification:512,keyProtection:1,matcherProtection:1,attachmentHint:1,tcDisplay:0}",
                "{authenticationAlgorithms:[2],assertionSchemes:['UAFV1TLV'],attestationTypes:[15880]}"}) {
            assertTrue(match, criteria(match).matchesAuthenticator(local, "app", false));
        }
        // Each non-matching set differs from the local authenticator in one criterion. The test
        // also expects false for a two-aaid list that includes the local aaid, and for the key id
        // once the third argument is true.
        for (String other : new String[]{"{aaid:['0076#0001']}", "{aaid:['0076#0002','0076#0001']}", "{vendorID:['0077']}",
                "{userVerification:2}", "{keyProtection:2}", "{matcherProtection:2}", "{attachmentHint:2}", "{tcDisplay:1}",
                "{authenticationAlgorithms:[1]}", "{assertionSchemes:['UAFV1KRD']}", "{attestationTypes:[15879]}",
                "{keyIDs:['" + KEY + "']}"}) {
            assertFalse(other, criteria(other).matchesAuthenticator(local, "app", true));
        }
    }

    /**
     * Parses the policy from JSON and asks a fresh local authenticator whether that policy singles
     * out its aaid for app id "app".
     */
    private boolean preferred(String policy) {
        return local().hasPreferredAaid(gson.fromJson(policy, Policy.class), "app");
    }

    @Test
    public void preferredAaidNeedsAnAcceptedMatch() {
        // A one-criterion accepted set naming 0076#0002 is enough. In the second policy, a
        // disallowed entry for the other aaid does not block the vendorID match.
        assertTrue(preferred("{accepted:[[{aaid:['0076#0002']}]]}"));
        assertTrue(preferred("{accepted:[[{aaid:['0076#0001']}],[{vendorID:['0076']}]],disallowed:[{aaid:['0076#0001']}]}"));
        // Accepting only the other aaid gives no preference.
        assertFalse(preferred("{accepted:[[{aaid:['0076#0001']}]]}"));
    }

    @Test
    public void noPreferredAaidForCombinedSetsOrDisallowedAaid() {
        // Once any accepted set pairs the aaid with another criterion there is no preference, even
        // though the first set names the aaid alone.
        assertFalse(preferred("{accepted:[[{aaid:['0076#0002']}],[{aaid:['0076#0002']},{userVerification:512}]]}"));
        // Disallowing the local aaid overrides the vendorID set that would otherwise match it.
        assertFalse(preferred("{accepted:[[{aaid:['0076#0002']}],[{vendorID:['0076']}]],disallowed:[{aaid:['0076#0002']}]}"));
    }

    /**
     * Copies every known authenticator into the allowed map, so checkTransactions judges only the
     * transactions. It then runs the check for the given aaid on a list parsed by Gson; a null
     * json yields a null list.
     */
    private boolean transactions(String aaid, String json) {
        AuthenticatorRegistry registry = new AuthenticatorRegistry(RuntimeEnvironment.getApplication(), new FidoClientConfig());
        registry.allowedAuthenticators.putAll(registry.authenticatorsById);
        List<Transaction> list = gson.fromJson(json, new TypeToken<List<Transaction>>() {}.getType());
        return new AuthenticationHandler("facet", null, registry, null, null).checkTransactions(aaid, list);
    }

    @Test
    public void transactionsPassWithShortBase64UrlContentOfTheAuthenticatorsType() {
        // A null transaction list passes.
        assertTrue(transactions("0076#0001", null));
        // 200 base64url characters of text/plain content pass for 0076#0001.
        assertTrue(transactions("0076#0001", "[{contentType:'text/plain',content:'" + "A".repeat(200) + "'}]"));
        // A 300-character image/png entry is accepted next to a valid text/plain one. The length
        // limit seen with text/plain therefore does not reject it here.
        assertTrue(transactions("0076#0001", "[{contentType:'image/png',content:'" + "A".repeat(300)
                + "'},{contentType:'text/plain',content:'SGVsbG8'}]"));
    }

    @Test
    public void transactionsFailOnTypeLengthOrEncoding() {
        // The failing lists are: image/png with no text/plain entry, 204 text/plain characters, a
        // '=' pad, the '/' and '+' of standard base64, and empty content. The last is an otherwise
        // valid list whose image/png entry is not base64url.
        for (String json : new String[]{"[{contentType:'image/png',content:'SGVsbG8'}]",
                "[{contentType:'text/plain',content:'" + "A".repeat(204) + "'}]",
                "[{contentType:'text/plain',content:'SGVsbG8='}]", "[{contentType:'text/plain',content:'SGV/bG8'}]",
                "[{contentType:'text/plain',content:'SGV+bG8'}]", "[{contentType:'text/plain',content:''}]",
                "[{contentType:'text/plain',content:'SGVsbG8'},{contentType:'image/png',content:'@@'}]"}) {
            assertFalse(json, transactions("0076#0001", json));
        }
        // The local authenticator, 0076#0002, refuses even valid text/plain content.
        assertFalse(transactions("0076#0002", "[{contentType:'text/plain',content:'SGVsbG8'}]"));
    }

    @Test
    public void biometricErrorsMapToUafErrorCodes() {
        // The adapter gets null as its first argument and reports through the callback before
        // onAuthenticationError returns, so got fills in call order.
        List<String> got = new ArrayList<>();
        AuthenticationCallbackAdapter adapter = new AuthenticationCallbackAdapter(null, new BiometricUafAuthenticator.AuthCallback() {
            public void onSucceeded(BiometricPrompt.AuthenticationResult result) { got.add("ok"); }
            public void onFailed(com.miterio.fidouaf.client.ErrorCode errorCode, CharSequence errorMsg) { got.add(errorCode + " " + errorMsg); }
        });
        // Cancel and the negative button map to USER_CANCELLED, and missing biometrics or device
        // credential map to USER_NOT_ENROLLED. Timeout maps to USER_NOT_RESPONSIVE, both lockouts
        // to USER_LOCKOUT, and no space to INSUFFICIENT_AUTHENTICATOR_RESOURCES. System cancel and
        // unavailable hardware map to UNKNOWN. The message passes through unchanged, so "m10"
        // marks the ERROR_USER_CANCELED call.
        for (int code : new int[]{BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                BiometricPrompt.ERROR_NO_BIOMETRICS, BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL, BiometricPrompt.ERROR_TIMEOUT,
                BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_LOCKOUT_PERMANENT, BiometricPrompt.ERROR_NO_SPACE,
                BiometricPrompt.ERROR_CANCELED, BiometricPrompt.ERROR_HW_UNAVAILABLE}) {
            adapter.onAuthenticationError(code, "m" + code);
        }
        assertEquals(List.of("USER_CANCELLED m10", "USER_CANCELLED m13", "USER_NOT_ENROLLED m11", "USER_NOT_ENROLLED m14",
                "USER_NOT_RESPONSIVE m3", "USER_LOCKOUT m7", "USER_LOCKOUT m9", "INSUFFICIENT_AUTHENTICATOR_RESOURCES m4",
                "UNKNOWN m5", "UNKNOWN m1"), got);
    }
}
