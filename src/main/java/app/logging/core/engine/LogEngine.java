/*
 * Empty deprecated type; HolderLogger needs only a non-null instance held.
 */
package app.logging.core.engine;

@Deprecated
public class LogEngine {}
