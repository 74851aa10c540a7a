/*
 * Works like the per-aaid callback, except that each method also receives the aaid first, because
 * the caller did not choose one.
 */
package com.miterio.fidouaf.sdk;

/**
 * Outcome of a UAF operation started without an aaid; aaid names the authenticator used, or is
 * "" when none was.
 */
public interface UafOperationWithoutAaidCallback {
    void onOperationComplete(String aaid, UafOperationResult uafOperationResult);

    void onOperationFailed(String aaid, UafOperationResult uafOperationResult);
}
