/*
 * Turns CGFidoRpSdk registration and authentication callbacks into one reply on a Flutter
 * MethodChannel.Result. getRegCallback or getAuthCallback must be called first, because they store
 * the activity and result in static fields read by the shared callback objects. Only one operation
 * can be answered at a time, and a later call redirects replies to the newer result. doFidoSuccess
 * answers with success. Every failure callback answers with an error whose numeric code is turned
 * into text, and progress callbacks are only logged.
 */
package com.miterio.cgfido_flutter;

import android.app.Activity;

import com.miterio.cgfidosdk.CGFidoRpSdk;
import com.miterio.cgfidosdk.flow.FlowProcessor;
import com.miterio.cgfidosdk.msg.ReturnAuthTransactionRequestBundle;
import com.miterio.cgfidosdk.msg.ReturnRegRequestBundle;
import com.miterio.cgfidosdk.msg.ReturnRequestBundle;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.google.gson.Gson;

import io.flutter.plugin.common.MethodChannel;

/**
 * FIDO操作結果Callback
 */
class FidoCallbackManager {
    private final static String TAG_REGISTER = "Fido Register";
    private final static String TAG_AUTH = "Fido Authenticate";
    private final static String TAG_METHOD_CHANNEL = "MethodChannel";
    /**
     * Overwritten by each getter call, so overlapping operations both reply to the latest result.
     */
    private static MethodChannel.Result sResult;
    private static Activity sActivity;

    /**
     * 註冊過程相關Callback
     */
    private static CGFidoRpSdk.RegCallback regCallback = new CGFidoRpSdk.RegCallback() {
        @Override
        public void getRequestSuccess(ReturnRegRequestBundle returnRegRequestBundle) {
            // Intermediate steps only log and never answer the result.
            LogController.d(TAG_REGISTER, "取得註冊請求成功: " + new Gson().toJson(returnRegRequestBundle));
        }

        @Override
        public void getRequestFail(int errorCode, String errorMessage) {
            String message = "取得註冊請求失敗: " + errorCode + " " + errorMessage;
            LogController.e(TAG_REGISTER, message);
            // Concatenation turns the int code into a string, for example 25013 becomes "25013".
            error(errorCode + "", message);
        }

        @Override
        public void doDeviceBindingFail(int errorCode, String errorMessage) {
            String message = "裝置綁定失敗: " + errorCode + " " + errorMessage;
            LogController.e(TAG_REGISTER, message);
            error(errorCode + "", message);
        }

        @Override
        public void postResponseFail(int errorCode, String errorMessage) {
            String message = "發送註冊回應失敗: " + errorCode + " " + errorMessage;
            LogController.e(TAG_REGISTER, "發送註冊回應失敗: " + errorCode + " " + errorMessage);
            error(errorCode + "", message);
        }

        @Override
        public void postResponseSuccess(String responseBody) {
            LogController.i(TAG_REGISTER, "取得註冊回應成功: " + responseBody);
        }

        @Override
        public void doFidoSuccess(String aaid, UafOperationResult uafOperationResult) {
            LogController.d(TAG_REGISTER, "認證器 " + aaid + " 執行 fido註冊成功");
            success();
        }

        @Override
        public void doFidoFail(String aaid, UafOperationResult uafOperationResult) {
            // This path reports the UAF result's errorCode, not an SDK error number.
            String message = "Fido註冊失敗:\n認證器 " + aaid + " 錯誤碼 " + uafOperationResult.errorCode;
            LogController.e(TAG_REGISTER, message);
            error(uafOperationResult.errorCode + "", message);
        }
    };

    /**
     * 認證過程相關Callback
     */
    private static CGFidoRpSdk.AuthCallback authCallback = new CGFidoRpSdk.AuthCallback() {
        @Override
        public void getRequestSuccess(ReturnRequestBundle returnRequestBundle) {
            LogController.d(TAG_AUTH, "取得驗證請求成功: " + new Gson().toJson(returnRequestBundle));
        }

        @Override
        public void getRequestFail(int errorCode, String errorMessage) {
            String message = "取得驗證請求失敗: " + errorCode + " " + errorMessage;
            LogController.e(TAG_AUTH, message);
            error(errorCode + "", message);
        }

        @Override
        public void postResponseFail(int errorCode, String errorMessage) {
            String message = "發送驗證回應失敗: " + errorCode + " " + errorMessage;
            LogController.e(TAG_AUTH, message);
            error(errorCode + "", message);
        }

        @Override
        public void postResponseSuccess(String responseBody) {
            LogController.d(TAG_AUTH, "驗證回應成功" + new Gson().toJson(responseBody));
        }

        @Override
        public void doFidoSuccess(String aaid, UafOperationResult uafOperationResult) {
            LogController.i(TAG_AUTH, "認證器 " + aaid + " 執行 fido操作成功");
            success();
        }

        @Override
        public void doFidoFail(String aaid, UafOperationResult uafOperationResult) {
            String message = "Fido驗證失敗:\n認證器 " + aaid + " 錯誤碼 " + uafOperationResult.errorCode;
            LogController.e(TAG_AUTH, message);
            error(uafOperationResult.errorCode + "", message);
        }

        @Override
        public void getRequestSuccessWithTransaction(FlowProcessor<Boolean> processor, ReturnAuthTransactionRequestBundle requestBundle) {
            LogController.d(TAG_AUTH, "交易訊息: " + new Gson().toJson(requestBundle));
            // Every transaction is answered with true; its content is only logged.
            processor.complete(true);
        }
    };

    /**
     * 成功Callback
     */
    private static void success() {
        // Replies are posted with runOnUiThread because a MethodChannel.Result must be answered on
        // the main thread.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A Result accepts one reply, so a second reply throws IllegalStateException.
                    // That exception is logged rather than propagated.
                    sResult.success(null);
                } catch (IllegalStateException e) {
                    LogController.e(TAG_METHOD_CHANNEL, e.getMessage());
                }
            }
        });
    }

    /**
     * 失敗Callback
     *
     * @param code    錯誤碼
     * @param message 錯誤訊息
     */
    private static void error(String code, String message) {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The error reply carries the code and message with null details.
                    sResult.error(code, message, null);
                } catch (IllegalStateException e) {
                    LogController.e(TAG_METHOD_CHANNEL, e.getMessage());
                }
            }
        });
    }

    /**
     * Binds the activity and result that later registration callbacks will answer, then returns
     * the shared callback.
     */
    public static CGFidoRpSdk.RegCallback getRegCallback(Activity activity, MethodChannel.Result result) {
        sActivity = activity;
        sResult = result;
        return regCallback;
    }

    public static CGFidoRpSdk.AuthCallback getAuthCallback(Activity activity, MethodChannel.Result result) {
        sActivity = activity;
        sResult = result;
        return authCallback;
    }
}
