/*
 * Bridges a Flutter method channel to a FIDO relying-party SDK. Each incoming call is matched by
 * method name and its string arguments are checked for emptiness. The SDK, built lazily by
 * getFidoSdk, then runs registration, authentication, deregistration or an authenticator listing.
 * Replies go back to Dart as Gson-encoded JSON strings, as null, or as errors carrying an
 * ErrorCode code and message pair. The SDK and the RpServerManager it was initialised with live in
 * two fields that getFidoSdk fills together. The policy branch uses that same manager, calling
 * setUrl and then getPolicy, so the stored URL is the one the request reads.
 */
package com.miterio.cgfido_flutter;

import android.text.TextUtils;

import com.miterio.cgfido_flutter.dto.Versions;
import com.miterio.cgfidosdk.CGFidoRpSdk;
import com.miterio.cgfidosdk.msg.AcceptedAaid;
import com.miterio.cgfidosdk.msg.AuthRequestBody;
import com.miterio.cgfidosdk.msg.RequestBody;
import com.miterio.cgfidosdk.net.ServerManagerCallBack;
import com.miterio.exception.CGException;
import com.miterio.fidouaf.sdk.DeRegisterCallback;
import com.miterio.fidouaf.sdk.FullAuthenticator;
import com.google.gson.Gson;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public class MainActivity extends FlutterActivity {
    /**
     * Filled only by getFidoSdk, together with mRpServerManager; null until the first call that
     * needs the SDK, and reset to null when init throws.
     */
    private CGFidoRpSdk mCGFidoRpSdk;
    /**
     * The same instance handed to the SDK's init, so URL changes made here through setUrl are seen
     * by the manager the SDK holds.
     */
    private RpServerManager mRpServerManager;
    private static final String TAG = "MainActivity";
    /**
     * The Dart side must open a MethodChannel with exactly this name, or no call reaches the
     * handler below.
     */
    private static final String CHANNEL = "cgfido.native";
    /**
     * Method names are compared with equals, so they must match the strings the Dart side invokes
     * character for character.
     */
    private static final String METHOD_NAME_START_REGISTER = "startRegister";
    private static final String METHOD_NAME_START_AUTHENTICATE = "startAuthenticate";
    private static final String METHOD_NAME_START_DE_REGISTER = "startDeRegister";
    private static final String METHOD_NAME_GET_AUTH_FROM_CLIENT = "getAuthFromClient";
    private static final String METHOD_NAME_GET_VERSIONS = "getVersions";

    private static final String METHOD_NAME_GET_AUTH_FROM_POLICY = "getAuthFromPolicy";
    /**
     * Argument keys read with call.argument; a key the Dart side omits comes back as null.
     */
    private static final String METHOD_ARGUMENT_SERVER_URL = "serverUrl";
    private static final String METHOD_ARGUMENT_APPID = "appId";
    private static final String METHOD_ARGUMENT_USER_NAME = "userName";

    private static final String METHOD_ARGUMENT_AAID = "aaid";
    private static final String METHOD_ARGUMENT_TOKEN = "token";


    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The handler is registered on the engine's binary messenger, and Flutter delivers
        // onMethodCall on the platform main thread.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        // The branches are separate ifs rather than else-ifs, but the method names
                        // are distinct, so at most one branch runs per call; each early return
                        // ends the whole handler.
                        if (call.method.equals(METHOD_NAME_GET_AUTH_FROM_POLICY)) {
                            String userName = call.argument(METHOD_ARGUMENT_USER_NAME);
                            String appId = call.argument(METHOD_ARGUMENT_APPID);
                            String serverUrl = call.argument(METHOD_ARGUMENT_SERVER_URL);
                            // TextUtils.isEmpty treats a missing argument (null) and an empty
                            // string the same way, so both produce CG_ERROR_INVALID_PARAM.
                            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(serverUrl)) {
                                result.error(ErrorCode.CG_ERROR_INVALID_PARAM.code, ErrorCode.CG_ERROR_INVALID_PARAM.message, null);
                                return;
                            }
                            // Null here means SDK init threw a CGException; the next call will try
                            // init again.
                            CGFidoRpSdk fidoSdk = getFidoSdk();
                            if (fidoSdk == null) {
                                result.error(ErrorCode.CG_ERROR_SDK_NOT_INIT.code, ErrorCode.CG_ERROR_SDK_NOT_INIT.message, null);
                                return;
                            }
                            // Must run before getPolicy, which reads the stored URL rather than
                            // taking one as a parameter; serverUrl is known non-empty here, so
                            // setUrl's last-character check is safe.
                            mRpServerManager.setUrl(serverUrl);

                            // Asynchronous: the handler returns at once and the reply to Dart is
                            // sent later from one of the three callbacks, which Retrofit delivers
                            // on the Android main thread.
                            mRpServerManager.getPolicy(new ServerManagerCallBack() {
                                @Override
                                public void responseSuccess(String response) {
                                    LogController.d("AcceptedAaid", response);
                                    Gson gson = new Gson();
                                    // The raw policy JSON is parsed into AcceptedAaid, then
                                    // filtered against this appId and userName by the SDK.
                                    AcceptedAaid acceptedAaid = gson.fromJson(response, AcceptedAaid.class);
                                    List<FullAuthenticator> authenticatorListFromPolicy =
                                            fidoSdk.getAuthenticatorListFromPolicy(appId, userName, acceptedAaid);
                                    // The list is returned as a JSON string, so the Dart side must
                                    // decode it itself.
                                    result.success(new Gson().toJson(authenticatorListFromPolicy));
                                }

                                @Override
                                public void responseError(String error) {
                                    // The error code is an empty string and the message is the
                                    // server's error body text.
                                    result.error("", error, null);
                                }

                                @Override
                                public void otherFailure(String msg) {
                                    // Reached for transport failures and for a 200 reply with no
                                    // body.
                                    result.error("", msg, null);
                                }
                            });
                        }
                        if (call.method.equals(METHOD_NAME_START_REGISTER)) {
                            String aaid = call.argument(METHOD_ARGUMENT_AAID);
                            String serverUrl = call.argument(METHOD_ARGUMENT_SERVER_URL);
                            String token = call.argument(METHOD_ARGUMENT_TOKEN);
                            if (TextUtils.isEmpty(aaid) || TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(token)) {
                                result.error(ErrorCode.CG_ERROR_INVALID_PARAM.code, ErrorCode.CG_ERROR_INVALID_PARAM.message, null);
                                return;
                            }
                            CGFidoRpSdk fidoSdk = getFidoSdk();
                            if (fidoSdk == null) {
                                result.error(ErrorCode.CG_ERROR_SDK_NOT_INIT.code, ErrorCode.CG_ERROR_SDK_NOT_INIT.message, null);
                                return;
                            }
                            // The server URL and bearer token travel to the SDK inside this body.
                            // The reply to Dart is left to the callback built by
                            // FidoCallbackManager from this activity and the pending result.
                            RequestBody requestBody = new RequestBody();
                            requestBody.serverUrl = serverUrl;
                            requestBody.token = token;
                            fidoSdk.startRegister(aaid, requestBody, FidoCallbackManager.getRegCallback(MainActivity.this, result));
                        }

                        if (call.method.equals(METHOD_NAME_START_AUTHENTICATE)) {
                            String aaid = call.argument(METHOD_ARGUMENT_AAID);
                            String serverUrl = call.argument(METHOD_ARGUMENT_SERVER_URL);
                            String token = call.argument(METHOD_ARGUMENT_TOKEN);
                            String userName = call.argument(METHOD_ARGUMENT_USER_NAME);
                            if (TextUtils.isEmpty(aaid) || TextUtils.isEmpty(serverUrl)
                                    || TextUtils.isEmpty(token) || TextUtils.isEmpty(userName)) {
                                result.error(ErrorCode.CG_ERROR_INVALID_PARAM.code, ErrorCode.CG_ERROR_INVALID_PARAM.message, null);
                                return;
                            }
                            CGFidoRpSdk fidoSdk = getFidoSdk();
                            if (fidoSdk == null) {
                                result.error(ErrorCode.CG_ERROR_SDK_NOT_INIT.code, ErrorCode.CG_ERROR_SDK_NOT_INIT.message, null);
                                return;
                            }
                            // Same as registration plus the user name, which authentication also
                            // requires.
                            AuthRequestBody requestBody = new AuthRequestBody();
                            requestBody.serverUrl = serverUrl;
                            requestBody.token = token;
                            requestBody.userName = userName;
                            fidoSdk.startAuthenticate(aaid, requestBody, FidoCallbackManager.getAuthCallback(MainActivity.this, result));

                        }

                        if (call.method.equals(METHOD_NAME_START_DE_REGISTER)) {
                            String aaid = call.argument(METHOD_ARGUMENT_AAID);
                            String appId = call.argument(METHOD_ARGUMENT_APPID);
                            String userName = call.argument(METHOD_ARGUMENT_USER_NAME);

                            if (TextUtils.isEmpty(aaid) || TextUtils.isEmpty(appId)
                                    || TextUtils.isEmpty(userName)) {
                                result.error(ErrorCode.CG_ERROR_INVALID_PARAM.code, ErrorCode.CG_ERROR_INVALID_PARAM.message, null);
                                return;
                            }
                            CGFidoRpSdk fidoSdk = getFidoSdk();
                            if (fidoSdk == null) {
                                result.error(ErrorCode.CG_ERROR_SDK_NOT_INIT.code, ErrorCode.CG_ERROR_SDK_NOT_INIT.message, null);
                                return;
                            }
                            // Deregistration needs only appId, userName and aaid here; no server
                            // URL or token is passed in from Dart.
                            fidoSdk.startDeRegister(appId, userName, aaid, new DeRegisterCallback() {
                                @Override
                                public void onDeRegisterComplete() {
                                    // Success carries no value, so the Dart future completes with
                                    // null.
                                    result.success(null);
                                }

                                @Override
                                public void onDeRegisterFailed(int errorCode, String errorMessage) {
                                    // The message text fills both the code and message slots of
                                    // the Flutter error.
                                    result.error(errorMessage, errorMessage, null);
                                }
                            });
                        }
                        if (call.method.equals(METHOD_NAME_GET_AUTH_FROM_CLIENT)) {
                            String appId = call.argument(METHOD_ARGUMENT_APPID);
                            String userName = call.argument(METHOD_ARGUMENT_USER_NAME);
                            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(userName)) {
                                result.error(ErrorCode.CG_ERROR_INVALID_PARAM.code, ErrorCode.CG_ERROR_INVALID_PARAM.message, null);
                                return;
                            }
                            CGFidoRpSdk fidoSdk = getFidoSdk();
                            if (fidoSdk == null) {
                                result.error(ErrorCode.CG_ERROR_SDK_NOT_INIT.code, ErrorCode.CG_ERROR_SDK_NOT_INIT.message, null);
                                return;
                            }
                            // Synchronous lookup with no server round trip, so the reply is sent
                            // before the handler returns.
                            List<FullAuthenticator> authenticatorListFromClient = fidoSdk.getAuthenticatorListFromClient(appId, userName);
                            result.success(new Gson().toJson(authenticatorListFromClient));
                        }
                        // Works without SDK initialisation; the version strings come from
                        // BuildConfig.
                        if (call.method.equals(METHOD_NAME_GET_VERSIONS)) {
                            Versions versions = new Versions();
                            versions.setAppVersion(BuildConfig.VERSION_NAME);
                            versions.setCgFidoClientVersion(BuildConfig.CG_FIDO_CLIENT_VERSION);
                            versions.setCgRpSDKVersion(BuildConfig.CG_FIDO_RP_SDK_VERSION);
                            result.success(new Gson().toJson(versions));
                        }
                    }
                });
    }

    /**
     * Builds the manager and SDK on first use, and rebuilds both when either field is null. init
     * binds the SDK to this activity and the new manager. If init throws a CGException, the SDK
     * field is cleared and null is returned, which every caller turns into CG_ERROR_SDK_NOT_INIT.
     * The manager field keeps its new instance, and a later retry replaces it again.
     */
    private CGFidoRpSdk getFidoSdk() {
        if (mCGFidoRpSdk == null || mRpServerManager == null) {
            mRpServerManager = new RpServerManager();
            mCGFidoRpSdk = CGFidoRpSdk.getInstance();
            try {
                mCGFidoRpSdk.init(this, mRpServerManager);
            } catch (CGException e) {
                // Cleared so that the next call tries init again.
                mCGFidoRpSdk = null;
                return null;
            }
        }
        if (mRpServerManager == null) {
            return null;
        }
        return mCGFidoRpSdk;
    }

}
