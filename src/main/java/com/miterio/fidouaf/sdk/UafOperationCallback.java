/*
 * Reports a UAF operation through a completion method or a failure method, and each receives a
 * UafOperationResult.
 */
package com.miterio.fidouaf.sdk;

/**
 * Outcome of a UAF operation started for a given aaid.
 */
public interface UafOperationCallback {
    void onOperationComplete(UafOperationResult uafOperationResult);

    void onOperationFailed(UafOperationResult uafOperationResult);
}
