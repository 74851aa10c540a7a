/*
 * Plain envelope; RegisterAsmBuilder fills all three fields and leaves exts null.
 */
package com.miterio.fidouaf.authenticator.msgs.response;

import com.miterio.fidouaf.general.msgs.Extension;

import java.util.List;

/**
 * ASM reply; statusCode holds an ErrorCode id and responseData the output typed as T.
 */
public class AsmResponse<T> {
    public short statusCode;
    public T responseData;
    public List<Extension> exts;
}
