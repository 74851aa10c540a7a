/*
 * Runs MainActivity's channel methods through Host against an RpServer on a free local port, and
 * checks both the reply and what the server recorded. Tests that need the SDK call serve, which
 * starts the server with the accepted aaids and an optional transaction text, then passes the
 * licence for both authenticators. Tests that skip serve see the uninitialised and
 * invalid-argument paths. Operations that post a response go through posting, which waits until
 * the server has answered that post; the server's answered map then holds the status it gave.
 */
package com.miterio.cgfido_flutter;

import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import app.device.DeviceInfoStore;
import app.fido.client.BaseAuthenticatorClient;

import com.miterio.cgfidosdk.CGFidoRpSdk;
import com.miterio.cgfidosdk.msg.DeRegRequestBody;
import com.miterio.cgfidosdk.msg.ReturnDeRegRequestBundle;
import com.miterio.exception.CGException;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.FullAuthenticator;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miterio.cgfidosdk.net.ServerManagerCallBack;
import com.miterio.fidouaf.sdk.UafOperationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import fido.client.FidoClientUtil;
import rpserver.RpServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job of MainActivity's channel and of the relying-party SDK, against the server
 * stand-in, beginning behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    private static final String BIOMETRIC = "0076#0001";
    private static final String LOCAL = "0076#0002";
    private RpServer server;
    private String url;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Host.start();
    }

    @After
    public void tearDown() {
        // Tests that never call serve leave server null.
        if (server != null) {
            server.stop();
        }
    }

    private void serve(String transaction, String... accepted) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through port(). The licence
        // is passed only here, so tests without serve run with an uninitialised SDK.
        server = RpServer.start(0, Arrays.asList(accepted), transaction);
        url = "http://localhost:" + server.port() + "/";
        Host.passLicence(activity, BIOMETRIC, LOCAL);
    }

    private Host.Reply register(String user) throws Exception {
        // The answer key is the user name plus the response path, matching how the server records
        // its answers; the token is the user name too.
        return posting(user + " api/v2/uaf/reg/respond", "startRegister", "aaid", LOCAL, "serverUrl", url, "token", user);
    }

    private Host.Reply authenticate(String user) throws Exception {
        return posting(user + " api/v2/uaf/auth/respond", "startAuthenticate", "aaid", LOCAL, "serverUrl", url, "token", user, "userName", user);
    }

    /**
     * The app answers once the device has done its part, before the response it then posts is
     * judged, so a successful call also waits for the server's answer to that response.
     */
    private Host.Reply posting(String answer, String method, Object... arguments) throws Exception {
        // Drops any answer from an earlier call, so the wait below cannot be satisfied by a stale
        // entry, such as the first registration's answer during a second registration.
        server.answered.remove(answer);
        Host.Reply reply = Host.call(activity, method, arguments);
        // A null code means the device side succeeded. On an error no response is posted, so there
        // is nothing to wait for.
        if (reply.code == null) {
            Host.await(() -> server.answered.containsKey(answer));
        }
        return reply;
    }

    /**
     * The test application's facet id, used as the appId wherever the app's own registrations are
     * looked up.
     */
    private String facetId() {
        return FidoClientUtil.getFacetID(RuntimeEnvironment.getApplication());
    }

    @Test
    public void getVersionsAnswersTheVersions() throws Exception {
        Host.Reply reply = Host.call(activity, "getVersions");
        // Compared as exact JSON, so any change to the version strings or to their key order fails
        // this test.
        assertEquals("{\"appVersion\":\"1.0.6\",\"cgFidoClientVersion\":\"0.3.0\",\"cgRpSDKVersion\":\"0.3.0\"}", reply.value);
    }

    @Test
    public void sdkCallsAnswerNotInitialisedWithoutALicence() throws Exception {
        // Each call tries init again, and each is refused.
        for (int call = 0; call < 2; call++) {
            // serve is never called, so there is no licence and the code is 25013 both times.
            Host.Reply reply = Host.call(activity, "getAuthFromClient", "appId", "app", "userName", "alice");
            assertEquals("25013", reply.code);
            assertEquals("SDK not initialized.", reply.message);
        }
    }

    @Test
    public void anEmptyArgumentIsAnInvalidParam() throws Exception {
        // An empty serverUrl is refused with 25005 before any server is needed, and server stays
        // null.
        Host.Reply reply = Host.call(activity, "startRegister", "aaid", LOCAL, "serverUrl", "", "token", "alice");
        assertEquals("25005", reply.code);
        assertEquals("Invalid param", reply.message);
    }

    @Test
    public void getAuthFromPolicyListsTheAuthenticatorsTheServerAccepts() throws Exception {
        // The server accepts only the local aaid, so the biometric one must not appear in the
        // list.
        serve(null, LOCAL);
        Host.Reply reply = Host.call(activity, "getAuthFromPolicy", "userName", "alice", "appId", facetId(), "serverUrl", url);
        String list = (String) reply.value;
        assertTrue(list, list.contains(LOCAL));
        assertFalse(list, list.contains(BIOMETRIC));
    }

    @Test
    public void startRegisterKeepsAKeyThatAuthenticatesAfterwards() throws Exception {
        serve(null, LOCAL);
        Host.Reply registered = register("alice");
        assertNull(registered.toString(), registered.code);
        // The server keeps registrations per user in a list, and the first one must carry the
        // local aaid.
        RpServer.Registration registration = server.registrations.get("alice").get(0);
        assertEquals(LOCAL, registration.aaid);
        // The device keeps one id across calls: the binding's is the one it reports now.
        assertEquals(server.devices.get("alice").getAsJsonObject().get("deviceId"),
                DeviceInfoStore.getDeviceInfo().getAsJsonObject().get("deviceId"));

        // Authentication with the key just registered must get status 1200 from the server.
        Host.Reply authenticated = authenticate("alice");
        assertNull(authenticated.toString(), authenticated.code);
        assertEquals(1200, (int) server.answered.get("alice api/v2/uaf/auth/respond"));
    }

    @Test
    public void aTamperedAuthenticationResponseIsRefusedByTheServer() throws Exception {
        serve(null, LOCAL);
        register("alice");
        // Replaces the SDK's server manager with a subclass that edits the request body and then
        // sends it on through the normal path.
        CGFidoRpSdk.getInstance().serverManager = new RpServerManager() {
            @Override
            public void postAuthenticateResponse(String baseUrl, String token, String json, ServerManagerCallBack callback) {
                // Changes the last byte of the assertion's signature on its way to the server.
                JsonObject body = JsonParser.parseString(json).getAsJsonObject();
                // Three levels of JSON are nested as strings: the body's uafProtocolMessage, its
                // uafResponse array, and each assertion's base64url assertion field. Each level is
                // parsed, edited and written back as a string in reverse order.
                JsonObject uaf = JsonParser.parseString(body.get("uafProtocolMessage").getAsString()).getAsJsonObject();
                JsonArray responses = JsonParser.parseString(uaf.get("uafResponse").getAsString()).getAsJsonArray();
                JsonObject assertion = responses.get(0).getAsJsonObject().getAsJsonArray("assertions").get(0).getAsJsonObject();
                String signed = assertion.get("assertion").getAsString();
                // Swaps the character at length − 2 for a different one: 'A' becomes 'B' and any
                // other character becomes 'A', so "…xyz" becomes "…xAz".
                int last = signed.length() - 2;
                assertion.addProperty("assertion", signed.substring(0, last) + (signed.charAt(last) == 'A' ? 'B' : 'A') + signed.substring(last + 1));
                uaf.addProperty("uafResponse", responses.toString());
                body.addProperty("uafProtocolMessage", uaf.toString());
                super.postAuthenticateResponse(baseUrl, token, body.toString(), callback);
            }
        };
        // The device still signs successfully, so posting waits for the server's verdict, which is
        // 1498.
        authenticate("alice");
        assertEquals(1498, (int) server.answered.get("alice api/v2/uaf/auth/respond"));
    }

    @Test
    public void aSecondRegistrationOfTheSameUserFails() throws Exception {
        serve(null, LOCAL);
        register("alice");
        // The second attempt fails on the device with USER_ENROLLED_ALREADY given as a string
        // code, and the server still holds one registration.
        Host.Reply again = register("alice");
        assertEquals(String.valueOf(ErrorCode.USER_ENROLLED_ALREADY.id), again.code);
        assertEquals(1, server.registrations.get("alice").size());
    }

    /** The device's sensor under a finger that matches: every prompt succeeds with its key. */
    @Implements(BiometricPrompt.class)
    public static class MatchingFinger {
        /**
         * Replaces the framework prompt's authenticate so that, with no UI, it succeeds straight
         * away on the caller's executor. It returns the same CryptoObject, so the app signs with
         * the key it unlocked. AuthenticationResult's constructor is not reachable directly, which
         * is why it is called through reflection.
         */
        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                    Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            executor.execute(() -> callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                    BiometricPrompt.AuthenticationResult.class,
                    ReflectionHelpers.ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                    ReflectionHelpers.ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))));
        }
    }

    @Test
    @Config(shadows = MatchingFinger.class)
    public void startAuthenticateWithATransactionTheAppConfirms() throws Exception {
        // A device with a lock screen and a strong biometric, so the biometric authenticator,
        // which shows transactions, is ready.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The server sends a transaction text and accepts only the biometric authenticator.
        serve("Pay 100 to Bob", BIOMETRIC);

        // Registration must succeed on the device first. The assertion checks only the reply code,
        // and the wait inside posting covers the server's answer.
        assertNull(posting("bob api/v2/uaf/reg/respond", "startRegister", "aaid", BIOMETRIC, "serverUrl", url, "token", "bob").code);
        Host.Reply reply = posting("bob api/v2/uaf/auth/respond", "startAuthenticate", "aaid", BIOMETRIC, "serverUrl", url, "token", "bob", "userName", "bob");
        assertNull(reply.toString(), reply.code);
        assertEquals(1200, (int) server.answered.get("bob api/v2/uaf/auth/respond"));
    }

    @Test
    public void getAuthFromClientMarksTheRegisteredAuthenticator() throws Exception {
        serve(null, LOCAL);
        register("alice");
        // The list arrives as a JSON string of FullAuthenticator objects.
        String list = (String) Host.call(activity, "getAuthFromClient", "appId", facetId(), "userName", "alice").value;
        // The biometric one is not ready on a device without a lock screen, so only the local one.
        FullAuthenticator[] authenticators = new Gson().fromJson(list, FullAuthenticator[].class);
        assertEquals(list, LOCAL, authenticators[0].aaid);
        assertTrue(list, authenticators[0].isRegistered);
    }

    @Test
    public void startDeRegisterRemovesTheKeySoAuthenticationIsRefused() throws Exception {
        serve(null, LOCAL);
        register("alice");
        // Channel deregistration takes appId and userName but no server URL.
        Host.Reply reply = Host.call(activity, "startDeRegister", "aaid", LOCAL, "appId", facetId(), "userName", "alice");
        assertNull(reply.toString(), reply.code);
        // The key is gone, so authentication now ends with a non-null error code and posting does
        // not wait.
        assertNotNull(authenticate("alice").code);
    }

    @Test
    public void sdkDeRegisterThroughTheServerForgetsTheRegistration() throws Exception {
        serve(null, LOCAL);
        register("alice");
        // Calls the relying-party SDK directly instead of going through the channel, and uses the
        // user name as the token, as the other calls do.
        DeRegRequestBody body = new DeRegRequestBody();
        body.serverUrl = url;
        body.token = "alice";
        body.userName = "alice";
        final String[] outcome = new String[1];
        CGFidoRpSdk.getInstance().startDeRegister(LOCAL, body, new CGFidoRpSdk.DeRegCallback() {
            // Fetching the request is only a midpoint. Leaving outcome null keeps the await below
            // waiting for the FIDO step.
            @Override
            public void getRequestSuccess(ReturnDeRegRequestBundle request) {
            }

            @Override
            public void getRequestFail(int statusCode, String errorMsg) {
                outcome[0] = "request failed " + statusCode + " " + errorMsg;
            }

            @Override
            public void doFidoSuccess(String aaid, UafOperationResult result) {
                outcome[0] = "done";
            }

            @Override
            public void doFidoFail(String aaid, UafOperationResult result) {
                outcome[0] = "fido failed " + result.errorCode;
            }
        });
        // await polls until one of the final callbacks has written outcome.
        Host.await(() -> outcome[0] != null);
        assertEquals("done", outcome[0]);
        // getOrDefault covers both cases: the server dropping the user's entry altogether, or
        // leaving an empty list.
        assertEquals(Collections.emptyList(), server.registrations.getOrDefault("alice", Collections.emptyList()));
        // On the client, no authenticator is marked as registered for alice any more.
        assertTrue(CGFidoRpSdk.getInstance().getAuthenticatorListFromClient(facetId(), "alice").stream().noneMatch(a -> a.isRegistered));
    }

    @Test
    public void resetForgetsTheRegistrationsAndChecksTheLicenceAgain() throws Exception {
        serve(null, LOCAL);
        register("alice");
        try {
            // reset clears stored registrations and then initialises again, which fails with 25130
            // because no licence is available. The checks below show that the clearing happened
            // before the throw.
            CGFidoRpSdk.getInstance().reset();
            fail("reset re-initialises, and no licence ships");
        } catch (CGException e) {
            assertEquals(25130, e.code);
        }
        // Reads the local authenticator from the client's static registry to confirm that its
        // record and keys are gone.
        BaseAuthenticatorClient local = (BaseAuthenticatorClient) CgFidoClient.authenticatorManager.authenticatorsById.get(LOCAL);
        assertFalse(local.isRegistered(facetId(), "alice"));
        assertEquals(Collections.emptyList(), local.findKeyIds(facetId(), null));
        // The client is left uninitialised, and says so to a deregistration.
        assertEquals("sdk not init", Host.call(activity, "startDeRegister", "aaid", LOCAL, "appId", facetId(), "userName", "alice").code);
    }
}
