/*
 * Public fields for a policy check's error code, UAF type and component name.
 */
package com.miterio.fidouaf.sdk;

/**
 * Result passed to check policy callbacks.
 */
public class CheckPolicyResult {
    public int errorCode;
    public String uafType;
    public String componentName;
}
