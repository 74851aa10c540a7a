/*
 * LicenseException subtype for licence query errors that carries only a message.
 */
package app.license.error.query;

import app.license.error.LicenseException;

public class LicenseQueryException extends LicenseException {
    public LicenseQueryException(String message) {
        super(message);
    }
}
