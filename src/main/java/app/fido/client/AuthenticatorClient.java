package app.fido.client;

import androidx.appcompat.app.AppCompatActivity;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.DeregisterIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.authenticator.msgs.response.RegisterOut;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.sdk.AvailableAuthenticator;
import com.miterio.fidouaf.sdk.RegisteredAuthenticator;

import java.util.List;

/**
 * Operations on one authenticator. register and authenticate report their outcome asynchronously
 * through the callback rather than by returning it.
 */
public interface AuthenticatorClient
{
    /**
     * @return Whether current Authenticator is ready to be used
     */
    boolean isReady();

    /**
     * @return Information about current authenticator
     */
    Authenticator getAuthenticator();

    /**
     * Process registration: creates a new key pair and registers it for the request's app ID and user name.
     *
     * @param request ASM registration request
     * @param currentActivity The current usable Activity
     * @param callback Registration callback, receives the ASM registration response or an error
     */
    void register(AsmRequest<RegisterIn> request, AppCompatActivity currentActivity, ResponseCallback<RegisterOut> callback);

    /**
     * Perform deregistration (i.e. delete the keys and stored data of the listed registrations)
     *
     * @param request Deserialized deregistration JSON message
     */
    void deregister(AsmRequest<List<DeregisterIn>> request);

    /**
     * @return This authenticator's basic identification information
     */
    AvailableAuthenticator getAvailableAuthenticator();

    /**
     * @return Whether the key store has stored a key for one of the given key IDs & app ID
     */
    boolean hasKeyInKeyStore(String appId, List<String> keyIds);

    /**
     * Process authentication: signs the request with a stored key matching the request's key IDs.
     *
     * @param request   ASM authentication request
     * @param currentActivity The current usable Activity
     * @param callback  Authentication callback, receives the ASM authentication response or an error
     */
    void authenticate(AsmRequest<AuthenticateIn> request, AppCompatActivity currentActivity, ResponseCallback<AuthenticateOut> callback);

    /**
     * True when a stored record exists for this app ID and user name.
     */
    boolean isRegistered(String appId, String userName);

    /**
     * Deletes the user's key and stored record; an unknown user does nothing.
     */
    void deregisterUser(String appId, String userName);

    RegisteredAuthenticator getRegisteredAuthenticator(String appId, String userName);

    List<RegisteredAuthenticator> getRegisteredAuthenticators(String appId, Policy policy);

    /**
     * @return key ID of the given user's registration, or an empty string if there is none
     */
    String getKeyId(String appId, String userName);

    /**
     * reset key and data
     * @throws CGException stored data could not be cleared
     */
    void reset() throws CGException;

    /**
     * initial EncryptedSharedPreferences
     * @throws CGException get EncryptedSharedPreferences fail
     */
    void initEncryptedPrefs() throws CGException;

    /**
     * True when at least one accepted single-criterion set names an AAID that the disallowed list
     * does not also name.
     */
    boolean hasPreferredAaid(Policy policy, String appId);

    /**
     * Returns the subset of allowKeyIds that have keys stored for appId.
     */
    List<String> findKeyIds(String appId, List<String> allowKeyIds);
}
