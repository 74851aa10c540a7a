/*
 * Adds an aaid check on top of the license query support it extends, reading the license's "aaid"
 * field as a JSON array of strings.
 */
package com.miterio.fidouaf.sdk.license;

import app.license.License;
import app.license.error.query.LicenseNotFoundException;
import app.license.error.query.LicenseQueryException;

import com.google.gson.JsonPrimitive;

import java.util.Objects;

public class CgFidoLicenseQuery extends License {
    public CgFidoLicenseQuery(String licenseJson) {
        super(licenseJson);
    }

    public CgFidoLicenseQuery(License licenseQuery) {
        super(licenseQuery);
    }

    /**
     * Returns true only for an exact, case-sensitive match against one array element. A field that
     * is not a JSON array makes Gson throw, and that is reported as LicenseQueryException.
     */
    public boolean isAaidAllowed(String aaid) throws LicenseNotFoundException, LicenseQueryException {
        License.LicenseField aaids = query("aaid");
        Objects.requireNonNull(aaids);
        try {
            return aaids.element.getAsJsonArray().contains(new JsonPrimitive(aaid));
        } catch (ClassCastException | IllegalStateException e) {
            throw new LicenseQueryException(aaids.element + " not String");
        }
    }
}
