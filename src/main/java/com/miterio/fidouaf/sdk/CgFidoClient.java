/*
 * Client SDK entry point: initialize builds an AuthenticatorRegistry from a config and sets
 * isInit, and the query and activity-launching methods check that flag first, answering with
 * SDK_NOT_INITIALIZED through the callback, an empty list or false when it is unset. checkPolicy,
 * discover and both uafOperation overloads do no FIDO work here; they pack the message, intent
 * type and fixed channel bindings into an Intent, store the callback and registry in static fields
 * of FidoClientActivity, and start that activity. The list queries walk the registry's allowed
 * authenticators and return synchronously. The create* methods only build JSON request strings for
 * the server and skip the flag check. Context, registry and instance are static, so every instance
 * shares them.
 */
package com.miterio.fidouaf.sdk;

import app.fido.client.AsmHelper;
import app.fido.client.AuthenticatorClient;
import app.fido.client.AuthenticatorRegistry;
import app.fido.keystore.Json;
import app.logging.android.AndroidLogger;
import app.logging.core.LogManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.security.crypto.MasterKeys;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.Operation;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.UAFMessage;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.BaseUafRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.RegistrationRequest;
import com.miterio.fidouaf.exception.CGFidoException;
import com.miterio.fidouaf.sdk.config.FidoClientConfig;
import com.miterio.fidouaf.sdk.license.LicenseManager;
import com.miterio.fidouaf.sdk.protocol.msg.AuthenticateContext;
import com.miterio.fidouaf.sdk.protocol.msg.AuthenticateRequestProtocolMessage;
import com.miterio.fidouaf.sdk.protocol.msg.DeRegisterContext;
import com.miterio.fidouaf.sdk.protocol.msg.DeRegisterRequestProtocolMessage;
import com.miterio.fidouaf.sdk.protocol.msg.RegisterContext;
import com.miterio.fidouaf.sdk.protocol.msg.RegisterRequestProtocolMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 主要的FIDO client SDK 類別，用於初始化與傳遞結果
 */
@SuppressWarnings("unused")
public class CgFidoClient {
    /**
     * Guards isInit, config and the registry swap in initialize and reset; isInit() also reads the
     * flag under it.
     */
    public static final Object INIT_LOCK = new Object();
    /**
     * Set lazily by getInstance only; a CgFidoClient built with the constructor is not stored
     * here.
     */
    public static CgFidoClient instance;
    /**
     * Written only by getInstance, not by the constructor, yet initialize, reset and the activity
     * launches read it, so getInstance must run before them.
     */
    public static Context applicationContext;
    /**
     * Replaced by each initialize and copied into FidoClientActivity's static field before each
     * activity launch.
     */
    public static AuthenticatorRegistry authenticatorManager;
    /**
     * JSON object whose four binding fields are all null, sent unchanged as the "channelBindings"
     * extra of every launch.
     */
    public final String channelBindings = "{\"serverEndPoint\":null,\"tlsServerCertificate\":null,\"tlsUnique\":null,\"cid_pubkey\":null}";
    /**
     * Flattened "package/class" name of FidoClientActivity, copied into each failure result built
     * below.
     */
    public final String componentName;
    /**
     * Becomes true only after every step of initialize succeeds; reset clears it before
     * re-initializing.
     */
    public boolean isInit = false;
    /**
     * Config from the last initialize call, which reset passes back in.
     */
    public FidoClientConfig config;

    public CgFidoClient(Context applicationContext) {
        // The application context is used for the component name and build-type detection; the
        // static applicationContext is left untouched here.
        Context context = applicationContext.getApplicationContext();
        this.componentName = new ComponentName(context, FidoClientActivity.class).flattenToString();

        // The default logger is disabled and an Android logger is registered instead, tagged
        // "CGLogFidoClient" with DEBUG as its lowest level.
        LogManager.getDefaultLogger().setEnabled(false);
        AndroidLogger adLogger = new AndroidLogger();
        adLogger.setAutoDetect(true);
        adLogger.setTag("CGLogFidoClient");
        adLogger.setMinLevel(Log.DEBUG);
        adLogger.detectBuildType(context);
        LogManager.register("cgfido client log", adLogger, true);

    }

