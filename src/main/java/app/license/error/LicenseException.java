/*
 * A checked exception, so callers must catch or declare every license failure.
 */
package app.license.error;

/**
 * Base of the license query and verify failures; carries only a message.
 */
public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
