/*
 * Checked exception whose public code is set by the constructor and stays reassignable.
 */
package com.miterio.exception;

/**
 * Checked SDK failure; code is the SDK error code, such as 25013 when the SDK is not initialized.
 */
public class CGException extends Exception {
    public int code;

    public CGException(int code, String message) {
        super(message);
        this.code = code;
    }
}
