/*
 * Thrown by License.query when a path segment is not found.
 */
package app.license.error.query;

import app.license.error.LicenseException;

public class LicenseNotFoundException extends LicenseException {
    public LicenseNotFoundException(String message) {
        super(message);
    }
}
