/*
 * Keeps one shared BiometricSupport bound to the most recent context. It answers two questions:
 * whether biometric hardware exists, and whether something is enrolled. It uses BiometricManager
 * on API 29 and later and FingerprintManager on API 28. authenticate hands the check to a
 * BiometricPromptAuthenticator built over that context, so the last getInstance call must have
 * passed an Activity.
 */
package app.adminauth.biometric;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.security.Security;

/**
 * Single shared instance. getInstance rebinds the context on every call; authenticate shows the
 * platform BiometricPrompt (API 28+) over that activity.
 */
public class BiometricSupport
{
    private static BiometricSupport instance;
    private Context context;

    public interface BiometricCallback
    {
        void onSuccess();

        void onUsePassword();

        void onFailed();

        void onError(int errorCode, String errorString);

        void onCancel();
    }

    public static synchronized BiometricSupport getInstance(Context context)
    {
        if (instance == null) {
            instance = new BiometricSupport();
        }
        // Overwritten on every call, so the instance always acts on the latest caller's context
        // and drops the earlier one.
        instance.context = context;
        return instance;
    }

    /**
     * Biometric hardware is present and usable, enrolled or not.
     */
    public boolean isSupported()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int state = context.getSystemService(BiometricManager.class).canAuthenticate();
            // BIOMETRIC_ERROR_NONE_ENROLLED still counts as supported here; only missing or
            // unavailable hardware gives false.
            return state != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE && state != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            FingerprintManager manager = context.getSystemService(FingerprintManager.class);
            return manager != null && manager.isHardwareDetected();
        }
        // Below API 28 neither manager is queried, and biometrics are reported as unsupported.
        return false;
    }

    /**
     * Supported, and at least one biometric is enrolled.
     */
    public boolean isAvailable()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.getSystemService(BiometricManager.class).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        // isSupported runs first: below API 28 it returns false, so the FingerprintManager is only
        // asked about enrolment on API 28.
        return isSupported() && context.getSystemService(FingerprintManager.class).hasEnrolledFingerprints();
    }

    public void authenticate(BiometricCallback callback)
    {
        // The prompt is tied to a key in AndroidKeyStore where the platform has that keystore.
        boolean keyStore = Security.getProvider("AndroidKeyStore") != null;
        // The cast throws ClassCastException when the bound context is not an Activity.
        BiometricAuthenticator authenticator = new BiometricPromptAuthenticator((Activity) context, keyStore);
        authenticator.authenticate(new CancellationSignal(), callback);
    }
}
