/*
 * Deprecated base that only stores a LogBackend; DefaultLogger uses delegates as locks.
 */
package app.log.delegate;

import app.log.backend.LogBackend;

@Deprecated
public abstract class AbstractLogDelegate {
    public LogBackend backend;

    public AbstractLogDelegate(LogBackend backend) {
        this.backend = backend;
    }
}
