/*
 * Lists the request types that AsmRequest carries in its requestType field.
 */
package com.miterio.fidouaf.authenticator.msgs;

public enum Request {
    GetInfo,
    Register,
    Authenticate,
    Deregister,
    GetRegistrations,
    OpenSettings
}