    /**
     * Result for checkPolicy when isInit is false, handed straight to onCheckPolicyFailed without
     * starting the activity.
     */
    private CheckPolicyResult createCheckPolicySdkNotInitFailResult() {
        CheckPolicyResult result = new CheckPolicyResult();
        result.errorCode = ErrorCode.SDK_NOT_INITIALIZED.id;
        result.uafType = UAFIntentType.CHECK_POLICY_RESULT.name();
        result.componentName = componentName;

        return result;
    }

    /**
     * Discover counterpart of the result above, with discoveryData explicitly null.
     */
    private DiscoverResult createDiscoverSdkNotInitFailResult() {
        DiscoverResult result = new DiscoverResult();
        result.discoveryData = null;
        result.errorCode = ErrorCode.SDK_NOT_INITIALIZED.id;
        result.uafType = UAFIntentType.DISCOVER_RESULT.name();
        result.componentName = componentName;

        return result;

    }

    /**
     * Used by both uafOperation overloads with SDK_NOT_INITIALIZED; uafMessage stays null since no
     * operation ran.
     */
    private UafOperationResult createUafOperationFailResult(ErrorCode errorCode) {
        UafOperationResult result = new UafOperationResult();
        result.errorCode = errorCode.id;
        result.uafType = UAFIntentType.UAF_OPERATION_RESULT.name();
        result.uafMessage = null;
        result.componentName = componentName;

        return result;
    }

    /**
     * Parses jsonList as a JSON array and converts each element to classOnList with the shared
     * Gson. Any failure, such as malformed JSON or a top-level value that is not an array, is
     * logged and ends the loop, returning the items converted so far: for an array of three whose
     * third element fails, two items come back. Callers detect failure only through a short or
     * empty list.
     */
    private <T> List<T> fromJsonList(String jsonList, Class<T> classOnList) {
        List<T> listOnJson = new ArrayList<>();
        try {
            JsonArray jsonArray = JsonParser.parseString(jsonList).getAsJsonArray();
            for (JsonElement jsonElement : jsonArray) {
                T obj = Json.gson.fromJson(jsonElement, classOnList);
                listOnJson.add(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.error("parse json list fail: " + e);
            return listOnJson;
        }
        return listOnJson;
    }

    /**
     * The first call builds the instance; later calls return it, yet each call still replaces the
     * static applicationContext with the given context's application context.
     */
    public static CgFidoClient getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new CgFidoClient(applicationContext);
        }
        CgFidoClient.applicationContext = applicationContext.getApplicationContext();
        return instance;
    }

    /**
     * 檢查sdk狀態，是否已經初始化認證器
     */
    private boolean isInit() {
        // Reads the flag under INIT_LOCK so a finished initialize or reset on another thread is
        // seen; a false result is also logged.
        synchronized (INIT_LOCK) {
            if (!isInit) {
                LogManager.error("sdk not init");
            }
            return isInit;
        }
    }

    /**
     * 檢查目前FIDO伺服器提供的policy是否有對應的authenticator可用。
     *
     * @param messageFromFidoServer FIDO伺服器產生的請求內容
     * @param checkPolicyCallback   查完後會透過此callback通知結果
     */
    public void checkPolicy(String messageFromFidoServer, CheckPolicyCallback checkPolicyCallback) {
        // Hands the server message to FidoClientActivity with intent type CHECK_POLICY; the result
        // arrives later through checkPolicyCallback, not as a return value.
        if (isInit()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", messageFromFidoServer);
            bundle.putString("UAFIntentType", UAFIntentType.CHECK_POLICY.name());
            bundle.putString("channelBindings", channelBindings);
            Context context = applicationContext;
            // The callback and registry travel through static fields, not the Intent, so they must
            // be set before startActivity; a second checkPolicy call overwrites the pending
            // callback.
            FidoClientActivity.checkPolicyCallback = checkPolicyCallback;
            FidoClientActivity.authenticatorManager = authenticatorManager;

            Intent intent = new Intent(context, FidoClientActivity.class);
            intent.putExtras(bundle);
            // NEW_TASK is required because the launch uses an application context rather than an
            // Activity; SINGLE_TOP lets an instance already on top receive the Intent instead of a
            // new one being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else {
            // Called synchronously on the caller's thread.
            checkPolicyCallback.onCheckPolicyFailed(createCheckPolicySdkNotInitFailResult());
        }
    }

