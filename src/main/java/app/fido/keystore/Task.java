/*
 * Empty marker interface, implemented by KeyStoreManager.
 */
package app.fido.keystore;

public interface Task {
}
