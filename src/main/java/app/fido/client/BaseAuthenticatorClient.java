/*
 * Implements the shared registration, authentication, deregistration and lookup logic of an
 * ASM-style authenticator client over the Android key store and a per-authenticator preference
 * store. register makes a random key ID and an EC signing key, then hands control to the
 * subclass's performRegister for user verification; the verified Signature comes back through
 * AuthCallback, where the response is built and the user record saved. authenticate narrows the
 * request to key IDs that have stored keys, calls performAuthenticate, and on success builds the
 * assertion and writes the updated record back. All methods share the store's records;
 * initEncryptedPrefs replaces store.preferences, which deregister and saveAuthenticatorData read
 * directly as JSON.
 */
package app.fido.client;

import app.assertion.AssertionBuilder;
import app.assertion.RegisterAsmBuilder;
import app.fido.keystore.Json;
import app.fido.keystore.KeyStoreManager;
import app.fido.keystore.Task;
import app.logging.core.LogManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.DeregisterIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.authenticator.msgs.response.RegisterOut;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.sdk.AvailableAuthenticator;
import com.miterio.fidouaf.sdk.RegisteredAuthenticator;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * The register and authenticate flows continue only when the subclass calls onSignature or onError
 * on the AuthCallback it receives; if neither is called, the caller's ResponseCallback is never
 * invoked.
 */
public abstract class BaseAuthenticatorClient implements AuthenticatorClient
{
    /**
     * Listener, which is called when user verification for registration or authentication has been completed or failed
     */
    public interface AuthCallback
    {
        /**
         * Called when user verification was successful
         * @param signature Signature which has been initialized with the corresponding key and is now able to be used
         */
        void onSignature(Signature signature);
        /**
         * Called if user verification failed, authenticator returned with an error
         * @param errCode From {@link ErrorCode}
         * @param errorString Additional, descriptional information about error which caused the failure
         */
        void onError(ErrorCode errCode, CharSequence errorString);
    }
    /**
     * Holds the user records, stored per app ID as a JSON object that maps each user name to its
     * AuthenticatorStoreData; it is created once in the constructor and shared by every method
     * below.
     */
    @NonNull
    public final AuthenticatorStore store;
    /**
     * Only the application context is kept, so an Activity passed to the constructor is not
     * retained by this client.
     */
    public Context appContext;
    @NonNull
    public Authenticator authenticator;
    /**
     * Declared as Task, but every key operation here casts it to KeyStoreManager, so a Task of any
     * other class fails with ClassCastException at those calls.
     */
    @NonNull
    public Task crypto;

    /**
     * Construct a new authenticator client instance
     *
     * @param context The caller's context for example an Activity or Application instance
     * @param authenticator Local information and configuration of authenticator
     * @param crypto Authenticator's key storage
     */
    public BaseAuthenticatorClient(@NonNull Context context, @NonNull Authenticator authenticator, @NonNull Task crypto)
    {
        this.authenticator = authenticator;
        appContext = context.getApplicationContext();
        // The store is built from the application context and the authenticator's aaid;
        // initEncryptedPrefs and reset later derive the preference file name from that same aaid.
        store = new AuthenticatorStore(appContext, authenticator.aaid);
        this.crypto = crypto;
    }

