/*
 * Thrown by LicenseVerifier for an expired token, with the expiry time when it is found.
 */
package app.license.error.verify;

import app.license.error.LicenseException;

public class LicenseExpiredException extends LicenseException {
    public LicenseExpiredException(String message) {
        super(message);
    }
}
