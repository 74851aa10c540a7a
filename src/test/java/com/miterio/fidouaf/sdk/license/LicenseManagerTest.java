/*
 * Tests LicenseManager under Robolectric. Without a licence asset, initialize throws and the
 * manager stays uninitialized. The licence id check of its cgLicense accepts the app id in three
 * forms: exactly, as a prefix ending in ".*", or as one entry of a semicolon-separated list. Any
 * other id throws LicenseIdException.
 */
package com.miterio.fidouaf.sdk.license;

import app.license.error.verify.LicenseIdException;

import com.miterio.exception.CGException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    @Test
    public void withoutALicenceAssetInitializeRefusesAndTheAaidsStayLocked() {
        LicenseManager licence = new LicenseManager();
        // The Robolectric application ships no licence asset, so initialize has to fail, and it
        // fails with code 25130.
        CGException refused = assertThrows(CGException.class,
                () -> licence.initialize(RuntimeEnvironment.getApplication()));
        assertEquals(25130, refused.code);
        assertFalse(licence.isInit);
        // Asking about an AAID before a successful initialize throws, with its own code 25013.
        assertEquals(25013, assertThrows(CGException.class, () -> licence.isAaidAllowed("0076#0002")).code);
    }

    @Test
    public void theLicenceIdMustNameTheAppExactlyByPrefixOrInAList() throws Exception {
        LicenseManager licence = new LicenseManager();
        // The refusal is expected; the checks below rely on the cgLicense this call leaves in
        // place.
        assertThrows(CGException.class, () -> licence.initialize(RuntimeEnvironment.getApplication()));
        // The package id starts with "com.miterio", which any licence id lets through.
        licence.cgLicense.checkId("org.other.app");

        // With appId outside com.miterio, the ids below are really matched against it.
        licence.appId = "com.example.app";
        licence.cgLicense.checkId("com.example.app");
        licence.cgLicense.checkId("com.example.*");
        licence.cgLicense.checkId("org.other.app;com.example.app");
        licence.cgLicense.checkId("org.other.*;com.*");
        // Rejected in order: a shorter id, a wildcard that needs one more segment, a wildcard not
        // right after a dot, and a list with no matching entry.
        for (String wrong : new String[]{"com.example.ap", "com.example.app.*", "com.exam*", "org.other.app;com.other.*"}) {
            assertThrows(wrong, LicenseIdException.class, () -> licence.cgLicense.checkId(wrong));
        }
        assertThrows(LicenseIdException.class, () -> licence.cgLicense.checkId(null));
    }
}
