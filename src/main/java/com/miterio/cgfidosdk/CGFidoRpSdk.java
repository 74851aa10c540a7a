/*
 * Serves as the single entry point an RP app uses to register, authenticate and deregister FIDO
 * authenticators against an RP server. init must run first: it sets up logging, keeps the server
 * manager, initializes the FIDO client, prepares the data-protection key and device preferences,
 * and only then marks the SDK ready. Every public operation checks that flag under the same lock
 * and reports code 25013 (or an empty list) when it is not set. The start methods build a JSON
 * request from stored device info, hand it to the server manager with wrapper callbacks tied to a
 * fresh flow object, and deliver results asynchronously through the nested callback interfaces.
 * reset wipes the device preferences and the client, then reruns init with the stored context and
 * server manager.
 */
package com.miterio.cgfidosdk;

import app.device.DeviceInfoStore;
import app.device.JsonUtil;
import app.fido.flow.AuthenticateCallback;
import app.fido.flow.AuthenticationFlow;
import app.fido.flow.DeregistrationCallback;
import app.fido.flow.DeregistrationFlow;
import app.fido.flow.RegistrationSession;
import app.fido.net.BindingResponseCallback;
import app.fido.net.DeviceBindingServerCallback;
import app.fido.net.FidoServerClient;
import app.fido.net.ParserServerClient;
import app.fido.net.ParsingResponseCallback;
import app.fido.net.RegistrationServerClient;
import app.log.LoggerRegistry;
import app.log.android.AndroidLogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.MasterKeys;

import com.miterio.cgfidosdk.flow.FlowProcessor;
import com.miterio.cgfidosdk.msg.AcceptedAaid;
import com.miterio.cgfidosdk.msg.AuthRequestBody;
import com.miterio.cgfidosdk.msg.DeRegRequestBody;
import com.miterio.cgfidosdk.msg.RequestBody;
import com.miterio.cgfidosdk.msg.ReturnAuthTransactionRequestBundle;
import com.miterio.cgfidosdk.msg.ReturnDeRegRequestBundle;
import com.miterio.cgfidosdk.msg.ReturnRegRequestBundle;
import com.miterio.cgfidosdk.msg.ReturnRequestBundle;
import com.miterio.cgfidosdk.net.IServerManager;
import com.miterio.exception.CGError;
import com.miterio.exception.CGException;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.DeRegisterCallback;
import com.miterio.fidouaf.sdk.FullAuthenticator;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CGFidoRpSdk：RP SDK主要的入口。進行註冊、認證等動 <br>
 * 作，使用大量的回調函式，非同步的事件交由 RPApp 處理。
 */
public class CGFidoRpSdk {
    /**
     * Guards isInit, so a readiness check made while init is running waits until init has finished
     * or failed.
     */
    private static final Object INIT_LOCK = new Object();
    /**
     * Holds the application context captured by init; reset relies on it because reset takes no
     * context argument.
     */
    private static Context applicationContext;
    /**
     * 標記RP SDK是否初始化完成。
     */
    private boolean isInit = false;
    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static CGFidoRpSdk instance;
    /**
     * Null until init (or reset) obtains it; every FIDO operation is delegated to this client.
     */
    private CgFidoClient fidoClient;
    /**
     * Handed to the server client of each new flow, and passed back to init unchanged by reset.
     */
    public IServerManager serverManager;

    private CGFidoRpSdk() {}

    /**
     * 取得 CGFidoRpSdk 的 Singleton
     *
     * @return CGFidoRpSdk
     */
    public static CGFidoRpSdk getInstance() {
        if (instance == null) {
            instance = new CGFidoRpSdk();

        }
        return instance;
    }

    /**
     * 檢查是否有初始化RP SDK
     * **/
    private boolean isNotInit() {
        // Reads isInit under the lock that init writes it under, so a half-finished init is never
        // seen as ready.
        synchronized (INIT_LOCK) {
            if (!isInit) {
                // Logs on every failed check; a true result means callers must stop and report
                // not-initialized.
                LoggerRegistry.broadcastError("rp sdk not init");
            }
            return !isInit;
        }
    }

    /**
     * @param userName  Local Authenticator中目標使用者的UserName
     * @param serverUrl RP Server 的網址。
     * @return 所有已註冊到RP伺服器上的Local Authenticator資料。
     */
    public List<FullAuthenticator> getAuthenticatorListFromClient(
            String userName, String serverUrl) {
        // When not initialized this returns an immutable empty list, indistinguishable from having
        // no registered authenticators.
        if (isNotInit()) {
            return Collections.emptyList();
        }
        return fidoClient.getAllAuthenticatorList(userName, serverUrl);
    }

