/*
 * Contract for one biometric prompt implementation: it starts a check, reports through
 * BiometricCallback and can be cancelled through the signal.
 */
package app.adminauth.biometric;

import android.os.CancellationSignal;

/**
 * One way of asking the user for a biometric check; the result goes to the callback.
 */
public interface BiometricAuthenticator
{
    void authenticate(CancellationSignal cancellationSignal, BiometricSupport.BiometricCallback callback);
}
