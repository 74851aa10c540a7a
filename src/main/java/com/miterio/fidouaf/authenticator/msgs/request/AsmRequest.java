/*
 * Generic request envelope that holds a request type, an ASM version, an authenticator index and
 * extensions, plus an args field of type T for the input of that request type.
 */
package com.miterio.fidouaf.authenticator.msgs.request;

import com.miterio.fidouaf.authenticator.msgs.Request;
import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.general.msgs.Version;

import java.util.List;

public class AsmRequest<T>{

    public Request requestType;
    public Version asmVersion;
    /**
     * This is a boxed Short, so it is null when unset, and toString then prints "null".
     */
    public Short authenticatorIndex;
    public T args;
    public List<Extension> exts;

    /**
     * Prints args and exts through their own toString methods; null fields appear as null.
     */
    public String toString() {
        return "AsmRequest{" +
                "requestType=" + requestType +
                ", asmVersion=" + asmVersion +
                ", authenticatorIndex=" + authenticatorIndex +
                ", args=" + args +
                ", exts=" + exts +
                '}';
    }

}
