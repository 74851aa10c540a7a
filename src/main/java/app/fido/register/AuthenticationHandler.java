/*
 * Builds an ASM Authenticate request for one authenticator and sends it once the caller's facet
 * has been trusted. authenticate reduces the policy's accepted and disallowed criteria to the key
 * IDs the registry holds for appId. It then builds a FinalChallengeParams from appId, the server
 * challenge, facetId and the parsed channel binding, and encodes it into the final challenge.
 * After validateRequest, the request goes to the authenticator for the given AAID together with
 * the stored callback, and failures end the activity with NO_SUITABLE_AUTHENTICATOR.
 * checkTransactions is a separate check of transaction content type, length and encoding.
 */
package app.fido.register;

import android.util.Base64;

import app.logging.core.LogManager;
import app.fido.client.AuthenticatorClient;
import app.fido.client.AuthenticatorRegistry;
import app.fido.client.ResponseCallback;
import app.fido.keystore.Json;

import com.miterio.fidouaf.authenticator.msgs.Request;
import com.miterio.fidouaf.authenticator.msgs.Transaction;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.ChannelBinding;
import com.miterio.fidouaf.client.msgs.FinalChallengeParams;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AuthenticationHandler extends AsmRequestHandler {
    /**
     * Compared against the trusted facets list by AuthFacetCallback, and copied into the final
     * challenge.
     */
    public String facetId;

    /**
     * Channel binding held as a JSON string; authenticate parses it into ChannelBinding with Gson
     * when it builds the final challenge.
     */
    public String channelBinding;

    public FidoClientActivity activity;
    /**
     * Passed through to the authenticator, which reports the AuthenticateOut outcome to it.
     */
    public ResponseCallback<AuthenticateOut> callback;

    /**
     * The request we're handling
     */
    public AuthenticationRequest authRequest = null;

    /**
     * The final challenge we're generating
     */
    public FinalChallengeParams challengeParams = null;

    /**
     * The app ID of the caller
     */
    public String appId = null;


    /**
     * Creates handler for authentication request from relying party
     *
     */
    public AuthenticationHandler(String facetId, String channelBinding, AuthenticatorRegistry authenticatorManager, FidoClientActivity activity, ResponseCallback<AuthenticateOut> callback) {
        super(authenticatorManager);
        this.facetId = facetId;
        this.channelBinding = channelBinding;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Checks all condition about transactions.
     */
    public final boolean checkTransactions(String aaid, List<Transaction> transactions) {
        // With no transactions there is nothing to check, so a request without them passes.
        if (transactions == null) {
            return true;
        }

        LogManager.debug("transactions size: " + transactions.size());

        boolean contentTypeMatch = false;
        ArrayList<Transaction> matchList = new ArrayList<Transaction>();
        // Looks for a transaction whose contentType equals the authenticator's
        // tcDisplayContentType and stops at the first one, so matchList holds at most one entry.
        // An empty list, or no authenticator for aaid, leaves contentTypeMatch false, and the
        // method then returns false.
        for (Transaction transaction : transactions) {
            AuthenticatorClient authenticatorClient = this.authenticatorManager.allowedAuthenticators.get(aaid);

            if (authenticatorClient != null && authenticatorClient.getAuthenticator() != null &&
                    transaction.contentType.equals(authenticatorClient.getAuthenticator().tcDisplayContentType)) {
                matchList.add(transaction);
                contentTypeMatch = true;
                break;
            }

        }
        LogManager.debug("transactions match size: " + matchList.size());

        boolean contentTooLong = false;
        for (Transaction transaction : matchList) {
            LogManager.debug("transactions contentType: " + transaction.contentType);
            LogManager.debug("transactions content: " + transaction.content);

            // The 200-character limit applies only to the matched transaction; the content of the
            // other transactions is not length-checked.
            if (transaction.content.length() > 200) {
                LogManager.error("transaction content too long");
                contentTooLong = true;
                break;
            }
        }

        boolean contentNotBase64 = false;
        // Every transaction, matched or not, must carry unpadded base64url content: it must decode
        // with the URL_SAFE alphabet to at least one byte and contain none of '/', '+' or '='. For
        // example, YWJj decodes to 3 bytes and passes, YWJj= fails on the padding, and an empty
        // string fails on zero bytes. A decoding error counts as not base64.
        for (Transaction transaction : transactions) {
            String contentString = transaction.content;

            boolean isBase64 = false;
            try {
                byte[] decodedBytes = Base64.decode(contentString, Base64.URL_SAFE);
                if (decodedBytes.length > 0
                        && !contentString.contains("/")
                        && !contentString.contains("+")
                        && !contentString.contains("=")) {
                    isBase64 = true;
                }
            } catch (Exception e) {
                isBase64 = false;
            }

            if (!isBase64) {
                contentNotBase64 = true;
                break;
            }
        }

        // All three checks must pass for the method to return true.
        if (!contentTypeMatch || contentTooLong || contentNotBase64) {
            return false;
        } else {
            return true;
        }

    }

    /** Makes an authentication request to ASM */
    public final void authenticate(String aaid, final AuthenticationRequest authenticationRequest) {
        // Collect the accepted single-entry criteria that match the authenticator
        List<MatchCriteria> acceptedCriteria = new ArrayList<MatchCriteria>();

        // Only accepted entries with exactly one criterion are considered; a criteria list with
        // two or more entries is skipped, so such combinations never add key IDs. Matching errors
        // are printed and the entry is skipped.
        for (List<MatchCriteria> clist : authenticationRequest.policy.accepted) {
            if (clist.size() == 1) {
                try {
                    AuthenticatorClient authenticatorClient = this.authenticatorManager.allowedAuthenticators.get(aaid);

                    if (authenticatorClient != null && authenticatorClient.getAuthenticator() != null &&
                            clist.get(0).matchesAuthenticator(authenticatorClient, this.appId, false)) {
                        acceptedCriteria.add(clist.get(0));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        ArrayList<MatchCriteria> disAllowedCriteria = new ArrayList<MatchCriteria>();
        // disallowed is optional; when it is null, no criterion is collected and no key is
        // forbidden.
        if (authenticationRequest.policy.disallowed != null) {
            for (MatchCriteria matchCriteria : authenticationRequest.policy.disallowed) {
                try {
                    AuthenticatorClient authenticatorClient = this.authenticatorManager.allowedAuthenticators.get(aaid);

                    if (authenticatorClient != null && authenticatorClient.getAuthenticator() != null &&
                            matchCriteria.matchesAuthenticator(authenticatorClient, this.appId, false)) {
                        disAllowedCriteria.add(matchCriteria);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        ArrayList<String> allowedKeyIds = new ArrayList<String>();
        // Collects the key IDs named by matching accepted criteria. If none of them names any, the
        // list stays empty and every registered key is a candidate below.
        for (MatchCriteria matchCriteria : acceptedCriteria) {
            if (matchCriteria.keyIDs != null) {
                allowedKeyIds.addAll(matchCriteria.keyIDs);
            }
        }

        ArrayList<String> forbiddenKeyIds = new ArrayList<String>();
        for (MatchCriteria matchCriteria : disAllowedCriteria) {
            // A criterion without key IDs disallows the authenticator, so all its keys are forbidden.
            forbiddenKeyIds.addAll(matchCriteria.keyIDs != null ? matchCriteria.keyIDs
                    : this.authenticatorManager.listKeyIds(this.appId, null));
        }

        ArrayList<String> matchedKeyIds = new ArrayList<String>();
        try {
            // Candidates are the key IDs registered for appId. When allowed IDs exist, a key must
            // be allowed and not forbidden; otherwise it only has to not be forbidden. Example:
            // registered k1,k2,k3 with allowed k2,k3 and forbidden k3 gives k2; with no allowed
            // IDs it gives k1,k2. A failure while listing keys leaves the result empty.
            for (String keyId : this.authenticatorManager.listKeyIds(this.appId, null)) {
                if (!allowedKeyIds.isEmpty()) {
                    if (allowedKeyIds.contains(keyId) && !forbiddenKeyIds.contains(keyId)) {
                        matchedKeyIds.add(keyId);
                    }
                } else {
                    if (!forbiddenKeyIds.contains(keyId)) {
                        matchedKeyIds.add(keyId);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        /** Generate final challenge parameters for auth */
        this.challengeParams = new FinalChallengeParams();
        // challengeParams is stored on the handler before the empty check, so it is set even when
        // authentication stops because no key matched.
        this.challengeParams.appID = this.appId;
        this.challengeParams.challenge = authenticationRequest.challenge;
        this.challengeParams.facetID = this.facetId;
        // For a null channelBinding string Gson returns null, which leaves channelBinding unset in
        // the challenge.
        this.challengeParams.channelBinding = Json.gson.fromJson(this.channelBinding, ChannelBinding.class);

        /** Check if we have any matching authenticators at all */
        if (matchedKeyIds.isEmpty()) {
            // No key survived the policy, so the ASM is never called.
            activity.finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
        } else {

            /** create Authentication request for ASM */
            AuthenticateIn authenticateIn = new AuthenticateIn();
            authenticateIn.appID = this.appId;

            // The final challenge is the Gson JSON of challengeParams, UTF-8 encoded and then
            // base64url-encoded without padding or line breaks. For instance, 3 bytes of JSON
            // become 4 characters and 4 bytes become 6, with no '=' added.
            String finalChallengeParamsJson = Json.gson.toJson(this.challengeParams);
            byte[] finalChallengeBytes = finalChallengeParamsJson.getBytes(StandardCharsets.UTF_8);
            String finalChallengeStr = Base64.encodeToString(finalChallengeBytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

            authenticateIn.finalChallenge = finalChallengeStr;

            List<Transaction> transactions = authenticationRequest.transaction;
            // Only text/plain transactions are forwarded. If the request has transactions but none
            // of them is text/plain, the ASM gets an empty list rather than null; with no
            // transactions at all it gets null.
            if (transactions != null && !transactions.isEmpty()) {
                authenticateIn.transaction = new ArrayList<Transaction>();
                for (Transaction transaction : authenticationRequest.transaction) {
                    if ("text/plain".equals(transaction.contentType)) {
                        authenticateIn.transaction.add(transaction);
                    }
                }
            } else {
                authenticateIn.transaction = null;
            }

            /** Set the allowed key ids */
            authenticateIn.keyIDs = matchedKeyIds;

            // The request always targets authenticatorIndex 0.
            AsmRequest<AuthenticateIn> asmAuthRequest = new AsmRequest<AuthenticateIn>();
            asmAuthRequest.requestType = Request.Authenticate;
            // The ASM version is copied from the upv of the UAF request header.
            asmAuthRequest.asmVersion = authenticationRequest.header.upv;
            asmAuthRequest.authenticatorIndex = 0;
            asmAuthRequest.args = authenticateIn;
            // Because there are no extensions, validateRequest here only checks that the request
            // and its type are non-null.
            asmAuthRequest.exts = null;
            try {
                // A validation failure, or any exception from looking up or calling the
                // authenticator, ends the operation with NO_SUITABLE_AUTHENTICATOR instead of
                // propagating.
                validateRequest(asmAuthRequest);
                this.authenticatorManager.getAuthenticator(aaid).authenticate(asmAuthRequest, this.activity, this.callback);
            } catch (Exception ex) {
                LogManager.error("Error while sending auth to ASM: " + ex);
                activity.finishWithResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
            }
        }
    }
}
