/*
 * Shared code-and-message pairs, with codes kept as strings, for reporting errors. The fields are
 * neither final nor private, so the instances are shared and can be changed.
 */
package com.miterio.cgfido_flutter;

/**
 * 錯誤碼
 */
class ErrorCode {
    public static Error CG_ERROR_SDK_NOT_INIT = new Error("25013", "SDK not initialized.");
    public static Error CG_ERROR_INVALID_PARAM = new Error("25005", "Invalid param");

    static class Error {
        String code;
        String message;

        Error(String code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
