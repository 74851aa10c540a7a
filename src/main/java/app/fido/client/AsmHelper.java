/*
 * Static helpers for the authenticator side: building an error response from an error code, saving
 * one string preference, and packing an int into little-endian byte arrays. The two static fields
 * are shared values that are assigned elsewhere.
 */
package app.fido.client;

import android.content.SharedPreferences;

import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;

import app.fido.keystore.FacetService;
import app.logging.core.LogManager;

public class AsmHelper {
    public static String appStorageKey;
    public static FacetService facetService;

    public AsmHelper() {
    }

    /**
     * The response's status code is the error code's id and its extensions are null. The code is
     * logged at both debug and error level.
     */
    public static AsmResponse<Void> sendErrorResponse(ErrorCode errorCode) {
        LogManager.debug("asm sendErrorResponse: " + errorCode);
        AsmResponse<Void> response = new AsmResponse<Void>();
        response.statusCode = errorCode.id;
        response.exts = null;
        LogManager.error("sendErrorResponse return status code: " + errorCode);
        return response;
    }

    public static void putPreference(SharedPreferences sp, String key, String value) {
        final SharedPreferences.Editor ed = sp.edit();
        ed.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the caller does not wait for disk I/O.
        ed.apply();
    }

    /**
     * Packs the value low byte first, so 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
     */
    public static byte[] toBytes4(int value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value & 0xFF00) >> 8),
                (byte) ((value & 0xFF0000) >> 16),
                (byte) ((value & 0xFF000000) >> 24)
        };
    }

    /**
     * Keeps only the low 16 bits, low byte first, so 0x1234 gives {0x34, 0x12} and any higher bits
     * are dropped.
     */
    public static byte[] toBytes2(int value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value & 0xFF00) >> 8),
        };
    }

}
