/*
 * Turns a server's JSON response into a typed result and routes it. A UAF status of 1200 is
 * success. Any other UAF status, or no UAF message at all, is failure code 25500. Each parsed
 * result is first logged as debug JSON.
 */
package app.fido.net;

import app.device.JsonUtil;
import app.log.LoggerRegistry;

import com.miterio.cgfidosdk.model.BaseOperatorResult;

public class ResponseParser {

    public <T extends BaseOperatorResult> void parseResponse(String response,
                                                             Class<T> clazz,
                                                             ResultCallback<T> callback) {
        // response to T (Google Gson)
        T result = JsonUtil.gson.fromJson(response, clazz);
        LoggerRegistry.broadcastDebug(
                "parseServerResponse<"
                        + clazz.getSimpleName()
                        + ">: "
                        + JsonUtil.gson.toJson(result));

        // The null check comes first so getUafMessage is only read when a UAF message exists.
        if (result.uafMessage != null && result.getUafMessage().statusCode == 1200) {
            // success flow return
            callback.onSuccess(result);
        } else if (result.uafMessage != null) {
            // failure flow from fido return
            int uafCode = result.getUafMessage().statusCode;
            // For example, a statusCode of 1401 gives onFailure(25500, "fido error code: 1401").
            String uafMsg = "fido error code: " + uafCode;
            callback.onFailure(25500, uafMsg);
        } else {
            // failure for server fault
            String errMsg = "parse fail server response: " + JsonUtil.gson.toJson(result);
            callback.onFailure(25500, errMsg);
        }
    }
}