    /**
     * Process registration: creates a new key pair and registers it for the request's app ID and user name.
     *
     * @param request ASM registration request
     * @param currentActivity The current usable Activity
     * @param callback Registration callback, receives the ASM registration response or an error
     */
    @Override
    public void register(
            @NonNull final AsmRequest<RegisterIn> request,
            @NonNull AppCompatActivity currentActivity,
            @NonNull final ResponseCallback<RegisterOut> callback)
    {
        // A request without args or app ID fails at once with INVALID_PARAMETER, before any key is
        // made; the username is not checked and is passed on as given.
        if(request.args == null || request.args.appID == null)
        {
            LogManager.error("request args: " + request.args);
            callback.onError(AsmHelper.sendErrorResponse(ErrorCode.INVALID_PARAMETER));
            return;
        }
        // Key ID: URL-safe Base64 of SHA-256 over the app ID and 30 random bytes
        byte[] randomBytes = new byte[30];
        new SecureRandom().nextBytes(randomBytes);
        // The seed is the app ID followed by the standard Base64 of the random bytes; 30 bytes
        // encode to 40 characters plus the trailing newline that DEFAULT adds, and only the digest
        // of the seed is kept.
        String keySeed = request.args.appID + Base64.encodeToString(randomBytes, Base64.DEFAULT);
        String generatedKeyId;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            // getBytes uses the platform default charset, so the digest depends on it for app IDs
            // outside ASCII.
            digest.update(keySeed.getBytes());
            // The 32-byte digest encodes to 43 URL-safe characters with no padding and no line
            // break, which fits it for use in a key alias and in JSON.
            generatedKeyId = Base64.encodeToString(digest.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        catch (NoSuchAlgorithmException e)
        {
            LogManager.error("KeyID could not be generated: " + e);
            // A null key ID is not an immediate error; it falls through to the CRYPTO_ERROR reply
            // at the end of the method.
            generatedKeyId = null;
        }
        final String newKeyId = generatedKeyId;
        // The duplicate check comes before key generation, so an already enrolled user gets
        // USER_ENROLLED_ALREADY without leaving a new key behind.
        if (isRegistered(request.args.appID, request.args.username))
        {
            LogManager.error("user register already");
            callback.onError(AsmHelper.sendErrorResponse(ErrorCode.USER_ENROLLED_ALREADY));
            return;
        }
        if (newKeyId != null)
        {
            KeyStoreManager keyStoreManager = (KeyStoreManager) crypto;
            boolean keyGenerated;
            try
            {
                // The alias is derived from the app ID and key ID; deleteKey and getSignature are
                // later called with the same pair to reach this key.
                String alias = keyStoreManager.buildKeyAlias(request.args.appID, newKeyId);
                // The EC private key is generated inside the AndroidKeyStore provider and is only
                // reached through its alias.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                // A validity duration of -1 requires user authentication for every use of the key
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setDigests("SHA-256", "SHA-384", "SHA-512")
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setUserAuthenticationValidityDurationSeconds(-1);
                boolean isAsus = Build.MANUFACTURER.toLowerCase().contains("asus");
                boolean isApi26 = Build.VERSION.SDK_INT == 26;
                // Both sides are lower-cased, so the model comparison ignores case; the exception
                // below applies only when manufacturer, API level and model all match.
                boolean isAffectedModel = Build.MODEL.toLowerCase().equals("ASUS_Z012DA".toLowerCase())
                        || Build.MODEL.toLowerCase().equals("ASUS_Z017DA".toLowerCase());
                // These ASUS models on API 26 get their keys without user authentication
                if (isAsus && isApi26 && isAffectedModel)
                {
                    builder.setUserAuthenticationRequired(false);
                }
                else
                {
                    // On every other device the KeyStoreManager's useAuth flag decides whether the
                    // key needs user authentication.
                    builder.setUserAuthenticationRequired(keyStoreManager.useAuth);
                }
                generator.initialize(builder.build());
                // The returned pair is not kept, because later code reads the key back from the
                // key store by alias.
                generator.generateKeyPair();
                keyGenerated = true;
            }
            catch (Exception e)
            {
                LogManager.error("KeyPair could not be generated: " + e);
                // Any failure in alias building or key generation ends in the CRYPTO_ERROR reply
                // below, and no user record is written.
                keyGenerated = false;
            }
            if (keyGenerated)
            {
                // The subclass performs user verification for the new key; the flow resumes in
                // onSignature or onError below.
                performRegister(newKeyId, request, currentActivity, new AuthCallback()
                {
                    @Override
                    public void onSignature(Signature signature)
                    {
                        RegisterAsmBuilder asmBuilder = new RegisterAsmBuilder(authenticator, crypto);
                        AsmResponse<RegisterOut> response;
                        try
                        {
                            // The response is built with the signature handed over after
                            // verification; any exception becomes UNKNOWN and no record is saved.
                            response = asmBuilder.build(request, newKeyId, signature);
                        }
                        catch (Exception e)
                        {
                            LogManager.error("asm reg fail: " + e.getMessage());
                            callback.onError(AsmHelper.sendErrorResponse(ErrorCode.UNKNOWN));
                            return;
                        }
                        // The user record is written only after the response has been built, so a
                        // failed build leaves no record for this user name.
                        if (!storeNewAuthenticatorData(request.args.appID, request.args.username, newKeyId))
                        {
                            callback.onError(AsmHelper.sendErrorResponse(ErrorCode.STORE_DATA_ACCESS_FAIL));
                            return;
                        }

                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(ErrorCode errCode, CharSequence errorString)
                    {
                        ((KeyStoreManager) crypto).deleteKey(newKeyId, request.args.appID);
                        // The key generated above has just been deleted, so a failed verification
                        // leaves neither key nor record; the verifier's error code is passed on
                        // unchanged.
                        callback.onError(AsmHelper.sendErrorResponse(errCode));
                    }
                });
                // Returning here skips the trailing CRYPTO_ERROR, which is reached both when the
                // key ID is null and when key generation failed.
                return;
            }
        }
        LogManager.error("newKeyId is null: " + newKeyId);
        callback.onError(AsmHelper.sendErrorResponse(ErrorCode.CRYPTO_ERROR));
    }

    /**
     * Returns false instead of throwing, so register can report STORE_DATA_ACCESS_FAIL through the
     * callback.
     */
    private boolean storeNewAuthenticatorData(String appId, String userName, String keyId)
    {
        try
        {
            AuthenticatorStoreData authenticatorStoreData = new AuthenticatorStoreData();
            authenticatorStoreData.appId = appId;
            authenticatorStoreData.keyId = keyId;
            authenticatorStoreData.userName = userName;
            // A new registration starts its counter at 0; the assertion builder may change the
            // record later during authentication.
            authenticatorStoreData.counter = 0;
            authenticatorStoreData.registeredTime = new Date(System.currentTimeMillis());
            // lastUsed is the same Date instance as registeredTime, so both start at the
            // registration instant.
            authenticatorStoreData.lastUsed = authenticatorStoreData.registeredTime;
            store.saveUser(appId, userName, authenticatorStoreData);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogManager.error("store data fail: " + e.getMessage());
            return false;
        }
    }

    /**
     * Process authentication: signs the request with the first stored key matching the request's key IDs.
     *
     * @param request   ASM authentication request
     * @param currentActivity The current usable Activity
     * @param callback  Authentication callback, receives the ASM authentication response or an error
     */
    @Override
    public void authenticate(
            @NonNull AsmRequest<AuthenticateIn> request,
            @NonNull AppCompatActivity currentActivity,
            @NonNull final ResponseCallback<AuthenticateOut> callback)
    {
        LogManager.debug("startAuthentication");
        // Whatever listKeyIds returns becomes the only key IDs sent on to verification; a null
        // result is treated as none.
        List<String> storedKeyIds = ((KeyStoreManager) crypto).listKeyIds(request.args.appID, request.args.keyIDs);
        if(storedKeyIds == null)
            storedKeyIds = new ArrayList<>();
        LogManager.debug("storedKeyIds size: " + storedKeyIds.size());
        if (storedKeyIds.isEmpty())
        {
            // No stored key for any requested key ID ends as KEY_DISAPPEARED_PERMANENTLY without
            // user verification.
            callback.onError(AsmHelper.sendErrorResponse(ErrorCode.KEY_DISAPPEARED_PERMANENTLY));
        }
        else if (storedKeyIds.size() >= 1)
        {
            if (storedKeyIds.size() > 1)
            {
                // All matching key IDs are still passed on; the record is chosen later by
                // findByKeyIds.
                LogManager.info("auth find multi key id, using first key");
            }
            // A new request is built so the caller's request keeps its original key IDs; the other
            // fields are copied by reference.
            AsmRequest<AuthenticateIn> innerRequest = new AsmRequest<>();
            innerRequest.authenticatorIndex = request.authenticatorIndex;
            innerRequest.exts = request.exts;
            innerRequest.asmVersion = request.asmVersion;
            innerRequest.requestType = request.requestType;
            AuthenticateIn authIn = new AuthenticateIn();
            authIn.transaction = request.args.transaction;
            authIn.keyIDs = new ArrayList<>(storedKeyIds);
            authIn.finalChallenge = request.args.finalChallenge;
            authIn.appID = request.args.appID;
            innerRequest.args = authIn;

            performAuthenticate(innerRequest, currentActivity, new AuthCallback()
            {
                @Override
                public void onSignature(Signature signature)
                {
                    // The record is looked up only after verification; if none matches the key
                    // IDs, the reply is NO_SUITABLE_AUTHENTICATOR.
                    AuthenticatorStoreData authenticatorStoreData = store.findByKeyIds(innerRequest.args.appID, innerRequest.args.keyIDs);
                    if (authenticatorStoreData == null)
                    {
                        callback.onError(AsmHelper.sendErrorResponse(ErrorCode.NO_SUITABLE_AUTHENTICATOR));
                        return;
                    }

                    AssertionBuilder asmBuilder = new AssertionBuilder(authenticatorStoreData, authenticator, crypto);
                    AsmResponse<AuthenticateOut> response;
                    try
                    {
                        response = asmBuilder.authenticate(innerRequest, signature);
                        // The record is taken back from the builder because authenticate may have
                        // changed it; lastUsed is then set to now and the whole record saved.
                        AuthenticatorStoreData finalData = asmBuilder.authenticatorStoreData;
                        finalData.lastUsed = new Date(System.currentTimeMillis());
                        saveAuthenticatorData(finalData);
                    }
                    catch (Exception e)
                    {
                        LogManager.error("asm auth fail: " + e.getMessage());
                        // Failures while building the assertion or saving the record both end here
                        // as UNKNOWN, and onSuccess is not called.
                        callback.onError(AsmHelper.sendErrorResponse(ErrorCode.UNKNOWN));
                        return;
                    }
                    callback.onSuccess(response);
                }

                @Override
                public void onError(ErrorCode errCode, CharSequence errorString)
                {
                    // A verification failure only forwards the error; unlike register, no key is
                    // deleted.
                    callback.onError(AsmHelper.sendErrorResponse(errCode));
                }
            });
        }
        else
        {
            callback.onError(AsmHelper.sendErrorResponse(ErrorCode.UNKNOWN));
        }
    }

    /**
     * Must verify the user for the request's key IDs and report the result through the
     * AuthCallback.
     */
    public abstract void performAuthenticate(
            @NonNull AsmRequest<AuthenticateIn> request,
            @NonNull AppCompatActivity currentActivity,
            @NonNull AuthCallback callback);

    /**
     * Must verify the user for the newly generated key named by keyId and report the result
     * through the AuthCallback.
     */
    public abstract void performRegister(String keyId,
                                         @NonNull AsmRequest<RegisterIn> request,
                                         @NonNull AppCompatActivity current,
                                         @NonNull AuthCallback callback);

    /**
     * Callers treat a null return as "this criterion does not match this authenticator".
     * Returns the aaid only when matchCriteria is non-null and matches this authenticator, and
     * null on no match, on null criteria, or if matching throws.
     */
    public String extractAaid(@NonNull MatchCriteria matchCriteria, String appId, Boolean includePreferAaid)
    {
        try
        {
            return matchCriteria != null && matchCriteria.matchesAuthenticator(this,
                appId, includePreferAaid) ? authenticator.aaid : null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Exceptions thrown while matching are printed and also give null, so a failing criterion
        // counts as no match.
        return null;
    }

    /**
     * @return the registered authenticator of the given user, or null if there is none
     */
    @Override
    public RegisteredAuthenticator getRegisteredAuthenticator(String appId, String userName)
    {
        // Per-user times come from the stored record, while aaid, description, icon and name come
        // from this authenticator's configuration.
        AuthenticatorStoreData data= store.getByUserName(appId, userName);
        if(data == null)
            return null;
        else
        {
            RegisteredAuthenticator result = new RegisteredAuthenticator();
            result.aaid = authenticator.aaid;
            result.description = authenticator.description;
            result.icon = authenticator.icon;
            result.lastUsed = data.lastUsed;
            result.name = authenticator.title;
            result.registeredTime = data.registeredTime;
            return result;
        }
    }

    /**
     * initial EncryptedSharedPreferences
     * @throws CGException get EncryptedSharedPreferences fail
     */
    @Override
    public void initEncryptedPrefs() throws CGException
    {
        Context storeContext = store.context;
        // The file name is the aaid followed by "_data"; reset clears a file with this same name.
        String prefsName = store.aaid + "_data";
        SharedPreferences preferences;
        try
        {
            // Key names are encrypted with AES-SIV, which is deterministic, so stored keys can
            // still be looked up by name; values use AES-GCM.
            preferences = EncryptedSharedPreferences.create(prefsName, AsmHelper.appStorageKey, storeContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        }
        catch (GeneralSecurityException | IOException e)
        {
            LogManager.error("client create encrypt shared preference fail:" + e.getMessage());
            // On failure store.preferences is left unchanged, and the cause is logged but not
            // attached to the CGException.
            throw new CGException(25050, "client \u5efa\u7acb\u53d7\u4fdd\u8b77\u8cc7\u6599\u5931\u6557");
        }
        // Assigned only after creation succeeded; from then on every store read and write goes
        // through the encrypted file.
        store.preferences = preferences;
    }

    /**
     * reset key and data
     * @throws CGException stored data could not be cleared
     */
    @Override
    public void reset() throws CGException
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements())
            {
                String alias = aliases.nextElement();
                // Every alias with this prefix is deleted, whatever its app ID, and a key store
                // failure is only logged, so the preference clearing still runs.
                if (alias.startsWith("cg_authenticator_"))
                {
                    keyStore.deleteEntry(alias);
                    LogManager.debug("reset delete key: " + alias);
                }
            }
        }
        catch (Exception e)
        {
            LogManager.error("reset keystore fail: " + e.getMessage());
        }
        Context storeContext = store.context;
        String prefsName = store.aaid + "_data";
        // Clearing the plain preference file of the same name also removes the encrypted entries,
        // which are stored in that file; a failed commit is only logged here.
        if (!storeContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().commit())
        {
            LogManager.error("\u522a\u9664 " + prefsName + " \u5931\u6557");
        }
        // The file is read again, and any entry still present raises CGException 25001, so a
        // failed clear is reported to the caller.
        if (storeContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll().keySet().size() != 0)
        {
            throw new CGException(25001,
                    "\u4ecd\u6709\u8cc7\u6599\u672a\u6b63\u5e38\u522a\u9664\uff0c\u8acb\u91cd\u65b0\u91cd\u7f6e\u4e00\u6b21");
        }
        LogManager.debug("clear data: " + prefsName + " success");
    }

    /**
     * @return key ID of the given user's registration, or an empty string if there is none
     */
    @Override
    public String getKeyId(String appId, String userName)
    {
        // Returns an empty string rather than null when the user has no record.
        AuthenticatorStoreData data = store.getByUserName(appId, userName);
        if(data != null)
        {
            return data.keyId;
        }
        else
            return "";
    }

    /**
     * @return Information about current authenticator
     */
    @Override
    public Authenticator getAuthenticator()
    {
        return authenticator;
    }

    /**
     * Perform deregistration (i.e. delete the keys and stored data of the listed registrations)
     *
     * @param request Deserialized deregistration JSON message
     */
    @Override
    public void deregister(@NonNull AsmRequest<List<DeregisterIn>> request)
    {
        KeyStoreManager keyStoreManager = (KeyStoreManager) crypto;
        LogManager.debug("do asm deregistration");
        // All listed keys are deleted first; their records are removed in the second loop.
        for (DeregisterIn deregisterIn : request.args)
        {
            LogManager.debug("asm deregistration delete key: " + deregisterIn.keyID + " " + deregisterIn.appID);
            keyStoreManager.deleteKey(deregisterIn.keyID, deregisterIn.appID);
        }

        for(DeregisterIn deregisterIn : request.args)
        {
            // Find the stored user whose key ID matches
            AuthenticatorStoreData data = null;
            if (store.hasAppData(deregisterIn.appID))
            {
                // The app's stored value is one JSON object that maps user names to records; each
                // record is parsed until one carries the requested key ID.
                JsonObject users = JsonParser.parseString(store.preferences.getString(deregisterIn.appID, "")).getAsJsonObject();
                for (String userName : users.keySet())
                {
                    AuthenticatorStoreData candidate = store.gson.fromJson(users.get(userName), AuthenticatorStoreData.class);
                    if (candidate.keyId.equals(deregisterIn.keyID))
                    {
                        data = candidate;
                        // Only the first matching user is removed for each entry; an entry whose
                        // key ID matches no record removes nothing.
                        break;
                    }
                }
            }
            if(data != null)
                store.removeUser(data.appId, data.userName);
        }
    }

    @Override
    public void deregisterUser(String appId, String userName)
    {
        // With no record for this user nothing is deleted, including any key in the key store.
        AuthenticatorStoreData data = store.getByUserName(appId, userName);
        if(data != null)
        {
            ((KeyStoreManager) crypto).deleteKey(data.keyId, data.appId);
            store.removeUser(data.appId, data.userName);
        }
    }

    /**
     * @return This authenticator's basic identification information
     */
    @Override
    public AvailableAuthenticator getAvailableAuthenticator()
    {
        AvailableAuthenticator result = new AvailableAuthenticator();
        result.aaid = authenticator.aaid;
        result.description = authenticator.description;
        result.icon = authenticator.icon;
        result.name = authenticator.title;
        return result;
    }

    /**
     * @return Whether the key store has stored a key for one of the given key IDs & app ID
     */
    @Override
    public boolean hasKeyInKeyStore(String appId, List<String> keyIds)
    {
        KeyStoreManager keyStoreManager = (KeyStoreManager) crypto;
        boolean found = false;
        try
        {
            // Only the first key ID is checked by Json.isValidBase64Url
            if (!keyIds.isEmpty() && Json.isValidBase64Url(keyIds.get(0)))
            {
                List<String> keyAliases = new ArrayList<>();
                for (String keyId : keyIds)
                {
                    String alias = keyStoreManager.buildKeyAlias(appId, keyId);
                    // Key IDs for which buildKeyAlias returns null are skipped instead of added.
                    if (alias != null)
                    {
                        keyAliases.add(alias);
                    }
                }
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                Enumeration<String> aliases = keyStore.aliases();
                // The key store's aliases are scanned, and the first one found in the built list
                // ends the search.
                while (aliases.hasMoreElements())
                {
                    if (keyAliases.contains(aliases.nextElement()))
                    {
                        found = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any key store failure is logged and the method returns false.
            LogManager.error("key store fail: " + e.getMessage());
        }
        return found;
    }

    @Override
    public boolean isRegistered(String appId, String userName) {
        AuthenticatorStoreData data = store.getByUserName(appId, userName);
        // A registration counts only if a record exists for this app ID and user name; the key
        // store is not consulted.
        return data != null ;
    }

    @Override
    public List<RegisteredAuthenticator> getRegisteredAuthenticators(String appId, Policy policy) {
        List<RegisteredAuthenticator> result = new ArrayList<RegisteredAuthenticator>();
        for(List<MatchCriteria> matchCriteriaSet : policy.accepted)
        {
            // Only single-criterion sets that match this authenticator and list key IDs are used;
            // e.g. accepted [[A],[B,C]] checks only A.
            if(matchCriteriaSet.size() == 1 && extractAaid(matchCriteriaSet.get(0), appId, true) != null && matchCriteriaSet.get(0).keyIDs != null)
            {
                AuthenticatorStoreData data = store.findByKeyIds(appId, matchCriteriaSet.get(0).keyIDs);
                // Each matching set adds one entry, so two sets that resolve to the same record
                // add it twice.
                if(data != null)
                {
                    RegisteredAuthenticator authenticator = new RegisteredAuthenticator();
                    authenticator.aaid = this.authenticator.aaid;
                    authenticator.description = this.authenticator.description;
                    authenticator.icon = this.authenticator.icon;
                    authenticator.lastUsed = data.lastUsed;
                    authenticator.name = this.authenticator.title;
                    authenticator.registeredTime = data.registeredTime;
                    result.add(authenticator);
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasPreferredAaid(@NonNull Policy policy, String appId)
    {
        List<List<MatchCriteria>> accepted = policy.accepted;
        List<String> acceptedAaidList = new ArrayList<>();

        for (List<MatchCriteria> matchCriteria : accepted)
        {
            // A set with more than one criterion makes the whole method return false, even if an
            // earlier set matched.
            if (matchCriteria.size() == 1)
            {
                // extractAaid only ever returns this authenticator's aaid, so the accepted list
                // holds copies of that one value.
                String aaid = extractAaid(matchCriteria.get(0), appId, true);
                if (aaid != null)
                {
                    acceptedAaidList.add(aaid);
                }
            }
            else
            {
                return false;
            }
        }
        LogManager.debug("extractPreferredAuthenticatorAaidFromPolicy accepted: " + acceptedAaidList);

        // A null disallowed list counts as empty.
        List<MatchCriteria> disallowed = (policy.disallowed != null ? policy.disallowed : new ArrayList<MatchCriteria>());
        List<String> disAllowedAaidList = new ArrayList<>();
        for (MatchCriteria matchCriteria : disallowed)
        {
            String aaid = extractAaid(matchCriteria, appId, true);
            if (aaid != null)
            {
                disAllowedAaidList.add(aaid);
            }
        }
        LogManager.debug("extractPreferredAuthenticatorAaidFromPolicy disallowed: " + disAllowedAaidList);

        // removeAll drops every copy, so any matching disallowed criterion cancels all accepted
        // matches; e.g. accepted [[m1]] and disallowed [d], both matching, gives an empty list and
        // false.
        acceptedAaidList.removeAll(disAllowedAaidList);
        LogManager.debug("extractPreferredAuthenticatorAaidFromPolicy accepted remove disallowed: " + acceptedAaidList);

        if (acceptedAaidList.isEmpty())
            return false;

        return true;
    }

    @Override
    public List<String> findKeyIds(String appId, List<String> keyIds)
    {
        // Passes the call straight to the key store manager's listKeyIds for this app ID.
        return ((KeyStoreManager) crypto).listKeyIds(appId, keyIds);
    }

    public Signature getSignatureByKeyIds(List<String> keyIDs, String appId) throws Exception
    {
        // The key is reached through the stored record's key ID, so a key without a record throws
        // instead of returning a Signature.
        AuthenticatorStoreData authenticatorStoreData = store.findByKeyIds(appId, keyIDs);
        if (authenticatorStoreData == null)
        {
            throw new Exception("Signature not found");
        }
        return ((KeyStoreManager) crypto).getSignature(authenticatorStoreData.keyId, appId);
    }

    public void saveAuthenticatorData(AuthenticatorStoreData data)
    {
        String appId = data.appId;
        String userName = data.userName;
        // When the app already has stored data, the user's entry is rewritten in place; otherwise
        // saveUser creates it.
        if (store.hasAppData(appId))
        {
            // Replace this user's entry in the app's stored JSON object
            JsonObject users = JsonParser.parseString(store.preferences.getString(appId, "")).getAsJsonObject();
            // Adding under an existing user name replaces that member, so this updates a user's
            // record without touching other users of the app.
            users.add(userName, store.gson.toJsonTree(data, AuthenticatorStoreData.class));
            // The whole JSON object for the app ID is written back as a single string value.
            AsmHelper.putPreference(store.preferences, appId, store.gson.toJson(users));
        }
        else
        {
            store.saveUser(appId, userName, data);
        }
    }
}
