/*
 * Holds a shared Gson whose adapters throw when a boxed Boolean, Short or Long arrives as a quoted
 * JSON string, or when a String value has no quote at either end. It also holds small helpers for
 * parsing, https URL checks and base64url key checks. fromJson swallows every parse error and
 * returns null, so callers must check for null.
 */
package app.fido.keystore;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.net.URL;

import app.logging.core.LogManager;

public class Json {
    /**
     * disableHtmlEscaping keeps characters such as <, >, = and & literal in toJson output instead
     * of turning them into unicode escapes.
     */
    public static Gson gson = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(Boolean.class, new JsonDeserializer() {
                @Override
                public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    // toString of a JSON string primitive includes its quotes, so a quoted "true"
                    // is refused while a bare true goes on to getAsBoolean.
                    if (json.toString().startsWith("\"") && json.toString().endsWith("\"")) {
                        throw new JsonParseException("type error");
                    }
                    return json.getAsBoolean();
                }
            })
            .registerTypeAdapter(String.class, new JsonDeserializer() {
                @Override
                public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    // This throws only when neither end is a quote: a bare 5 is refused, while
                    // "abc" passes.
                    if (!json.toString().startsWith("\"") && !json.toString().endsWith("\"")) {
                        throw new JsonParseException("type error");
                    }
                    return json.getAsString();
                }
            })
            .registerTypeAdapter(Short.class, new JsonDeserializer() {
                @Override
                public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    if (json.toString().startsWith("\"") && json.toString().endsWith("\"")) {
                        throw new JsonParseException("type error");
                    }
                    return json.getAsShort();
                }
            })
            .registerTypeAdapter(Long.class, new JsonDeserializer() {
                @Override
                public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    if (json.toString().startsWith("\"") && json.toString().endsWith("\"")) {
                        throw new JsonParseException("type error");
                    }
                    return json.getAsLong();
                }
            }).create();

    /**
     * Any exception, including the type errors thrown by the adapters above, is logged together
     * with the raw input and turned into null.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return gson.fromJson(json, classOfT);
        } catch (Exception e) {
            LogManager.error("convertToMessageObject error: [msg]" + json + "\n[error]" + e);
            return null;
        }
    }

    /**
     * Returns false for null, for text that java.net.URL cannot parse, and for any other protocol
     * such as http.
     */
    public static Boolean isHttpsUrl(String urlString) {
        try {
            if (urlString == null) {
                return false;
            }
            URL url = new URL(urlString);
            return "https".equals(url.getProtocol());
        } catch (Exception e) {
            LogManager.error("Malformed url: " + e);
            return false;
        }
    }

    /**
     * in must be non-null. It has to be a non-empty run of URL-safe alphabet characters with no
     * padding, and then it must pass the decoded length check.
     */
    public static Boolean isValidBase64Url(String in) {
        if (in.matches("[a-zA-Z0-9-_]+")) {
            return allowedLength(in);
        }
        return false;
    }

    private static Boolean allowedLength(String in){
        Boolean allowed = true;
        try {
            // Accepts decoded lengths from 32 to 2048 bytes inclusive. For example, 43 characters
            // decode to 32 bytes and pass, while 42 characters decode to 31 bytes and fail.
            // Decoding errors also give false.
            if (Base64.decode(in,Base64.URL_SAFE).length <32 || Base64.decode(in,Base64.URL_SAFE).length > 2048) {
                allowed = false;
            } else if (Base64.decode(in,Base64.URL_SAFE).length == 0){
                allowed = false;
            }
        } catch (Exception e){
            allowed = false;
        }
        return allowed;
    }
}
