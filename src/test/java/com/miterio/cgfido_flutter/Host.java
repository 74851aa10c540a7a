/*
 * Drives MainActivity in Robolectric the way a Flutter host would. start prepares the key store
 * and the package signature, then builds the activity. send packs alternating key and value
 * arguments into a MethodCall on the engine's messenger, and call pairs it with await, which idles
 * the main looper and builds each activity the app starts until the Reply is done. passLicence
 * writes straight into singleton and activity fields so the licence, client and SDK look
 * initialised. start must come first, since the other methods need the activity it returns and the
 * application it prepares.
 */
package com.miterio.cgfido_flutter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import androidx.security.crypto.MasterKeys;

import app.device.DeviceInfoStore;
import app.fido.client.AsmHelper;
import app.fido.client.AuthenticatorRegistry;

import com.miterio.cgfidosdk.CGFidoRpSdk;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.config.FidoClientConfig;
import com.miterio.fidouaf.sdk.license.CgFidoLicenseQuery;
import com.miterio.fidouaf.sdk.license.LicenseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import standin.keystore.AndroidKeyStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device and the Flutter host for the start and the tests: the key store stand-in, the
 * package's signing certificate, MainActivity built as the host builds it, and channel calls sent
 * as the Dart side sends them, launching each activity the app starts, as Android would.
 */
public class Host {

    /** One channel reply: the success value, or the error code and message. */
    public static class Reply implements MethodChannel.Result {
        /**
         * Volatile so the polling loop in await sees a write made from whichever thread answers.
         * Each callback sets it last, so value, code and message are already in place once it
         * reads true.
         */
        public volatile boolean done;
        /**
         * value stays null on error and code stays null on success, which is how toString tells
         * the two apart.
         */
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            // Reported as an error with this code and a null message, so toString prints "error
            // notImplemented: null".
            code = "notImplemented";
            done = true;
        }

        @Override
        public String toString() {
            return code == null ? "success: " + value : "error " + code + ": " + message;
        }
    }

    /** The device: a fresh key store and a signing certificate for the package. */
    public static MainActivity start() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's mutable PackageInfo for the app's own package, so the signature set here
        // is what the app later reads back through the package manager.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Read from the root of the test classpath; a missing resource gives a null stream, and
        // readAllBytes then fails with a NullPointerException.
        try (InputStream cert = Host.class.getResourceAsStream("/signing.der")) {
            info.signatures = new Signature[]{new Signature(cert.readAllBytes())};
        }
        // setup() runs create, start and resume, so whatever MainActivity prepares there exists
        // before the first call is sent.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends one call over "cgfido.native" and waits for its reply, running what the app posts. */
    public static Reply call(MainActivity activity, String method, Object... keysAndValues) throws Exception {
        Reply reply = send(activity, method, keysAndValues);
        await(() -> reply.done);
        return reply;
    }

    /** Sends one call over "cgfido.native"; its reply comes later. */
    public static Reply send(MainActivity activity, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments arrive as key, value pairs: ("a", 1, "b", 2) gives {a=1, b=2}. An odd count
        // throws ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        // Sent on the channel name with the Reply as the result that receives the answer; nothing
        // waits here, so the caller has to await reply.done itself.
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send("cgfido.native", new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Idles the main looper and launches started activities until the condition holds. */
    public static void await(java.util.function.BooleanSupplier condition) throws Exception {
        // A 20-second wall-clock limit, so a call that never answers fails the test with an
        // AssertionError instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer in time");
            }
            // Runs everything posted to the main looper so far, which is where answers the app
            // posts to the main thread run.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records a startActivity intent. Building the activity from the
            // intent's component lets its code run as it would on a device, and each pass launches
            // at most one activity.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup();
            } else {
                // Sleeps only when nothing was launched, giving work on other threads time before
                // the next check.
                Thread.sleep(10);
            }
        }
        // A final idle runs whatever was posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Test only: the state a verified licence leaves (allowing the given aaids), then what
     * CgFidoClient.initialize, CGFidoRpSdk.init and MainActivity's getFidoSdk leave after it.
     */
    public static void passLicence(MainActivity activity, String... aaids) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LicenseManager licence = LicenseManager.getInstance();
        // The licence JSON lists the given aaids: passLicence(a, "x") gives {"aaid":["x"]}.
        licence.licenseQuery = new CgFidoLicenseQuery("{\"aaid\":" + new com.google.gson.Gson().toJson(aaids) + "}");
        licence.isInit = true;

        CgFidoClient client = CgFidoClient.getInstance(app);
        client.config = new FidoClientConfig();
        // The alias from MasterKeys is shared with DeviceInfoStore below, so both work under one
        // key alias.
        AsmHelper.appStorageKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        // The registry is built from client.config, so config has to be set first. Allowed
        // authenticators are loaded only after the licence above is marked initialised.
        CgFidoClient.authenticatorManager = new AuthenticatorRegistry(app, client.config);
        CgFidoClient.authenticatorManager.loadAllowedAuthenticators();
        client.isInit = true;

        CGFidoRpSdk sdk = CGFidoRpSdk.getInstance();
        // One RpServerManager is shared by the SDK and the activity, so both use the same
        // instance.
        RpServerManager serverManager = new RpServerManager();
        set(CGFidoRpSdk.class, null, "applicationContext", app);
        sdk.serverManager = serverManager;
        set(CGFidoRpSdk.class, sdk, "fidoClient", client);
        DeviceInfoStore.masterKeyAlias = AsmHelper.appStorageKey;
        // Runs after masterKeyAlias is set, so the preferences use the shared alias.
        DeviceInfoStore.initPreferences(app);
        set(CGFidoRpSdk.class, sdk, "isInit", true);
        set(MainActivity.class, activity, "mRpServerManager", serverManager);
        set(MainActivity.class, activity, "mCGFidoRpSdk", sdk);
    }

    /**
     * getDeclaredField finds only fields declared on type itself, not inherited ones.
     * setAccessible lets private fields be written, and a null target writes a static field.
     */
    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