    /**
     * @param userName       Local Authenticator中目標使用者的UserName
     * @param serverUrl      RP Server 的網址。
     * @param acceptedAaid 政策：RP端接受的AAID
     * @return 滿足政策的所有已註冊到RP伺服器上的Local Authenticator資料。
     */
    public List<FullAuthenticator> getAuthenticatorListFromPolicy(
            String userName, String serverUrl, AcceptedAaid acceptedAaid) {
        if (isNotInit()) {
            return Collections.emptyList();
        }
        List<FullAuthenticator> authenticatorList = fidoClient
                .getAllAuthenticatorList(userName, serverUrl);
        List<FullAuthenticator> requestList = new ArrayList<>();
        // Keeps the client's order and any duplicates; for accepted ["A","B"] and registered
        // authenticators A and C, only A is returned. acceptedAaid and its list must be non-null,
        // or this throws NullPointerException.
        for (FullAuthenticator auth : authenticatorList) {
            if (acceptedAaid.aaid.contains(auth.aaid)) {
                requestList.add(auth);
            }
        }
        return requestList;
    }

    /**
     * 初始化CGFidoRpSdk。
     *
     * @param context        Android 的Context。
     * @param serverManager  與 RP Server 溝通的介面。
     * @throws CGException 初始化資料保護金鑰失敗。
     */
    public void init(Context context, IServerManager serverManager)
            throws CGException {
        synchronized (INIT_LOCK) {
            // The application context is stored rather than the caller's context, so it stays
            // valid for later reset calls.
            applicationContext = context.getApplicationContext();
            // Turns off the registry's default logger and registers this SDK's Android logger at
            // debug level in its place.
            LoggerRegistry.loggers.get(LoggerRegistry.defaultName).setEnabled(false);
            AndroidLogger logger = new AndroidLogger();
            logger.autoDetect = true;
            logger.tag = "CGLogRPSdk";
            logger.minLevel = Log.DEBUG;
            logger.detectBuildType(context);
            logger.enabled = true;
            LoggerRegistry.register("cgfidorpsdk log", logger, true);

            this.serverManager = serverManager;

            fidoClient = CgFidoClient.getInstance(applicationContext);//初始化
            fidoClient.initialize();

            // On key failure this throws 25050 before initPreferences and before isInit is set, so
            // this call does not mark the SDK ready.
            try {
                DeviceInfoStore.masterKeyAlias = MasterKeys
                        .getOrCreate(MasterKeys.AES256_GCM_SPEC);
            } catch (GeneralSecurityException | IOException e) {
                LoggerRegistry.broadcastError("create shared preference key fail:"
                        + e.getMessage());
                throw new CGException(25050,
                        "初始化資料保護金鑰失敗");
            }

            // Runs only after the key alias has been stored in DeviceInfoStore.
            DeviceInfoStore.initPreferences(applicationContext);

            // Set last, so the SDK reports ready only once every earlier step has succeeded.
            isInit = true;
        }
    }

    /**
     * 重置CGFidoRpSdk。
     */
    public void reset() throws CGException {
        // Reset needs a prior init, because it relies on the stored context and server manager.
        if (isNotInit()) {
            throw new CGException(25013, CGError.getErrorMessage(25013));
        }

        Context ctx = applicationContext;

        SharedPreferences sp = ctx.getSharedPreferences("cg_device_info",
                Context.MODE_PRIVATE);
        // commit writes synchronously and returns false on failure; that failure is only logged,
        // because the key count below is the real check.
        if (!sp.edit().clear().commit()) {
            LoggerRegistry.broadcastError("刪除 " + "cg_device_info" + " 失敗");
        }
        // Re-reads the preferences; any key that is left aborts with 25001 before the FIDO client
        // is reset, so the caller can simply call reset again.
        int spSize = ctx
                .getSharedPreferences("cg_device_info",
                        Context.MODE_PRIVATE).getAll().keySet().size();
        if (spSize != 0) {
            throw new CGException(25001, "仍有資料未正常刪除，請重新重置一次");
        }
        LoggerRegistry.broadcastDebug("clear data: " + "cg_device_info" + " success");
        if (fidoClient == null) {
            fidoClient = CgFidoClient.getInstance(applicationContext);
        }
        fidoClient.reset();

        // Rebuilds everything that init sets up, reusing the stored context and server manager; it
        // can throw 25050 just as init can.
        init(applicationContext, serverManager);
    }

