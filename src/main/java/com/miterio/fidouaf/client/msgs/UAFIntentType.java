/*
 * Lists the intent types: discovery, policy check and UAF operation, each with its result type,
 * plus a completion status for an operation.
 */
package com.miterio.fidouaf.client.msgs;

public enum UAFIntentType {
    DISCOVER,
    DISCOVER_RESULT,
    CHECK_POLICY,
    CHECK_POLICY_RESULT,
    UAF_OPERATION,
    UAF_OPERATION_RESULT,
    UAF_OPERATION_COMPLETION_STATUS;
}
