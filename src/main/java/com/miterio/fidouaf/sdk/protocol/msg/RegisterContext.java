/*
 * A single public field, the user name, with no constructor and no checks.
 */
package com.miterio.fidouaf.sdk.protocol.msg;

/**
 * Context of a registration request: the user name to register.
 */
public class RegisterContext {
    public String username;
}
