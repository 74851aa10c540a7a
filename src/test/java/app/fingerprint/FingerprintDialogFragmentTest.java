/*
 * Shows FingerprintDialogFragment on a Robolectric activity with a shadowed FingerprintManager,
 * then checks which outcome reaches its FingerprintResultCallback. setUp reports the hardware as
 * present, enrolls one finger, and hands the dialog a CryptoObject around a Signature. Whatever
 * the callback delivers is recorded in outcome. The dialog is already shown when each test body
 * begins, but its checks and listening take effect only when the main looper is idled. Each test
 * therefore changes the shadow or idles first, and acts afterwards.
 */
package app.fingerprint;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.miterio.fidouaf.client.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Signature;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FingerprintDialogFragmentTest {
    private ShadowFingerprintManager fingerprints;
    private FingerprintDialogFragment dialog;
    private Signature signature;
    private Object outcome;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        // The Signature is never initialised; the test only checks that the same instance comes
        // back.
        signature = Signature.getInstance("SHA256withECDSA");
        dialog = new FingerprintDialogFragment();
        dialog.cryptoObject = new FingerprintManager.CryptoObject(signature);
        dialog.callback = new FingerprintResultCallback() {
            @Override
            public void onSuccess(Signature signature) {
                outcome = signature;
            }

            @Override
            public void onError(ErrorCode errorCode) {
                outcome = errorCode;
            }
        };
        dialog.show(activity.getFragmentManager(), "DIALOG_FRAGMENT_TAG");
    }

    @Test
    public void aMatchingFingerHandsOnTheSignatureAfterTheSuccessMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        // Success is not delivered at once: outcome stays null until the looper is advanced by
        // 1300 ms, after which the dialog has also been dismissed.
        fingerprints.authenticationSucceeds();
        assertNull(outcome);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertSame(signature, outcome);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void theCancelButtonReportsUserCancelled() {
        shadowOf(Looper.getMainLooper()).idle();
        dialog.cancelButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ErrorCode.USER_CANCELLED, outcome);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void noEnrolledFingerReportsUserNotEnrolled() {
        // Changed before the looper idles, so the dialog finds no enrolled finger when it starts
        // and reports straight away.
        fingerprints.setHasEnrolledFingerprints(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ErrorCode.USER_NOT_ENROLLED, outcome);
        assertFalse(dialog.isAdded());
    }
}
