/*
 * Holds an operation id and a raw UAF message string; getUafMessage parses that string as JSON
 * into a ServerReturnUafRequest on each call.
 */
package com.miterio.cgfidosdk.model;

import app.device.JsonUtil;

public class BaseOperatorResult {
    public     String      operationId;
    public     String      uafMessage;

    public  ServerReturnUafRequest getUafMessage()
    {
        return JsonUtil.gson.fromJson(this.uafMessage, ServerReturnUafRequest.class);
    }

}