    /**
     * CGFidoSdk 認證
     **/
    public void startAuthenticate(String aaid, AuthRequestBody authBody,
                                  AuthCallback callback) {
        // With no callback there is nowhere to report failure, so the request is only logged and
        // dropped.
        if (callback == null) {
            LoggerRegistry.broadcastError("callback is null");
            return;
        }

        if (isNotInit()) {
            callback.getRequestFail(25013, CGError.getErrorMessage(25013));
            return;
        }
        // Each call gets its own server client and flow; the only thing shared between operations
        // is fidoClient.
        FidoServerClient serverClient = new FidoServerClient(serverManager);

        AuthenticationFlow authenticationFlow = new AuthenticationFlow(
                serverClient, fidoClient, callback);
        authenticationFlow.requestBody = authBody;

        // The request carries three parts: deviceInfo, userInfo built from the user name, and
        // authenticatorInfo built from the aaid.
        JsonObject authRequest = new JsonObject();
        authRequest.add("deviceInfo", DeviceInfoStore.getDeviceInfo());
        authRequest.add("userInfo",
                JsonUtil.buildUserNameBody(authBody.userName));
        authRequest.add("authenticatorInfo", JsonUtil.buildAaidBody(aaid));
        FidoServerClient server = authenticationFlow.server;
        String requestJson = JsonUtil.gson.toJson(authRequest);
        AuthenticateCallback authenticateCallback = new AuthenticateCallback(
                authenticationFlow, aaid);
        // The chained assignments store the token and URL on the flow's server client and also
        // keep them in locals for the request below.
        String token = server.token = authBody.token;
        String serverUrl = server.serverUrl = authBody.serverUrl;
        // No result is returned here; the server reply goes through ParsingResponseCallback into
        // AuthenticateCallback, which drives the flow and calls the AuthCallback methods.
        server.serverManager.getAuthenticateRequest(serverUrl, token, requestJson,
                new ParsingResponseCallback(server, authenticateCallback));
    }

    /**
     * CGFidoSdk 註銷
     **/
    public void startDeRegister(String aaid, DeRegRequestBody deRegRequestBody,
                                DeRegCallback callback) {
        if (callback == null) {
            LoggerRegistry.broadcastError("callback is null");
            return;
        }

        if (isNotInit()) {
            callback.getRequestFail(25013, CGError.getErrorMessage(25013));
            return;
        }

        // Deregistration uses a ParserServerClient and answers through BindingResponseCallback,
        // unlike the parsing path used for authentication.
        ParserServerClient parserClient = new ParserServerClient(
                serverManager);
        DeregistrationFlow deRegistrationFlow = new DeregistrationFlow(
                parserClient, fidoClient, callback);

        JsonObject deRegisterRequest = new JsonObject();
        deRegisterRequest.add("deviceInfo", DeviceInfoStore.getDeviceInfo());
        deRegisterRequest.add("userInfo",
                JsonUtil.buildUserNameBody(deRegRequestBody.userName));
        deRegisterRequest.add("authenticatorInfo",
                JsonUtil.buildAaidBody(aaid));
        ParserServerClient server = deRegistrationFlow.server;
        String requestJson = JsonUtil.gson.toJson(deRegisterRequest);
        DeregistrationCallback deregistrationCallback = new DeregistrationCallback(
                deRegistrationFlow, aaid);
        // Unlike authentication, the token and URL are passed straight to the server manager and
        // are not stored on the server client.
        server.serverManager.getDeRegisterRequest(deRegRequestBody.serverUrl,
                deRegRequestBody.token, requestJson,
                new BindingResponseCallback(server, deregistrationCallback));
    }

    /**
     * CGFidoSdk 註冊
     **/
    public void startRegister(String aaid, RequestBody registrationRequest,
                              RegCallback callback) {
        if (callback == null) {
            LoggerRegistry.broadcastError("callback is null");
            return;
        }

        if (isNotInit()) {
            callback.getRequestFail(25013, CGError.getErrorMessage(25013));
            return;
        }

        RegistrationServerClient regClient = new RegistrationServerClient(
                serverManager);
        RegistrationSession regSession = new RegistrationSession(regClient,
                fidoClient, callback);

        // The registration request carries only deviceInfo; the aaid and the caller's request body
        // go to the binding callback instead.
        JsonObject deviceInfo = new JsonObject();
        deviceInfo.add("deviceInfo", DeviceInfoStore.getDeviceInfo());
        RegistrationServerClient registrationClient = regSession.registrationClient;
        String requestJson = JsonUtil.gson.toJson(deviceInfo);
        app.fido.flow.DeviceBindingCallback registerCallback = new app.fido.flow.DeviceBindingCallback(regSession,
                aaid, registrationRequest);
        // An invalid body is reported locally as 25005 through the binding callback, and no server
        // call is made.
        if (registrationClient.isInvalidBody(registrationRequest)) {
            registerCallback.onFailure(25005, "request body is invalid");
        } else {
            String token = registrationClient.token = registrationRequest.token;
            String serverUrl = registrationClient.serverUrl = registrationRequest.serverUrl;
            // Registration begins with device binding; the later registration steps continue from
            // the DeviceBindingServerCallback reply.
            registrationClient.serverManager.deviceBinding(serverUrl, token, requestJson,
                    new DeviceBindingServerCallback(registrationClient, registerCallback));
        }
    }