    /**
     * 建立FIDO伺服器的登入請求封包
     *
     * @param loginUser 要登入的使用者名稱
     * @return 未加密的登入請求封包字串
     */
    @SuppressWarnings("unused")
    public String createAuthenticateRequestMessage(String loginUser) {
        // The context is serialized to a JSON string and then stored as a string field, so the
        // output holds it double-encoded: username alice gives a context value that is the escaped
        // text of {"username":"alice"}, not a nested object. No initialization is needed.
        AuthenticateContext ctx = new AuthenticateContext();
        ctx.username = loginUser;

        AuthenticateRequestProtocolMessage msg = new AuthenticateRequestProtocolMessage();
        msg.context = Json.gson.toJson(ctx);
        return Json.gson.toJson(msg);
    }

    /**
     * 建立FIDO伺服器的Auth封包
     *
     * @param username    登入的使用者名稱
     * @param transaction 交易內容
     * @return 未加密的封包字串
     */
    @SuppressWarnings("unused")
    public String createAuthenticateRequestMessage(String username, String transaction) {
        // Same double encoding as the one-argument overload, with transaction added to the context
        // beside the username.
        AuthenticateContext ctx = new AuthenticateContext();
        ctx.username = username;
        ctx.transaction = transaction;

        AuthenticateRequestProtocolMessage msg = new AuthenticateRequestProtocolMessage();
        msg.context = Json.gson.toJson(ctx);
        return Json.gson.toJson(msg);
    }

    /**
     * Skips the isInit check but needs the registry, so requireNonNull throws NullPointerException
     * if initialize never ran. The key id the authenticator holds for appId and userName goes into
     * a de-register context, double-encoded like the other create methods.
     */
    public String createDeRegisterRequestMessage(String appId, String userName, String aaid) throws CGException {
        AuthenticatorRegistry manager = authenticatorManager;
        Objects.requireNonNull(manager);
        String keyIds = "";
        try {
            // A CGFidoException from the lookup or from getKeyId is swallowed, leaving keyIds
            // empty, so an unknown aaid and a missing key both end in the 25503 error below.
            AuthenticatorClient client = manager.getAuthenticator(aaid);
            keyIds = client.getKeyId(appId, userName);
        } catch (CGFidoException ignore) {
        }

        // Null and empty key ids are treated alike.
        if (keyIds == null || "".equals(keyIds)) {
            throw new CGFidoException(25503, "app id: " + appId + " user: " + userName + " aaid: " + aaid + " key id not found");
        }

        DeRegisterContext ctx = new DeRegisterContext();
        ctx.username = userName;
        ctx.keyIDs = keyIds;

        DeRegisterRequestProtocolMessage uafProtocolMessage = new DeRegisterRequestProtocolMessage();
        uafProtocolMessage.context = Json.gson.toJson(ctx);
        return Json.gson.toJson(uafProtocolMessage);
    }

    /**
     * 建立FIDO伺服器的註冊請求封包
     *
     * @param username 要註冊的使用者名稱
     * @return 未加密的註冊請求封包
     */
    @SuppressWarnings("unused")
    public String createRegisterRequestMessage(String username) {
        RegisterContext ctx = new RegisterContext();
        ctx.username = username;

        RegisterRequestProtocolMessage msg = new RegisterRequestProtocolMessage();
        msg.context = Json.gson.toJson(ctx);
        return Json.gson.toJson(msg);
    }

    /**
     * 執行註銷認證器操作
     *
     * @param appId              要註銷的app id
     * @param userName           要註銷的使用者名稱
     * @param aaid               要註銷的aaid
     * @param deRegisterCallback 註銷完成後就透過此callback返回註銷結果。
     */
    public void deregister(String appId, String userName, String aaid, DeRegisterCallback deRegisterCallback) {
        // Runs synchronously; the callback is invoked before the method returns.
        if (!isInit()) {
            deRegisterCallback.onDeRegisterFailed(ErrorCode.SDK_NOT_INITIALIZED.id, "sdk not init");
            return;
        }
        try {
            AuthenticatorClient client = authenticatorManager.getAuthenticator(aaid);
            client.deregisterUser(appId, userName);
            deRegisterCallback.onDeRegisterComplete();
        } catch (CGFidoException e) {
            // Any CGFidoException, whether from the lookup or from deregisterUser itself, is
            // reported as NO_SUITABLE_AUTHENTICATOR with a "not found" message.
            deRegisterCallback.onDeRegisterFailed(ErrorCode.NO_SUITABLE_AUTHENTICATOR.id, "Authenticator " + aaid + " not found");
        }
    }

