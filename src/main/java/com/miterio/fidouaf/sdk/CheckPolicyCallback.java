/*
 * Reports a policy check through two methods, one for completion and one for failure, and both
 * receive a CheckPolicyResult.
 */
package com.miterio.fidouaf.sdk;

/**
 * Outcome of CgFidoClient.checkPolicy.
 */
public interface CheckPolicyCallback {
    void onCheckPolicyComplete(CheckPolicyResult checkPolicyResult);

    void onCheckPolicyFailed(CheckPolicyResult checkPolicyResult);
}
