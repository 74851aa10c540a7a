/*
 * Parsed from each request and copied unchanged into the response header by
 * FidoClientActivity.onSuccess.
 */
package com.miterio.fidouaf.client.msgs;

import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.general.msgs.Version;

import java.util.List;

/**
 * Header of every UAF request; upv is the protocol version the request uses.
 */
public class OperationHeader {
    public Version upv;
    public Operation op;
    public String appID;
    public String serverData;
    public List<Extension> exts;

    /**
     * Prints serverData and exts in full; null fields print as null.
     */
    @Override
    public String toString() {
        return "OperationHeader{" +
                "upv=" + upv +
                ", op=" + op +
                ", appID='" + appID + '\'' +
                ", serverData='" + serverData + '\'' +
                ", exts=" + exts +
                '}';
    }
}
