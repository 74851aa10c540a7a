/*
 * Wraps a completion callback, so a holder can deliver one result value through complete, which
 * forwards it unchanged.
 */
package com.miterio.cgfidosdk.flow;

public class FlowProcessor<T> {

    private final CompletionCallback<T> callback;

    public FlowProcessor(CompletionCallback<T> callback) {
        this.callback = callback;
    }

    public void complete(T object) {
        callback.onResult(object);
    }

    public interface CompletionCallback<T> {
        void onResult(T object);
    }
}
