/*
 * A concrete delegate that adds nothing and passes the backend up.
 */
package app.log.delegate;

import app.log.backend.LogBackend;

@Deprecated
public class LogDelegate extends AbstractLogDelegate {

    public LogDelegate(LogBackend backend) {
        super(backend);
    }
}