    /**
     * 取得目前註冊認證器時有作用的所有的認證器資訊
     *
     * @param discoverCallback 在參數中返回認證器列表
     */
    public void discover(DiscoverCallback discoverCallback) {
        // Same launch pattern as checkPolicy with intent type DISCOVER and no message; the list
        // arrives through discoverCallback.
        if (isInit()) {
            Bundle bundle = new Bundle();
            bundle.putString("UAFIntentType", UAFIntentType.DISCOVER.name());
            bundle.putString("channelBindings", channelBindings);
            Context context = applicationContext;
            FidoClientActivity.discoverCallback = discoverCallback;
            FidoClientActivity.authenticatorManager = authenticatorManager;

            Intent intent = new Intent(context, FidoClientActivity.class);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else {
            discoverCallback.onDiscoverFailed(createDiscoverSdkNotInitFailResult());
        }
    }

    /**
     * 取得目前SDK所有的認證器資訊，並標示是否已註冊
     *
     * @return FullAuthenticator 列表
     */
    public List<FullAuthenticator> getAllAuthenticatorList(String appId, String username) {
        // Not initialized gives an immutable empty list; otherwise a new ArrayList with one entry
        // per allowed authenticator that has display data.
        if (!isInit()) {
            return Collections.emptyList();
        }
        AuthenticatorRegistry manager = authenticatorManager;
        Objects.requireNonNull(manager);
        List<FullAuthenticator> fullAuthenticatorList = new ArrayList<>();

        for (AuthenticatorClient client : manager.allowedAuthenticators.values()) {
            FullAuthenticator result = new FullAuthenticator();
            AvailableAuthenticator authenticator = client.getAvailableAuthenticator();
            // Authenticators without display data are left out of the list entirely.
            if (authenticator == null) {
                continue;
            }
            result.name = authenticator.name;
            result.description = authenticator.description;
            result.icon = authenticator.icon;
            result.aaid = authenticator.aaid;
            // isRegistered is only ever set to true here; for unregistered authenticators it keeps
            // the FullAuthenticator default.
            if (client.isRegistered(appId, username)) {
                result.isRegistered = true;
            }
            fullAuthenticatorList.add(result);
        }
        return fullAuthenticatorList;
    }



    /**
     * 根據 FIDO 伺服器回給的policy查詢所有可用的認證器資訊
     *
     * @param message 從FIDO伺服器收到的Policy字串
     * @return authenticator 列表
     */
    @SuppressWarnings("unused")
    public List<AvailableAuthenticator> getAvailableAuthenticatorList(String message) {
        // Every failed check returns an immutable empty list, so callers cannot tell a bad message
        // from a policy that matches no authenticator.
        if (!isInit()) {
            return Collections.emptyList();
        }
        LogManager.debug("processCheckPolicyRequest: " + message);
        UAFMessage uafMessage = Json.fromJson(message, UAFMessage.class);

        if (uafMessage != null) {
            String requestString = uafMessage.uafProtocolMessage;
            // This first pass only checks that the array has elements; the typed second pass
            // supplies header and policy.
            List<BaseUafRequest> testRequests = fromJsonList(requestString, BaseUafRequest.class);
            if (testRequests.isEmpty()) {
                LogManager.error("requests array is empty");
                return Collections.emptyList();
            }

            // Parsed again from the same string; this list can still be empty if conversion to
            // RegistrationRequest fails at the first element.
            List<RegistrationRequest> parsedRequests = fromJsonList(requestString, RegistrationRequest.class);
            ArrayList<RegistrationRequest> requests = new ArrayList<>(parsedRequests);

            if (requests.isEmpty()) {
                return Collections.emptyList();
            }

            // The header op is converted to Operation by constant name, so both enums must share
            // names; only a Reg request is handled.
            Operation op = Operation.valueOf(requests.get(0).header.op.name());
            if (op != Operation.Reg) {
                return Collections.emptyList();
            }

            // Only the first request is consulted: with two requests, the second one's policy and
            // appID are ignored.
            Policy policy = requests.get(0).policy;
            String appID = requests.get(0).header.appID;
            // A missing appID is matched as the empty string.
            if (appID == null) {
                appID = "";
            }

            if (policy == null) {
                return Collections.emptyList();
            }

            AuthenticatorRegistry manager = authenticatorManager;
            Objects.requireNonNull(manager);
            List<AvailableAuthenticator> availableAuthenticatorList = new ArrayList<>();

            for (AuthenticatorClient client : manager.allowedAuthenticators.values()) {
                // Keeps authenticators that accept the policy for this appID and also have display
                // data.
                if (client.hasPreferredAaid(policy, appID)) {
                    AvailableAuthenticator authenticator = client.getAvailableAuthenticator();
                    if (authenticator != null) {
                        availableAuthenticatorList.add(authenticator);
                    }
                }
            }
            return availableAuthenticatorList;
        } else {
            LogManager.error("convert message and check fail");
            return Collections.emptyList();
        }
    }

    /**
     * Mirror of getAvailableAuthenticatorList for authentication: settings must be a UAF message
     * whose first request is Auth with a policy, and each allowed authenticator contributes its
     * registrations matching appID and policy. A null settings and every failed check give an
     * immutable empty list.
     */
    @SuppressWarnings("unused")
    public List<RegisteredAuthenticator> getRegisteredAuthenticatorList(String settings) {
        if (!isInit()) {
            return Collections.emptyList();
        }
        LogManager.debug("getRegisteredAuthenticatorList: " + settings);

        if (settings != null) {
            UAFMessage uafMessage = Json.fromJson(settings, UAFMessage.class);
            if (uafMessage != null) {
                String uafRequest = uafMessage.uafProtocolMessage;

                List<BaseUafRequest> testRequests = fromJsonList(uafRequest, BaseUafRequest.class);
                if (testRequests.isEmpty()) {
                    LogManager.error("requests array is empty");
                    return Collections.emptyList();
                }

                List<AuthenticationRequest> parsedRequests = fromJsonList(uafRequest, AuthenticationRequest.class);
                ArrayList<AuthenticationRequest> requests = new ArrayList<>(parsedRequests);
                if (requests.isEmpty()) {
                    LogManager.error("requests array is empty");
                    return Collections.emptyList();
                }

                // Only Auth is handled here, so a registration message yields an empty list.
                Operation op = Operation.valueOf(requests.get(0).header.op.name());
                if (op != Operation.Auth) {
                    LogManager.error("op is not auth");
                    return Collections.emptyList();
                }

                Policy policy = requests.get(0).policy;
                if (policy == null) {
                    LogManager.error("cast request to policy is null");
                    return Collections.emptyList();
                }
                String appID = requests.get(0).header.appID;

                // Null and empty appID both end up as the empty string.
                if (appID == null || "".equals(appID)) {
                    appID = "";
                }


                AuthenticatorRegistry manager = authenticatorManager;
                Objects.requireNonNull(manager);
                List<RegisteredAuthenticator> registeredAuthenticatorList = new ArrayList<>();
                for (AuthenticatorClient client : manager.allowedAuthenticators.values()) {
                    List<RegisteredAuthenticator> authenticators = client.getRegisteredAuthenticators(appID, policy);
                    LogManager.debug("getRegisteredAuthenticatorsByPolicy: " + authenticators);
                    // Lists from all authenticators are concatenated in the registry's iteration
                    // order without removing duplicates.
                    registeredAuthenticatorList.addAll(authenticators);
                }
                return registeredAuthenticatorList;
            } else {
                LogManager.error("convert message and check fail");
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Collects one registration per allowed authenticator registered for appId and username,
     * skipping any whose getRegisteredAuthenticator returns null; no server message is needed.
     */
    @SuppressWarnings("unused")
    public List<RegisteredAuthenticator> getUserRegisteredAuthenticatorList(String appId, String username) {
        if (!isInit()) {
            return Collections.emptyList();
        }
        AuthenticatorRegistry manager = authenticatorManager;
        Objects.requireNonNull(manager);
        List<RegisteredAuthenticator> registeredAuthenticatorList = new ArrayList<>();
        for (AuthenticatorClient client : manager.allowedAuthenticators.values()) {
            if (client.isRegistered(appId, username)) {
                RegisteredAuthenticator registeredAuthenticator = client.getRegisteredAuthenticator(appId, username);
                if (registeredAuthenticator != null) {
                    registeredAuthenticatorList.add(registeredAuthenticator);
                }
            }
        }
        return registeredAuthenticatorList;
    }

    /**
     * 初始化sdk
     */
    public void initialize() throws CGException {
        // Uses a default FidoClientConfig.
        initialize(new FidoClientConfig());
    }

    /**
     * False when not initialized; otherwise true once an allowed authenticator has the given aaid
     * and a registration for appId and userName, stopping at the first match. Only allowed
     * authenticators are searched.
     */
    public boolean isRegistered(String appId, String userName, String aaid) {
        if (!isInit()) {
            return false;
        }
        boolean isRegister = false;
        for (AuthenticatorClient client : authenticatorManager.allowedAuthenticators.values()) {
            if (client.getAuthenticator().aaid.equals(aaid) && client.isRegistered(appId, userName)) {
                isRegister = true;
                break;
            }
        }
        return isRegister;
    }

    /**
     * 清除所有的認證器註冊資訊
     */
    public void reset() throws CGException {
        // Clears every authenticator in the registry, then rebuilds through initialize with the
        // stored config.
        synchronized (INIT_LOCK) {
            // Lets reset run on a client that has no registry yet.
            if (authenticatorManager == null) {
                authenticatorManager = new AuthenticatorRegistry(applicationContext, config);
            }
            // Walks authenticatorsById, a different map from the allowedAuthenticators that the
            // queries use.
            for (AuthenticatorClient client : authenticatorManager.authenticatorsById.values()) {
                client.reset();
            }
            // Cleared inside the lock, while initialize runs after it is released, so in between
            // other threads see the SDK as not initialized; if initialize throws, it stays so.
            isInit = false;
        }
        initialize(config);
    }

    /**
     * 執行UAF註冊或是註銷的作業
     *
     * @param message         從FIDO伺服器收到的請求字串
     * @param operationResult UAF註冊註銷後的結果通知
     */
    public void uafOperation(String message, UafOperationWithoutAaidCallback operationResult) {
        // Same as the aaid overload but sends an empty aaid extra; the failure callback gets "" as
        // its first argument.
        if (isInit()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            bundle.putString("UAFIntentType", UAFIntentType.UAF_OPERATION.name());
            bundle.putString("channelBindings", channelBindings);
            bundle.putString("aaid", "");

            Context context = applicationContext;
            FidoClientActivity.uafOperationWithoutAaidCallback = operationResult;
            FidoClientActivity.authenticatorManager = authenticatorManager;

            Intent intent = new Intent(context, FidoClientActivity.class);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else {
            operationResult.onOperationFailed("", createUafOperationFailResult(ErrorCode.SDK_NOT_INITIALIZED));
        }
    }

    /**
     * 初始化sdk
     *
     * @param config sdk 設定
     */
    public void initialize(FidoClientConfig config) throws CGException {
        // Order matters: storage key, license, then registry, with isInit set last, so a failure
        // in any step leaves isInit unchanged.
        synchronized (INIT_LOCK) {
            this.config = config;

            try {
                // MasterKeys.getOrCreate creates or reuses an AES-256-GCM key in the Android
                // Keystore and returns its alias, which is stored for AsmHelper.
                AsmHelper.appStorageKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            } catch (GeneralSecurityException | IOException e) {
                LogManager.error("create shared preference key fail:" + e.getMessage());
                // On this failure isInit and the registry are untouched.
                throw new CGException(25050, "初始化資料保護金鑰失敗");
            }

            LicenseManager.getInstance().initialize(applicationContext);

            // A fresh registry replaces any earlier one before its allowed authenticators are
            // loaded.
            authenticatorManager = new AuthenticatorRegistry(applicationContext, config);
            authenticatorManager.loadAllowedAuthenticators();
            isInit = true;
        }
    }

    /**
     * 開啟認證器頁面並執行UAF註冊或是註銷的作業
     *
     * @param message         從FIDO伺服器收到的請求字串
     * @param operationResult UAF註冊註銷後的結果通知
     */
    public void uafOperation(String message, String aaid, UafOperationCallback operationResult) {
        // Launches FidoClientActivity with intent type UAF_OPERATION and the chosen aaid; the
        // outcome returns through uafOperationCallback, which a later call of this overload
        // overwrites.
        if (isInit()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            bundle.putString("UAFIntentType", UAFIntentType.UAF_OPERATION.name());
            bundle.putString("channelBindings", channelBindings);
            bundle.putString("aaid", aaid);
            Context context = applicationContext;
            FidoClientActivity.uafOperationCallback = operationResult;
            FidoClientActivity.authenticatorManager = authenticatorManager;

            Intent intent = new Intent(context, FidoClientActivity.class);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else {
            operationResult.onOperationFailed(createUafOperationFailResult(ErrorCode.SDK_NOT_INITIALIZED));
        }
    }
}
