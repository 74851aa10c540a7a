/*
 * Turns SDK error codes into fixed messages through one switch, pairing with CGException's code.
 */
package com.miterio.exception;

/**
 * Messages for the SDK error codes that callers report without a message of their own.
 */
public class CGError {

    /**
     * A code without a message here gives an empty string.
     */
    public static String getErrorMessage(int code) {
        // For example, 25028 gives the decline message, while 0 falls to the default.
        switch (code) {
            case 25013:
                return "SDK not initialized.";
            case 25028:
                return "Transaction declined by the user.";
            default:
                return "";
        }
    }
}
