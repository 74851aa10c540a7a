/*
 * LicenseVerifier throws it for a rejected id and for licence file read failures.
 */
package app.license.error.verify;

import app.license.error.LicenseException;

public class LicenseIdException extends LicenseException {
    public LicenseIdException(String message) {
        super(message);
    }
}
