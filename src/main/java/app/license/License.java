package app.license;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.license.error.query.LicenseNotFoundException;

import java.security.InvalidParameterException;

@SuppressWarnings("unused")
public class License {
    public String licenseJson;

    /**
     * Wraps the element found by query; as an inner class, each instance keeps a reference to its
     * License.
     */
    public class LicenseField {
        public final JsonElement element;

        public LicenseField(JsonElement element) {
            this.element = element;
        }
    }

    /**
     * Copies only the reference to the JSON string, so both licenses share the same text.
     */
    public License(License license) {
        licenseJson = license.licenseJson;
    }

    public License(String jsonString) {
        licenseJson = jsonString;
    }

    /**
     * @param path : select json element by tree path
     *             <p>
     *             example 1: query("aaa","bbb","ccc")
     *             <p>
     *             if json tree is Object
     *             {
     *             "aaa": {
     *             "bbb": {
     *             "ccc": 123
     *             }
     *             }
     *             }
     *             Object "ccc" will return
     *             <p>
     *             example 2: query("aaa")
     *             same json tree as example 1, entire "aaa" object be returned.
     *
     * @return LicenseField, can get as jsonElement, etc.
     */
    public LicenseField query(String... path) throws LicenseNotFoundException {
        // An empty path would select nothing, so it is rejected up front.
        if (path == null || path.length == 0) {
            throw new InvalidParameterException();
        }
        // The JSON is parsed again on every call, and its root must be an object.
        JsonObject jsonObj = JsonParser.parseString(licenseJson).getAsJsonObject();
        for (int i = 0; i < path.length; i++) {
            String p = path[i];
            JsonElement jsonElement = jsonObj.get(p);
            if (jsonElement == null) {
                throw new LicenseNotFoundException("Object " + path[i] + " not found");
            }
            if (i == (path.length - 1)) {
                return new LicenseField(jsonElement);
            }
            // Every segment except the last must name a JSON object, or getAsJsonObject throws
            // IllegalStateException.
            jsonObj = jsonElement.getAsJsonObject();
        }
        return null;
    }
}
