/*
 * Abstract deprecated base that stores the LogEngine reference HolderLogger checks.
 */
package app.logging.core.holder;

import app.logging.core.engine.LogEngine;

@Deprecated
abstract public class BaseEngineHolder {
    public LogEngine engine;

    public BaseEngineHolder(LogEngine engine) {
        this.engine = engine;
    }
}
