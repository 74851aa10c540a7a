/*
 * Implements the SDK's IServerManager transport over Retrofit and OkHttp. Each operation rejects a
 * null or empty base URL, logs its payload, joins the base URL with a fixed path, and POSTs the
 * JSON string with a bearer authorization header. Replies arrive asynchronously and
 * handleServerResponse sorts them into responseSuccess (HTTP 200 with a body), responseError
 * (another status with an error body) or otherFailure (all other outcomes, including network
 * errors and timeouts). getPolicy differs: it issues a GET to the URL stored by setUrl, so setUrl
 * must be called first. The Retrofit service is a static field rebuilt by every constructor call,
 * so all instances share the most recently built one.
 */
package com.miterio.cgfido_flutter;

import android.util.Log;

import com.miterio.cgfidosdk.net.IServerManager;
import com.miterio.cgfidosdk.net.ServerManagerCallBack;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class RpServerManager implements IServerManager {
    /**
     * Empty until setUrl runs; after that it always ends with a slash.
     */
    private String rpUrl = "";
    /**
     * Static, so constructing another RpServerManager replaces the service every existing instance
     * uses.
     */
    private static RpServerApi rpServerApi;

    public RpServerManager() {

        // Retrofit uses the first factory that accepts a type. For String responses
        // ToStringConverterFactory wins and returns the raw body text. For String request bodies
        // it declines, so Scalars sends the JSON text unchanged instead of Gson re-encoding it as
        // a quoted JSON string.
        rpServerApi = new Retrofit.Builder()
                .addConverterFactory(new ToStringConverterFactory())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl("https://google.com")
                .client(getOkHttpClient())
                .build()
                .create(RpServerApi.class);
        Log.d(TAG, "server manager init complete");
    }

    private static final String TAG = "ServerManager";
    /**
     * Prefixed to the token for the authorization header value; token abc becomes "Bearer abc".
     */
    private static final String AUTHORIZATION_HEADER = "Bearer ";

    /**
     * Paths carry no leading slash; appendUrl supplies the separator, so base x and this path give
     * x/api/v2/device/binding.
     */
    private static final String DEVICE_BINDING = "api/v2/device/binding";
    private static final String REGISTER_GET_REQUEST = "api/v2/uaf/reg/get";
    private static final String REGISTER_POST_RESPONSE = "api/v2/uaf/reg/respond";
    private static final String AUTHENTICATE_GET_REQUEST = "api/v2/uaf/auth/get";
    private static final String AUTHENTICATE_POST_RESPONSE = "api/v2/uaf/auth/respond";
    private static final String DEREGISTER_GET_REQUEST = "api/v2/uaf/dereg/get";
    private static final String GET_POLICY = "api/v2/uaf/policy";
    private static final String GET_TOKEN = "api/v2/uaf/info";


    /**
     * Precondition: serverUrl must be non-null and non-empty, since an empty string makes
     * charAt(-1) throw. For example, a URL ending in "rp" is stored as ending in "rp/".
     */
    public void setUrl(String serverUrl) {
        if (serverUrl.charAt(serverUrl.length() - 1) != '/') {
            serverUrl += "/";
        }
        this.rpUrl = serverUrl;
    }

    /**
     * Uses the stored rpUrl instead of a base URL parameter and sends no authorization header. It
     * reports through the same three callbacks as the IServerManager methods.
     */
    public void getPolicy(ServerManagerCallBack controlCallBack) {
        rpServerApi.getPolicy(appendUrl(rpUrl, GET_POLICY))
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleServerResponse(response, controlCallBack);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // Throwable.getMessage can be null, so otherFailure may receive null.
                        controlCallBack.otherFailure(t.getMessage());
                    }
                });
    }

    @Override
    public void deviceBinding(String baseUrl, String token, String deviceInfoJson, ServerManagerCallBack managerCallback) {
        // Only null and "" are rejected; the failure callback then fires synchronously, before any
        // request is made.
        if (isBaseUrlInvalid(baseUrl)) {
            managerCallback.otherFailure("base url is invalid");
            return;
        }

        // Logged before sending, so the payload appears in the log even if the request later
        // fails.
        logPayload("deviceBinding", deviceInfoJson);
        // The header value is the Bearer prefix joined with the token; the body string is sent as
        // given.
        rpServerApi.deviceBinding(appendUrl(baseUrl, DEVICE_BINDING), AUTHORIZATION_HEADER + token, deviceInfoJson)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleServerResponse(response, managerCallback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        managerCallback.otherFailure(t.getMessage());
                    }
                });
    }

    @Override
    public void getRegisterRequest(String baseUrl, String token, String regReqJson, ServerManagerCallBack managerCallback) {
        if (isBaseUrlInvalid(baseUrl)) {
            managerCallback.otherFailure("base url is invalid");
            return;
        }
        logPayload("getRegisterRequest", regReqJson);
        // Same flow as deviceBinding: validate, log, POST to the register-request path, and route
        // the reply through handleServerResponse.
        rpServerApi.getRegisterRequest(appendUrl(baseUrl, REGISTER_GET_REQUEST), AUTHORIZATION_HEADER + token, regReqJson)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleServerResponse(response, managerCallback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        managerCallback.otherFailure(t.getMessage());
                    }
                });
    }

    @Override
    public void postRegisterResponse(String baseUrl, String token, String regRespJson, ServerManagerCallBack managerCallback) {

        if (isBaseUrlInvalid(baseUrl)) {
            managerCallback.otherFailure("base url is invalid");
            return;
        }
        logPayload("postRegisterResponse", regRespJson);
        // Posts the SDK's registration response JSON to the register-respond path with the same
        // header and error routing.
        rpServerApi.postRegisterResponse(appendUrl(baseUrl, REGISTER_POST_RESPONSE), AUTHORIZATION_HEADER + token, regRespJson)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleServerResponse(response, managerCallback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        managerCallback.otherFailure(t.getMessage());
                    }
                });
    }

    @Override
    public void getAuthenticateRequest(String baseUrl, String token, String authReqJson, ServerManagerCallBack managerCallback) {

        if (isBaseUrlInvalid(baseUrl)) {
            managerCallback.otherFailure("base url is invalid");
            return;
        }
        logPayload("getAuthenticateRequest", authReqJson);
        // Same flow, aimed at the authentication request path.
        rpServerApi.getAuthenticateRequest(appendUrl(baseUrl, AUTHENTICATE_GET_REQUEST), AUTHORIZATION_HEADER + token, authReqJson)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleServerResponse(response, managerCallback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        managerCallback.otherFailure(t.getMessage());
                    }
                });
    }

    @Override
    public void postAuthenticateResponse(String baseUrl, String token, String authRespJson, ServerManagerCallBack managerCallback) {

        if (isBaseUrlInvalid(baseUrl)) {
            managerCallback.otherFailure("base url is invalid");
            return;
        }
        logPayload("postAuthenticateResponse", authRespJson);
        // Posts the authentication response JSON; replies are sorted by handleServerResponse like
        // every other call.
        rpServerApi.postAuthenticateResponse(appendUrl(baseUrl, AUTHENTICATE_POST_RESPONSE), AUTHORIZATION_HEADER + token, authRespJson)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleServerResponse(response, managerCallback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        managerCallback.otherFailure(t.getMessage());
                    }
                });
    }

    @Override
    public void getDeRegisterRequest(String baseUrl, String token, String keyId, ServerManagerCallBack managerCallback) {
        if (isBaseUrlInvalid(baseUrl)) {
            managerCallback.otherFailure("base url is invalid");
            return;
        }
        logPayload("getDeRegisterRequest", keyId);
        // The keyId string is the whole request body here, sent unchanged through the Scalars
        // converter.
        rpServerApi.getDeRegisterRequest(appendUrl(baseUrl, DEREGISTER_GET_REQUEST), AUTHORIZATION_HEADER + token, keyId)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleServerResponse(response, managerCallback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        managerCallback.otherFailure(t.getMessage());
                    }
                });
    }

    public interface RpServerApi {

        @GET
        Call<String> getPolicy(@Url String url);

        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST
        Call<String> deviceBinding(@Url String url, @Header("authorization") String header, @Body String deviceInfoJson);

        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST
        Call<String> getRegisterRequest(@Url String url, @Header("authorization") String header, @Body String deviceInfoJson);

        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST
        Call<String> postRegisterResponse(@Url String url, @Header("authorization") String header, @Body String registerRespJson);

        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST
        Call<String> getAuthenticateRequest(@Url String url, @Header("authorization") String header, @Body String authenticateRequestJson);

        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST
        Call<String> postAuthenticateResponse(@Url String url, @Header("authorization") String header, @Body String authenticateResponseJson);

        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST
        Call<String> getDeRegisterRequest(@Url String url, @Header("authorization") String header, @Body String keyIds);

    }

    private OkHttpClient getOkHttpClient() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY level logs request and response headers and full bodies for every call made through
        // this client.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // keep the bearer token out of the HTTP log
        interceptor.redactHeader("authorization");

        // Connect, write and read each time out after 5 seconds. A slower server ends in onFailure
        // and so in otherFailure with the exception message.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS);
        return client.build();
    }

    /**
     * Claims only String response types; any other type falls through to the next registered
     * factory.
     */
    public static class ToStringConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (String.class.equals(type)) {
                // ResponseBody.string reads the whole body into memory as one string.
                return (Converter<ResponseBody, String>) ResponseBody::string;
            }
            // Returning null tells Retrofit this factory does not handle the type.
            return null;
        }
    }

    /**
     * Whitespace-only URLs pass this check; only null and the empty string fail.
     */
    private boolean isBaseUrlInvalid(String baseUrl) {
        return baseUrl == null || "".equals(baseUrl);
    }

    /**
     * Only status 200 counts as success. Trace: 200 with a body goes to responseSuccess, and 200
     * with a null body goes to otherFailure. 404 with an error body sends that body text to
     * responseError. 201 has a null error body, because Retrofit gives error bodies only to
     * non-2xx replies, so it becomes "http code: 201 error body is null".
     */
    private void handleServerResponse(Response<String> response, ServerManagerCallBack managerCallback) {
        if (response.code() == 200) {
            String resJson = response.body();
            if (resJson != null) {
                managerCallback.responseSuccess(resJson);
            } else {
                String errorMsg = "http code: " + response.code() + " server response is null";
                managerCallback.otherFailure(errorMsg);
            }
        } else {
            try {
                if (response.errorBody() != null) {
                    // Reading the error body can throw IOException, which the catch below turns
                    // into otherFailure.
                    managerCallback.responseError(response.errorBody().string());
                } else {
                    String errorMsg = "http code: " + response.code() + " error body is null";
                    managerCallback.otherFailure(errorMsg);
                }
            } catch (IOException e) {
                String errorMsg = "http code: " + response.code() + " can't get error body";
                managerCallback.otherFailure(errorMsg);
            }
        }
    }

    /**
     * Adds a slash only when missing, so base x and base x/ both give x/ followed by the action
     * path.
     */
    private String appendUrl(String baseUrl, String action) {
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        return baseUrl + action;
    }

    /**
     * Gson encodes a String payload as a JSON string literal, so {"a":1} is logged as "{\"a\":1}"
     * with quotes and escapes.
     */
    private void logPayload(String action, Object payload) {
        Log.d(TAG, action + " send " + new Gson().toJson(payload));
    }
}
