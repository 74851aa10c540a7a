/*
 * Passes an integer error code and a message straight to CGException and adds no state of its own.
 */
package com.miterio.fidouaf.exception;

import com.miterio.exception.CGException;

/**
 * A CGException raised by the FIDO UAF client.
 */
public class CGFidoException extends CGException {
    public CGFidoException(int code, String message) {
        super(code, message);
    }
}
