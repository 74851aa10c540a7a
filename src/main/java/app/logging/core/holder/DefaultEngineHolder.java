/*
 * Adds nothing to its base; HolderLogger.printLine casts holders to this type.
 */
package app.logging.core.holder;

import app.logging.core.engine.LogEngine;

@Deprecated
public class DefaultEngineHolder extends BaseEngineHolder {
    public DefaultEngineHolder(LogEngine engine) {
        super(engine);
    }
}
