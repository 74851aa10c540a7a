/*
 * Reports deregistration: completion carries nothing, while failure carries an integer error code
 * and a message.
 */
package com.miterio.fidouaf.sdk;

/**
 * Outcome of CgFidoClient.deregister.
 */
public interface DeRegisterCallback {
    void onDeRegisterComplete();

    void onDeRegisterFailed(int errorCode, String errorMessage);
}
