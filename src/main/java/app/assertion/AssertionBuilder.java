/*
 * Builds a signed authentication assertion for a request and wraps it in a response. authenticate
 * picks the first key that matches the request's app ID and key IDs. It then nests tagged,
 * length-prefixed blocks for the authenticator ID, assertion info, a random nonce, the final
 * challenge hash, an optional transaction hash, the key ID and a counter. It signs the whole
 * signed-data block through the key store with the caller's Signature. Every call that reaches the
 * counter step advances the counter in the shared store data, and the finished assertion is
 * returned as URL-safe Base64.
 */
package app.assertion;

import app.fido.client.AsmHelper;
import app.fido.client.tlv.TlvTag;
import app.fido.keystore.KeyStoreManager;
import app.fido.keystore.Task;

import android.util.Base64;

import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.Transaction;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.client.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.List;

public class AssertionBuilder {

    public AuthenticatorStoreData authenticatorStoreData;
    /**
     * crypto must be a KeyStoreManager at run time, because authenticate casts it both for key
     * lookup and for signing; any other Task fails with a ClassCastException.
     */
    public Task crypto;
    public Authenticator authenticator;

    public AssertionBuilder(AuthenticatorStoreData authenticatorStoreData,
            Authenticator authenticator, Task crypto) {
        this.authenticatorStoreData = authenticatorStoreData;
        this.authenticator = authenticator;
        this.crypto = crypto;
    }


