/*
 * Maps error conditions to short numeric ids, from NO_ERROR at 0 up to the values from 0xa0
 * onward, and get turns an id back into its constant.
 */
package com.miterio.fidouaf.client;

public enum ErrorCode {
    NO_ERROR(0),
    WAIT_USER_ACTION(1),
    INSECURE_TRANSPORT(2),
    USER_CANCELLED(3),
    UNSUPPORTED_VERSION(4),
    NO_SUITABLE_AUTHENTICATOR(5),
    PROTOCOL_ERROR(6),
    UNTRUSTED_FACET_ID(7),
    /**
     * The ids skip 8, 10 and 11, so get returns null for those values.
     */
    KEY_DISAPPEARED_PERMANENTLY(9),
    AUTHENTICATOR_ACCESS_DENIED (12),
    INVALID_TRANSACTION_CONTENT(13),
    USER_NOT_RESPONSIVE(14),
    INSUFFICIENT_AUTHENTICATOR_RESOURCES(15),
    USER_LOCKOUT(16),
    USER_NOT_ENROLLED (17),
    UNKNOWN(255),
    USER_ENROLLED_ALREADY(0xa0),
    INVALID_PARAMETER(0xa1),
    SDK_NOT_INITIALIZED(0xa2),
    CRYPTO_ERROR(0xa3),
    STORE_DATA_ACCESS_FAIL(0xa4),
    GET_FACET_ID_FAIL(0xa5);

    public final short id;
    ErrorCode(int id){
        // Narrowing cast to short; every listed id, the largest being 255, fits without change.
        this.id = (short) id;
    }

    /**
     * Scans values() in order and returns the first constant whose id equals the argument, or null
     * if none does; for example, get((short) 0xa1) gives INVALID_PARAMETER and get((short) 8)
     * gives null.
     */
    public static ErrorCode get(short id){
        for (ErrorCode value:values()
                ) {
            if(value.id==id)
                return value;
        }
        return null;
    }
}
