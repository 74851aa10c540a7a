/*
 * An empty deprecated type held by log delegates; it has no members.
 */
package app.log.backend;

@Deprecated
public class LogBackend {
}
