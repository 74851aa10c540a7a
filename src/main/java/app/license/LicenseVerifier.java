/*
 * Verifies a signed licence JWT with a base64 signing key and returns its "license" claim as a
 * License. Subclasses decide through checkId whether the token's id is acceptable. Each verify
 * call overwrites the parsed token and the resulting JSON fields, so concurrent calls on one
 * instance would share them.
 */
package app.license;

import com.google.gson.Gson;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import app.license.error.LicenseException;
import app.license.error.verify.LicenseExpiredException;
import app.license.error.verify.LicenseIdException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LicenseVerifier {
    public Jws<Claims> jws;
    public String licenseJson;

    public abstract void checkId(String licenseId) throws LicenseIdException;

    public LicenseVerifier() {
    }

    /**
     * Reads the file line by line, adds a newline after each line, then verifies the text. A read
     * failure is reported as LicenseIdException.
     */
    public License verify(String signingKeyBase64, File licenseFile) throws LicenseException {
        StringBuilder licenseToken = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(licenseFile)))) {
            String line;
            while ((line = br.readLine()) != null) {
                licenseToken.append(line);
                licenseToken.append("\n");
            }
        } catch (IOException e) {
            throw new LicenseIdException("read license file fail: " + e.getMessage());
        }
        return verify(signingKeyBase64, licenseToken.toString());
    }

    public License verify(String signingKeyBase64, String licenseToken) throws LicenseException {
        try {
            // Parsing checks the signature and expiry. Only the expiry failure is caught below, so
            // other JJWT exceptions propagate to the caller.
            jws = Jwts.parserBuilder()  // JwtParserBuilder
                    .setSigningKey(signingKeyBase64)
                    .build()                    // JwtParser
                    .parseClaimsJws(licenseToken); // Jws<Claims>
            // get claims body
            Claims claims = jws.getBody();

            // check id
            Object id = claims.getId();
            // The id claim is cast to String, and a null id is passed to checkId as null.
            checkId((String) id);

        } catch (ExpiredJwtException e) {
            // Looks in the exception message for "at ", then digits and dashes, a T, and digits
            // and colons ending in two digits. If found, that expiry time goes into the message;
            // otherwise a generic message is used.
            Pattern p = Pattern.compile("at [0-9-]*T[0-9:]*[0-9]{2}");
            Matcher m = p.matcher(e.getMessage());
            if (m.find()) {
                throw new LicenseExpiredException("The license is expire " + m.group(0));
            }
            throw new LicenseExpiredException("License expired.");
        }

        // get license from claims
        Object licenseObject = jws.getBody().get("license");
        // Rejects a token whose "license" claim is missing or an empty string.
        if (licenseObject == null || "".equals(licenseObject)) {
            throw new LicenseException("License not contain license content");
        }
        // Gson turns the claim back into JSON text so that License can query it by path.
        licenseJson = new Gson().toJson(licenseObject);
        return new License(licenseJson);
    }
}
