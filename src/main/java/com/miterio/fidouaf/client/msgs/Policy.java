/*
 * FidoClientActivity flattens accepted and a non-null disallowed into one list and validates every
 * criterion.
 */
package com.miterio.fidouaf.client.msgs;

import java.util.List;

/**
 * Each accepted entry is a set of criteria that together name one authenticator combination;
 * disallowed may be null.
 */
public class Policy {
    /**
     * An empty inner list adds nothing to that validation.
     */
    public List<List<MatchCriteria>> accepted;
    public List<MatchCriteria> disallowed;

    @Override
    public String toString() {
        return "Policy{" +
                "accepted=" + accepted +
                ", disallowed=" + disallowed +
                '}';
    }
}
