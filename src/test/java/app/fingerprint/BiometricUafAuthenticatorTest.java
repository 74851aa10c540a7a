/*
 * Checks that BiometricUafAuthenticator.isReady needs both a secure lock screen and a usable
 * biometric, flipping one Robolectric shadow at a time on the same instance. isReady is read again
 * after each change, so it has to consult the system services on every call rather than keep an
 * earlier answer.
 */
package app.fingerprint;

import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;

import app.fido.keystore.KeyStoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowKeyguardManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BiometricUafAuthenticatorTest {

    @Test
    public void readyOnlyWithASecureLockScreenAndStrongBiometrics() {
        Application app = RuntimeEnvironment.getApplication();
        BiometricUafAuthenticator biometric = new BiometricUafAuthenticator(app, new KeyStoreManager(true));
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));

        keyguard.setIsDeviceSecure(true);
        biometrics.setCanAuthenticate(true);
        assertTrue(biometric.isReady());

        // Only the lock screen is turned off; the biometric stays available.
        keyguard.setIsDeviceSecure(false);
        assertFalse(biometric.isReady());

        keyguard.setIsDeviceSecure(true);
        // The lock screen is restored and only the biometric is withdrawn.
        biometrics.setCanAuthenticate(false);
        assertFalse(biometric.isReady());
    }
}