    /**
     * CgFido Client 註銷
     **/
    public void startDeRegister(String userName, String serverUrl,
                                String authenticatorId, DeRegisterCallback deRegisterCallback) {
        // This overload deregisters through the FIDO client alone, with no RP server request and
        // no flow object.
        if (deRegisterCallback == null) {
            LoggerRegistry.broadcastError("callback is null");
            return;
        }

        if (isNotInit()) {
            // Not-initialized is reported with the same 25013 code that the server-backed
            // operations use.
            deRegisterCallback.onDeRegisterFailed(25013, CGError.getErrorMessage(25013));
            return;
        }
        fidoClient.deregister(userName, serverUrl, authenticatorId,
                deRegisterCallback);
    }

    /**
     * <p>
     * 註冊回調函式，需要實作的方法包含註冊成功回傳方法、註冊失敗回傳方法、註冊設備回傳方法、註冊失敗回傳方法、UAF失敗回傳方法以及UAF成功回傳方法。
     */
    public interface RegCallback extends DeviceBindingCallback,
            RequestCallback<ReturnRegRequestBundle>, FidoClientCallback,
            ResponseCallback {
    }

    /**
     * <p>
     * 認證回調函式，需要實作的方法包含認證後轉換回傳方法、認證成功回傳方法、認證失敗回傳方法、UAF失敗回傳方法以及UAF成功回傳方法。
     */
    public interface AuthCallback extends RequestCallback<ReturnRequestBundle>,
            FidoClientCallback, ResponseCallback {
        /**
         * Calling complete on transactionCallback forwards the Boolean to the CompletionCallback
         * that the flow supplied, letting the app answer a transaction step.
         */
        void getRequestSuccessWithTransaction(
                FlowProcessor<Boolean> transactionCallback,
                ReturnAuthTransactionRequestBundle requestTransaction);
    }

    /**
     * <p>
     * 註銷回調函式，需要實作的方法包含註銷成功回傳方法、註銷失敗回傳方法、UAF失敗回傳方法以及UAF成功回傳方法。
     */
    public interface DeRegCallback extends
            RequestCallback<ReturnDeRegRequestBundle>, FidoClientCallback {
    }

    /**
     * <p>
     * Fido 回調函式，需要實作的方法包含UAF失敗回傳方法以及UAF成功回傳方法。
     */
    public interface FidoClientCallback {
        /**
         * UAF成功回傳方法，在UAF成功時回傳。
         *
         * @param authenticatorId Local Authenticator的ID。
         * @param uafOperationResult UAF 操作結果。
         */
        void doFidoSuccess(String authenticatorId,
                           UafOperationResult uafOperationResult);

        /**
         * UAF失敗回傳方法，在UAF失敗時回傳。
         *
         * @param authenticatorId Local Authenticator的ID。
         * @param uafOperationResult UAF 操作結果。
         */
        void doFidoFail(String authenticatorId, UafOperationResult uafOperationResult);
    }

    /**
     * <p>
     * FiDO Server 回傳結果回調函式。
     */
    public interface ResponseCallback {
        /**
         * Receives the raw response body as a string when a posted response succeeds.
         */
        void postResponseSuccess(String responseBody);

        void postResponseFail(int errorCode, String errorMessage);
    }

    /**
     * 註冊設備回調函式。
     */
    public interface DeviceBindingCallback {
        /**
         * Reports a failed device-binding step during registration; codes such as 25005 for an
         * invalid body arrive through this path.
         */
        void doDeviceBindingFail(int errorCode, String message);
    }

    /**
     * 認證、註冊、註銷成功與失敗回調函式合併。
     */
    public interface RequestCallback<T> {
        /**
         * T is the bundle type for each operation: ReturnRegRequestBundle for registration,
         * ReturnRequestBundle for authentication and ReturnDeRegRequestBundle for deregistration.
         */
        void getRequestSuccess(T request);

        /**
         * Also used before any request is sent, for example with 25013 when the SDK is not
         * initialized.
         */
        void getRequestFail(int statusCode, String errorMsg);
    }
}
