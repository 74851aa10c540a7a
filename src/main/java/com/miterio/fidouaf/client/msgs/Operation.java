/*
 * Constant names match the JSON op strings, so renaming one breaks parsing.
 */
package com.miterio.fidouaf.client.msgs;

/**
 * UAF operations; OperationHeader.op holds one of these.
 */
public enum Operation {
    Reg,
    Auth,
    Dereg
}
