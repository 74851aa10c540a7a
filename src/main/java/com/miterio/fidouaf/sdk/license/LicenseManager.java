/*
 * Loads, verifies and queries the app's license. initialize records the package name, creates a
 * verifier whose id check compares license ids against it, reads one line from a bundled asset,
 * verifies it with a secret built from the table and seed, and keeps the result for queries. Its
 * work runs under LICENSE_LOCK. isAaidAllowed must follow a successful initialize, because
 * checkInit rejects calls until isInit is set, and isInit is set only as the last step.
 */
package com.miterio.fidouaf.sdk.license;

import app.codec.TableEncoder;
import app.license.License;
import app.license.LicenseVerifier;
import app.license.error.LicenseException;
import app.license.error.verify.LicenseExpiredException;
import app.license.error.verify.LicenseIdException;
import app.license.error.query.LicenseNotFoundException;
import app.license.error.query.LicenseQueryException;
import app.logging.core.LogManager;
import app.logging.core.logger.Logger;

import android.content.Context;

import com.miterio.exception.CGException;

import io.jsonwebtoken.security.SignatureException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseManager {
    /**
     * Shared instance, created by getInstance on its first call.
     */
    public static LicenseManager instance;
    public static final Object LICENSE_LOCK = new Object();
    public static final String TAG = "LicenseManager";
    public static long RANDOM_SEED = 6766848109555032945L;
    public static short[][] TABLE_DATA = new short[][]{
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };
    /**
     * Package name of the running app, filled by getAppId and compared by the verifier's id check.
     */
    public String appId = "";
    /**
     * Becomes true only at the end of initialize, so if the first initialize fails, queries are
     * still rejected by checkInit.
     */
    public boolean isInit = false;
    public LicenseVerifier cgLicense;
    public CgFidoLicenseQuery licenseQuery;

    public static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * Guards queries: throws error 25013 until initialize has completed.
     */
    private void checkInit() throws CGException {
        synchronized (LICENSE_LOCK) {
            if (!isInit)
                throw new CGException(25013, "License not init");
        }
    }

    public void initialize(Context context) throws CGException {
        synchronized (LICENSE_LOCK) {
            // Must run before the license is verified, because the id check below compares against
            // appId.
            getAppId(context);
            cgLicense = new LicenseVerifier() {

                @Override
                public void checkId(String licenseId) throws LicenseIdException {
                    if (licenseId == null) {
                        throw new LicenseIdException("License id is null");
                    }
                    // A license id may list several ids separated by semicolons, and any one match
                    // is enough; for example, "com.a.app;com.b.*" accepts app id "com.b.tool"
                    // through the wildcard prefix "com.b.".
                    String[] splitIds = licenseId.split(";");
                    boolean check = false;
                    for (String id : splitIds) {
                        // An id ending in ".*" matches every app id with that prefix
                        Matcher matcher = Pattern.compile("(.*\\.)\\*$", Pattern.CASE_INSENSITIVE).matcher(id);
                        if (matcher.find()) {
                            String idPrefix = matcher.group(1);
                            if (appId.startsWith(idPrefix)) {
                                check = true;
                            }
                        } else if (appId.equals(id)) {
                            check = true;
                        }
                    }
                    // App ids starting with "com.miterio" pass whatever ids the license lists.
                    if (appId.startsWith("com.miterio")) {
                        check = true;
                    }
                    if (!check) {
                        throw new LicenseIdException("APP ID not correct.Current id: [" + appId + "]");
                    }
                }
            };
            // Read and verify only after cgLicense exists, since verify calls it.
            String license = readLicenseFile(context);
            licenseQuery = new CgFidoLicenseQuery(verify(license));
            isInit = true;
        }
    }

    /**
     * Returns only the first line of the asset, so the license must fit on one line, and an empty
     * file yields null. Any failure to open or read, such as a missing asset, is logged to every
     * registered logger and becomes error 25130.
     */
    private String readLicenseFile(Context context) throws CGException {
        try {
            InputStream file = context.getAssets().open("CGFidoMobile.lic");
            InputStreamReader inputStreamReader = new InputStreamReader(file);
            BufferedReader br = new BufferedReader(inputStreamReader);
            return br.readLine();
        } catch (Exception e) {
            String message = "[license error]: " + e.getMessage();
            if (LogManager.isLoggable(message)) {
                for (Logger logger : LogManager.loggers.values()) {
                    logger.error(TAG, message);
                }
            }
            throw new CGException(25130, "License is not working: " + e.getMessage());
        }
    }

    /**
     * An empty package name stops initialization with error 25130 before any license is read.
     */
    private void getAppId(Context context) throws CGException {
        appId = context.getPackageName();
        LogManager.info("App Id: " + appId);
        if ("".equals(appId)) {
            throw new CGException(25130, "Can't get APP ID");
        }
    }

    /**
     * Builds the verification secret from the table and seed, then maps verifier failures to error
     * codes: expiry to 25131, other license errors to 25134, and a signature failure to 25130.
     */
    private License verify(String license) throws CGException {
        try {
            String secret = TableEncoder.encode(TABLE_DATA, RANDOM_SEED).trim();
            return cgLicense.verify(secret, license);
        } catch (LicenseExpiredException e) {
            throw new CGException(25131, e.getMessage());
        } catch (LicenseException e) {
            throw new CGException(25134, e.getMessage());
        } catch (SignatureException e) {
            throw new CGException(25130, "License is not correct");
        }
    }

    /**
     * Throws 25013 unless initialize has completed. A missing or malformed aaid field is logged
     * and answered with false, so callers see the same result as for an aaid the license does not
     * list.
     */
    public boolean isAaidAllowed(String aaid) throws CGException {
        checkInit();
        try {
            return licenseQuery.isAaidAllowed(aaid);
        } catch (LicenseNotFoundException | LicenseQueryException e) {
            LogManager.error("License query error: " + e.getMessage());
            return false;
        }
    }
}