    /**
     * The steps run in a fixed order: key lookup, assertion blocks, signed-data wrapping, signing,
     * then the outer block. Each part is built in its own stream because a block's length prefix
     * can only be written once its contents are complete.
     */
    public AsmResponse<AuthenticateOut> authenticate(AsmRequest<AuthenticateIn> request, Signature signature) throws Exception {
        // Get Keys based on AppID and KeyIDs
        List<String> results = ((KeyStoreManager) crypto).
                listKeyIds(request.args.appID, request.args.keyIDs);

        // With no matching key nothing is built and the stored counter is left unchanged.
        if (results.isEmpty())
            throw new Exception("can't find key by appid:" + request.args.appID + "  and keyids: " + request.args.keyIDs);
        // When several keys match, only the first one returned is used.
        String keyId = results.get(0);


        // authentication assertion
        ByteArrayOutputStream authAssertion = new ByteArrayOutputStream();

        // authenticator assertion tag
        authAssertion.write(AsmHelper.toBytes2(TlvTag.TAG_UAFV1_AUTH_ASSERTION.id));
        // assertion
        ByteArrayOutputStream assertion = new ByteArrayOutputStream();
        {
            // aaid
            ByteArrayOutputStream aaid = new ByteArrayOutputStream();
            aaid.write(AsmHelper.toBytes2(TlvTag.TAG_AAID.id));
            {
                // The length written is the byte count of the encoded ID, not its character count.
                byte[] aaid_s = authenticator.aaid.getBytes();
                aaid.write(AsmHelper.toBytes2(aaid_s.length));
                aaid.write(aaid_s);
            }
            assertion.write(aaid.toByteArray());

            // assertion info
            List<Transaction> transaction = request.args.transaction;

            ByteArrayOutputStream assertInfoStream = new ByteArrayOutputStream();
            assertInfoStream.write(AsmHelper.toBytes2(TlvTag.TAG_ASSERTION_INFO.id));

            // The third byte is 2 whenever the transaction list is non-null, even when it is
            // empty, while the content hash block below also requires a non-empty list; the other
            // four bytes are fixed.
            byte[] assertionInfo_s = new byte[] {
                    1, 0,
                    (byte) (transaction != null ? 2 : 1),
                    2, 0};
            assertInfoStream.write(AsmHelper.toBytes2(assertionInfo_s.length));
            assertInfoStream.write(assertionInfo_s);
            assertion.write(assertInfoStream.toByteArray());

            // authenticator nonce
            ByteArrayOutputStream authenticatorNonce = new ByteArrayOutputStream();
            authenticatorNonce.write(AsmHelper.toBytes2(TlvTag.TAG_AUTHENTICATOR_NONCE.id));
            {
                // Eight fresh random bytes on every call, so two assertions for the same challenge
                // still differ.
                byte[] authenticatorNonce_s = new byte[8];
                new SecureRandom().nextBytes(authenticatorNonce_s);
                authenticatorNonce.write(AsmHelper.toBytes2(authenticatorNonce_s.length));
                authenticatorNonce.write(authenticatorNonce_s);

            }
            assertion.write(authenticatorNonce.toByteArray());

            // final challenge
            String finalChallenge = request.args.finalChallenge;
            ByteArrayOutputStream finalChallengeStream = new ByteArrayOutputStream();
            finalChallengeStream.write(AsmHelper.toBytes2(TlvTag.TAG_FINAL_CHALLENGE.id));
            {
                // Only the SHA-256 digest goes into the assertion, so this block's value is always
                // 32 bytes whatever the challenge length.
                byte[] finalChallenge_s = finalChallenge.getBytes();
                // Calculating the FinalChallengeHash
                byte[] finalChallenge_s_hash = MessageDigest.getInstance("SHA-256")
                        .digest(finalChallenge_s);
                finalChallengeStream.write(AsmHelper.toBytes2(finalChallenge_s_hash.length));
                finalChallengeStream.write(finalChallenge_s_hash);
            }

            assertion.write(finalChallengeStream.toByteArray());


            // transaction content hash
            ByteArrayOutputStream transactionContentHashStream = new ByteArrayOutputStream();
            transactionContentHashStream.write(AsmHelper.toBytes2(TlvTag.TAG_TRANSACTION_CONTENT_HASH.id));
            if (transaction != null && !transaction.isEmpty()) {
                // only the first transaction is used
                byte[] transactionContentHash_in = Base64.decode(
                        transaction.get(0).content, Base64.URL_SAFE);

                // Calculating the transaction content hash
                byte[] transactionContentHash_in_h = MessageDigest.getInstance("SHA-256")
                        .digest(transactionContentHash_in);
                transactionContentHashStream.write(AsmHelper.toBytes2(transactionContentHash_in_h.length));
                transactionContentHashStream.write(transactionContentHash_in_h);
            } else {
                // With no transaction the block carries the tag and a zero length and no value
                // bytes.
                transactionContentHashStream.write(AsmHelper.toBytes2(0));
            }
            assertion.write(transactionContentHashStream.toByteArray());

            // Keyid
            ByteArrayOutputStream keyIdStream = new ByteArrayOutputStream();
            keyIdStream.write(AsmHelper.toBytes2(TlvTag.TAG_KEYID.id));
            {
                // Key IDs are held as unpadded URL-safe Base64, so they are decoded back to raw
                // bytes before writing.
                byte[] keyId_s = Base64.decode(keyId, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                keyIdStream.write(AsmHelper.toBytes2(keyId_s.length));
                keyIdStream.write(keyId_s);
            }
            assertion.write(keyIdStream.toByteArray());
            // Counters
            ByteArrayOutputStream counters = new ByteArrayOutputStream();
            counters.write(AsmHelper.toBytes2(TlvTag.TAG_COUNTERS.id));
            // The length 4 covers the single counter value written by toBytes4 below.
            counters.write(AsmHelper.toBytes2(4));
            // nextInt(5) + 1 adds 1 to 5. For example, a stored counter of 10 yields a value from 11
            // to 15. The value is written to the store before signing, so it stays advanced even
            // if signing then throws.
            int signCount = authenticatorStoreData.counter + (new SecureRandom().nextInt(5) + 1);
            counters.write(AsmHelper.toBytes4(signCount));
            authenticatorStoreData.counter = signCount;
            assertion.write(counters.toByteArray());
        }
        byte[] assertion_d = assertion.toByteArray();

        // signed data
        ByteArrayOutputStream assertionSignedData = new ByteArrayOutputStream();
        // The signed data is this tag and length followed by the assertion bytes, and the
        // signature below covers all of it, header included.
        assertionSignedData.write(AsmHelper.toBytes2(TlvTag.TAG_UAFV1_SIGNED_DATA.id));
        assertionSignedData.write(AsmHelper.toBytes2(assertion_d.length));
        assertionSignedData.write(assertion_d);
        byte[] assertionSignedData_d = assertionSignedData.toByteArray();

        // signature
        ByteArrayOutputStream assertionSignedSignature = new ByteArrayOutputStream();
        assertionSignedSignature.write(AsmHelper.toBytes2(TlvTag.TAG_SIGNATURE.id));
        {

            byte[] assertionSignedSignature_d = ((KeyStoreManager) crypto).
                    signData(assertionSignedData_d, signature);
            // signData can return null; throwing here keeps an unsigned assertion from being
            // returned.
            if (assertionSignedSignature_d == null)
                throw new IllegalArgumentException("Assertion Signature could not be generated");
            else {
                assertionSignedSignature.write(AsmHelper.toBytes2(assertionSignedSignature_d.length));
                assertionSignedSignature.write(assertionSignedSignature_d);
            }

        }
        byte[] assertionSigned_d = assertionSignedSignature.toByteArray();

        // done, prepare result

        authAssertion.write(AsmHelper.toBytes2(assertionSigned_d.length + assertionSignedData_d.length));
        authAssertion.write(assertionSignedData_d);
        authAssertion.write(assertionSigned_d);
        byte[] authAssertion_d = authAssertion.toByteArray();


        AuthenticateOut authenticateOut = new AuthenticateOut();
        authenticateOut.assertionScheme = "UAFV1TLV";
        // No padding or line breaks, the same form used to decode the key ID above.
        authenticateOut.assertion = Base64.encodeToString(authAssertion_d,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        AsmResponse<AuthenticateOut> response = new AsmResponse<>();
        // The status can be set to success unconditionally because every failure above throws
        // instead of returning.
        response.statusCode = ErrorCode.NO_ERROR.id;
        response.responseData = authenticateOut;
        response.exts = null;
        return response;
    }
}
