/*
 * Assembles a UAF registration assertion for a key that already exists in the AndroidKeyStore.
 * build writes the KRD fields as entries of a two-byte tag, a two-byte length and the value, then
 * wraps them in a KRD block. It signs that whole block with the caller's Signature and nests the
 * KRD block and the attestation block inside one registration assertion block. The result is
 * returned as base64url in a successful AsmResponse. Both the key alias and the signing go through
 * crypto, which must be a KeyStoreManager.
 */
package app.assertion;

import app.fido.client.AsmHelper;
import app.fido.client.tlv.TlvTag;
import app.fido.keystore.KeyStoreManager;
import app.fido.keystore.Task;

import android.util.Base64;

import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.authenticator.msgs.response.RegisterOut;
import com.miterio.fidouaf.client.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;

public class RegisterAsmBuilder {

    /**
     * Cast to KeyStoreManager at each use in build, so any other Task fails there with a
     * ClassCastException.
     */
    public Task crypto;
    /**
     * Only its aaid is read, as the first KRD entry.
     */
    public Authenticator authenticator;

    public RegisterAsmBuilder(Authenticator authenticator, Task crypto) {
        this.authenticator = authenticator;
        this.crypto = crypto;
    }

    /**
     * Builds the registration assertion as nested tag-length-value blocks: the key registration
     * data (KRD), then the surrogate basic attestation holding the new key's signature over the
     * whole KRD block.
     */
    public AsmResponse<RegisterOut> build(AsmRequest<RegisterIn> request, String keyId, Signature signature) throws Exception {
        // key registration data
        ByteArrayOutputStream krd = new ByteArrayOutputStream();
        {
            // aaid
            byte[] aaid_s = authenticator.aaid.getBytes();
            // Every tag id and length goes through AsmHelper.toBytes2, so each entry header is
            // four bytes; a nine-byte aaid string gives length 9.
            krd.write(AsmHelper.toBytes2(TlvTag.TAG_AAID.id));
            krd.write(AsmHelper.toBytes2(aaid_s.length));
            krd.write(aaid_s);

            // assertion info: authenticator version 1, authentication mode 1, signature
            // algorithm 0x0002 (secp256r1 ECDSA SHA-256 DER), public key encoding 0x0101 (DER)
            byte[] assertionInfo_s = new byte[] {
                    1, 0,
                    1,
                    2, 0,
                    1, 1};
            // The value is 2 + 1 + 2 + 2 = 7 bytes, so this length field is always 7.
            krd.write(AsmHelper.toBytes2(TlvTag.TAG_ASSERTION_INFO.id));
            krd.write(AsmHelper.toBytes2(assertionInfo_s.length));
            krd.write(assertionInfo_s);

            // final challenge, hashed as in AssertionBuilder
            byte[] finalChallenge_s_hash = MessageDigest.getInstance("SHA-256")
                    .digest(request.args.finalChallenge.getBytes());
            // A SHA-256 digest is always 32 bytes, so this length is fixed at 32; the challenge
            // string's bytes are hashed as they are, not Base64 decoded.
            krd.write(AsmHelper.toBytes2(TlvTag.TAG_FINAL_CHALLENGE.id));
            krd.write(AsmHelper.toBytes2(finalChallenge_s_hash.length));
            krd.write(finalChallenge_s_hash);

            // Keyid
            byte[] keyId_s = Base64.decode(keyId, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // The decoded raw bytes are stored, not the text: a 43-character unpadded keyId
            // decodes to 32 bytes, and malformed Base64 makes Base64.decode throw
            // IllegalArgumentException.
            krd.write(AsmHelper.toBytes2(TlvTag.TAG_KEYID.id));
            krd.write(AsmHelper.toBytes2(keyId_s.length));
            krd.write(keyId_s);

            // Counters: sign counter and registration counter, both 0 for a new key
            krd.write(AsmHelper.toBytes2(TlvTag.TAG_COUNTERS.id));
            // 8 covers the two four-byte counters written next, in that order.
            krd.write(AsmHelper.toBytes2(8));
            krd.write(AsmHelper.toBytes4(0));
            krd.write(AsmHelper.toBytes4(0));

            // public key of the new key pair, as X.509 SubjectPublicKeyInfo DER
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The key store must be loaded, here with no parameters, before getCertificate can be
            // called; otherwise a KeyStoreException is thrown.
            keyStore.load(null);
            // The alias comes from the request's appID and this keyId; if no entry exists,
            // getCertificate returns null and the chained getPublicKey throws NullPointerException
            // out of build.
            byte[] pubKey_s = keyStore.getCertificate(((KeyStoreManager) crypto)
                    .buildKeyAlias(request.args.appID, keyId)).getPublicKey().getEncoded();
            krd.write(AsmHelper.toBytes2(TlvTag.TAG_PUB_KEY.id));
            krd.write(AsmHelper.toBytes2(pubKey_s.length));
            krd.write(pubKey_s);
        }
        // These are the inner entries only; their total size becomes the KRD block's length below.
        byte[] krd_d = krd.toByteArray();

        // Everything signed is this block: its tag, its length and the KRD bytes.
        ByteArrayOutputStream krdBlock = new ByteArrayOutputStream();
        // The signed bytes include this 4-byte tag-and-length header, so a 200-byte KRD signs 204
        // bytes.
        krdBlock.write(AsmHelper.toBytes2(TlvTag.TAG_UAFV1_KRD.id));
        krdBlock.write(AsmHelper.toBytes2(krd_d.length));
        krdBlock.write(krd_d);
        byte[] krdBlock_d = krdBlock.toByteArray();

        // attestation: the signature block inside the surrogate basic attestation block
        byte[] signature_d = ((KeyStoreManager) crypto).signData(krdBlock_d, signature);
        if (signature_d == null)
            throw new IllegalArgumentException("Registration Signature could not be generated");
        ByteArrayOutputStream attestation = new ByteArrayOutputStream();
        attestation.write(AsmHelper.toBytes2(TlvTag.TAG_ATTESTATION_BASIC_SURROGATE.id));
        // Counts the nested signature entry with its 4-byte header: a 71-byte DER ECDSA signature
        // gives 75.
        attestation.write(AsmHelper.toBytes2(signature_d.length + 4));
        attestation.write(AsmHelper.toBytes2(TlvTag.TAG_SIGNATURE.id));
        attestation.write(AsmHelper.toBytes2(signature_d.length));
        attestation.write(signature_d);
        byte[] attestation_d = attestation.toByteArray();

        // registration assertion
        ByteArrayOutputStream regAssertion = new ByteArrayOutputStream();
        regAssertion.write(AsmHelper.toBytes2(TlvTag.TAG_UAFV1_REG_ASSERTION.id));
        // The sum of both complete blocks, headers included: a 204-byte KRD block and a 75-byte
        // attestation give 279.
        regAssertion.write(AsmHelper.toBytes2(krdBlock_d.length + attestation_d.length));
        regAssertion.write(krdBlock_d);
        regAssertion.write(attestation_d);

        RegisterOut registerOut = new RegisterOut();
        // The same scheme string as the assertionScheme in LocalAuthenticator's metadata.
        registerOut.assertionScheme = "UAFV1TLV";
        // The same unpadded, unwrapped URL-safe Base64 as AssertionBuilder's output.
        registerOut.assertion = Base64.encodeToString(regAssertion.toByteArray(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        // Failures above never become a status code here; they are thrown to the caller, so this
        // response always reports NO_ERROR.
        AsmResponse<RegisterOut> response = new AsmResponse<>();
        response.statusCode = ErrorCode.NO_ERROR.id;
        response.responseData = registerOut;
        response.exts = null;
        return response;
    }
}
