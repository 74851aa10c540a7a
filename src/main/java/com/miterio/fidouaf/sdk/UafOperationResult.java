/*
 * Outcome of a UAF operation: error code, result type name, response message and component name.
 */
package com.miterio.fidouaf.sdk;

public class UafOperationResult {
    public int errorCode;
    public String uafType;
    public String uafMessage;
    public String componentName;
}
