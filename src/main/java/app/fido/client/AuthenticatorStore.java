/*
 * Persists per-user authenticator records in SharedPreferences. Each appId key holds one JSON
 * object string that maps user names to serialized AuthenticatorStoreData. Every method re-parses
 * that string, reads or edits the object, and writes the whole object back through
 * AsmHelper.putPreference. The constructor does not set preferences, so it must be assigned before
 * any method is called.
 */
package app.fido.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Set;

public class AuthenticatorStore {
    public final Gson gson = new Gson();
    public final String aaid;

    public final Context context;
    public SharedPreferences preferences;

    public AuthenticatorStore(Context context, String aaid) {
        // Keeps the application context, which lives as long as the process, rather than the
        // caller's context.
        this.context = context.getApplicationContext();
        this.aaid = aaid;
    }
    /**
     * Walks the app's stored users in JSON order and returns the first record whose keyId is in
     * keyIds. For example, with users alice (keyId "a") and bob (keyId "b"), keyIds ["b"] returns
     * bob's record. Returns null if the app has no data or nothing matches.
     */
    public AuthenticatorStoreData findByKeyIds(String appId, List<String> keyIds) {
        if (hasAppData(appId)) {
            JsonObject preferenceJsonObject = JsonParser.parseString(preferences.getString(appId, "")).getAsJsonObject();
            Set<String> keys = preferenceJsonObject.keySet();
            for (String key : keys) {
                JsonElement element = preferenceJsonObject.get(key);
                AuthenticatorStoreData authenticatorStoreData = gson.fromJson(element, AuthenticatorStoreData.class);
                for (String keyId : keyIds) {
                    if (authenticatorStoreData.keyId.equals(keyId)) {
                        return authenticatorStoreData;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the record stored under exactly this user name, or null if the app or the user is
     * absent.
     */
    public AuthenticatorStoreData getByUserName(String appId, String userName) {
        if (hasAppData(appId)) {
            JsonObject preferenceJsonObject = JsonParser.parseString(preferences.getString(appId, "")).getAsJsonObject();
            if (preferenceJsonObject.has(userName)) {
                JsonElement element = preferenceJsonObject.get(userName);
                return gson.fromJson(element, AuthenticatorStoreData.class);
            }
        }
        return null;
    }


    /**
     * Saving under an existing user name replaces that user's record, while other users of the
     * same app are kept.
     */
    public void saveUser(String appId, String userName, AuthenticatorStoreData authenticatorStoreData) {
        JsonObject preferenceJsonObject;
        if (hasAppData(appId)) {
            preferenceJsonObject = JsonParser.parseString(preferences.getString(appId, "")).getAsJsonObject();
        } else {
            preferenceJsonObject = new JsonObject();
        }
        preferenceJsonObject.add(userName, gson.toJsonTree(authenticatorStoreData, AuthenticatorStoreData.class));
        AsmHelper.putPreference(preferences, appId, gson.toJson(preferenceJsonObject));
    }

    /**
     * Does nothing when the app has no data. Removing an absent user writes the unchanged object
     * back.
     */
    public void removeUser(String appId, String userName) {
        if (hasAppData(appId)) {
            JsonObject preferenceJsonObject = JsonParser.parseString(preferences.getString(appId, "")).getAsJsonObject();
            preferenceJsonObject.remove(userName);
            AsmHelper.putPreference(preferences, appId, gson.toJson(preferenceJsonObject));
        }
    }

    /**
     * A missing key reads back as the default, so an absent key and a stored empty string both
     * count as no data.
     */
    public final boolean hasAppData(String appId) {
        return !"".equals(preferences.getString(appId, ""));
    }
}
