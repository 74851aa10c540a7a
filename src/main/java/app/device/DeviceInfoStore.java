/*
 * Builds a JSON description of the device (persistent id, model, brand, OS and API level) through
 * the shared Gson in JsonUtil. The id lives in encrypted shared preferences, so initPreferences
 * must succeed first, with masterKeyAlias already assigned, before getDeviceInfo reads the static
 * prefs. Otherwise prefs is null and getDeviceInfo throws a NullPointerException.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;

import app.log.LoggerRegistry;

import com.miterio.cgfidosdk.model.DeviceInfo;
import com.miterio.exception.CGException;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;

public class DeviceInfoStore {

    public static SharedPreferences prefs;
    public static String masterKeyAlias;

    public static JsonElement getDeviceInfo() {
        DeviceInfo deviceInfo = new DeviceInfo();

        // The device id is generated once and then kept in the encrypted preferences
        String deviceId = prefs.getString("device_id", "");
        // The empty-string default means the key is absent. Only then is a new upper-case UUID
        // created and stored, so every later call returns the same id.
        if ("".equals(deviceId)) {
            deviceId = UUID.randomUUID().toString().toUpperCase();
            prefs.edit().putString("device_id", deviceId).apply();
        }

        deviceInfo.deviceId = deviceId;
        deviceInfo.deviceModel = Build.MODEL;
        deviceInfo.brand = Build.BRAND;
        deviceInfo.os = "Android";
        // This is the numeric API level as text, for example "33", not the release name.
        deviceInfo.osVersion = String.valueOf(Build.VERSION.SDK_INT);

        return JsonUtil.gson.toJsonTree(deviceInfo);
    }

    public static void initPreferences(Context context) throws CGException  {
        try {
            // AES256_SIV encrypts preference keys deterministically, so lookups such as
            // "device_id" still find them. AES256_GCM encrypts the values.
            prefs = EncryptedSharedPreferences.create(
                    "cg_device_info",
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            LoggerRegistry.broadcastError("rp sdk create encrypt shared preference fail:" + e.getMessage());
            // Each failure is first broadcast to every registered logger and then surfaces as
            // CGException 25050.
            throw new CGException(25050, "rp sdk 建立受保護資料失敗");
        }
    }

}
