/*
 * Drives LocalAuthenticator through register, authenticate and deregister under Robolectric, then
 * checks the UAF assertions byte by byte. Assertions come back base64url-encoded. decode turns
 * them into bytes, and field walks their tag-length-value structure one level at a time, so nested
 * values are reached by chained calls. Signatures are verified with the public key taken from the
 * registration record, which ties each authentication to the registered key. Every operation
 * reports through capture, which stores the response in the shared result field that the tests
 * read right after the call.
 */
package app.fido.client.local;

import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.MasterKeys;

import app.fido.client.AsmHelper;
import app.fido.client.ResponseCallback;
import app.fido.keystore.KeyStoreManager;

import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.authenticator.msgs.response.RegisterOut;
import com.miterio.fidouaf.client.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import standin.keystore.AndroidKeyStoreStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalAuthenticatorTest {
    private static final String APP_ID = "https://rp.example/facets";
    private LocalAuthenticator local;
    private AppCompatActivity activity;
    private AsmResponse<?> result;

    @Before
    public void setUp() throws Exception {
        // Installed before MasterKeys.getOrCreate and KeyStoreManager need a key store.
        AndroidKeyStoreStandIn.install();
        // The static storage key is assigned before the authenticator is built and its encrypted
        // preferences are opened.
        AsmHelper.appStorageKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        local = new LocalAuthenticator(RuntimeEnvironment.getApplication(), new KeyStoreManager(false));
        local.initEncryptedPrefs();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompatActivity refuses to create its views without an AppCompat theme, so the theme
        // is set before setup() runs the lifecycle.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        activity = controller.setup().get();
    }

    @Test
    public void registerAndAuthenticateSignWithTheKeyTheAssertionCarries() throws Exception {
        AsmResponse<?> registered = register("alice");
        assertEquals(ErrorCode.NO_ERROR.id, registered.statusCode);
        assertTrue(local.isRegistered(APP_ID, "alice"));
        // Tag 0x3E01 wraps the registration assertion, and inside it 0x3E03 holds the key
        // registration data. That data carries the aaid (0x2E0B), the SHA-256 of the final
        // challenge (0x2E0A), the key id (0x2E09) and the public key (0x2E0C).
        byte[] regAssertion = field(decode(((RegisterOut) registered.responseData).assertion), 0x3E01);
        byte[] krd = field(regAssertion, 0x3E03);
        assertArrayEquals("0076#0002".getBytes(), field(krd, 0x2E0B));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("challenge".getBytes()), field(krd, 0x2E0A));
        String keyId = local.getKeyId(APP_ID, "alice");
        assertArrayEquals(decode(keyId), field(krd, 0x2E09));
        // The public key is read as an EC key from X.509 bytes. The signed span checked next is
        // the KRD body plus its 4-byte tag-and-length header, so a 150-byte KRD gives the first
        // 154 bytes of the assertion.
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(field(krd, 0x2E0C)));
        // The surrogate signature covers the whole KRD block, which opens the assertion.
        verify(publicKey, Arrays.copyOf(regAssertion, 4 + krd.length), field(field(regAssertion, 0x3E08), 0x2E06));

        // Runs two rounds so each counter can be compared with the one before. last starts at 0,
        // so the first round accepts any non-negative counter.
        int last = 0;
        for (int i = 0; i < 2; i++) {
            AsmRequest<AuthenticateIn> request = new AsmRequest<>();
            request.args = new AuthenticateIn();
            request.args.appID = APP_ID;
            // The key id from getKeyId selects the key registered for alice.
            request.args.keyIDs = Collections.singletonList(keyId);
            request.args.finalChallenge = "challenge";
            local.authenticate(request, activity, capture());
            assertEquals(ErrorCode.NO_ERROR.id, result.statusCode);
            // Tag 0x3E02 wraps the authentication assertion. Its signed data sits under 0x3E04,
            // and the signature follows under 0x2E06.
            byte[] authAssertion = field(decode(((AuthenticateOut) result.responseData).assertion), 0x3E02);
            byte[] signedData = field(authAssertion, 0x3E04);
            // Again the signed span is the 0x3E04 block together with its 4-byte header.
            verify(publicKey, Arrays.copyOf(authAssertion, 4 + signedData.length), field(authAssertion, 0x2E06));
            // The counter under 0x2E0D is a 4-byte little-endian integer. It must not decrease
            // between rounds, and it must equal the counter the store keeps for alice.
            int counter = ByteBuffer.wrap(field(signedData, 0x2E0D)).order(ByteOrder.LITTLE_ENDIAN).getInt();
            assertTrue(counter >= last);
            assertEquals(counter, local.store.getByUserName(APP_ID, "alice").counter);
            last = counter;
        }
    }

    @Test
    public void registeringTheSameUserTwiceIsRefusedWithoutANewKey() throws Exception {
        register("alice");
        // The second attempt reports USER_ENROLLED_ALREADY and findKeyIds still lists one key, so
        // no key was made for it.
        assertEquals(ErrorCode.USER_ENROLLED_ALREADY.id, register("alice").statusCode);
        assertEquals(1, local.findKeyIds(APP_ID, null).size());
    }

    @Test
    public void deregisterUserRemovesKeyAndRecord() throws Exception {
        register("alice");
        // After deregistration both the user record and the key id are gone.
        local.deregisterUser(APP_ID, "alice");
        assertFalse(local.isRegistered(APP_ID, "alice"));
        assertTrue(local.findKeyIds(APP_ID, null).isEmpty());
    }

    /**
     * Registers a user for APP_ID with "challenge" as the final challenge and returns what capture
     * recorded. That value stays null if the callback has not run by the time register returns.
     */
    private AsmResponse<?> register(String user) {
        AsmRequest<RegisterIn> request = new AsmRequest<>();
        request.args = new RegisterIn();
        request.args.appID = APP_ID;
        request.args.username = user;
        request.args.finalChallenge = "challenge";
        local.register(request, activity, capture());
        return result;
    }

    /**
     * Clears result before each call, so a response from an earlier operation cannot be mistaken
     * for this one. Success and error land in the same field, and callers tell them apart by
     * statusCode.
     */
    private <T> ResponseCallback<T> capture() {
        result = null;
        return new ResponseCallback<T>() {
            @Override
            public void onError(AsmResponse<Void> asmResponse) {
                result = asmResponse;
            }

            @Override
            public void onSuccess(AsmResponse<T> asmResponse) {
                result = asmResponse;
            }
        };
    }

    /**
     * Uses the URL-safe alphabet of the assertions and key ids; this decoder does not require '='
     * padding.
     */
    private static byte[] decode(String base64Url) {
        return Base64.getUrlDecoder().decode(base64Url);
    }

    /** The value under tag at one level of UAF TLV: tag and length u16 little-endian, then the value. */
    private static byte[] field(byte[] data, int tag) {
        // Scans entries in order and skips those that do not match. A missing tag reads past the
        // end and throws BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int found;
        byte[] value;
        do {
            // getShort is signed, so & 0xFFFF restores the unsigned value; a length of 0x8000
            // would otherwise read as -32768.
            found = buffer.getShort() & 0xFFFF;
            value = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(value);
        } while (found != tag);
        return value;
    }

    private static void verify(PublicKey key, byte[] data, byte[] signature) throws Exception {
        // This verifier takes DER-encoded ECDSA signatures, so the assertion's signature bytes
        // must be in that form for the check to pass.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }
}
