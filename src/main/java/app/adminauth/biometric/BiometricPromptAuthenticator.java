/*
 * Shows the platform BiometricPrompt and forwards its outcome to a
 * BiometricSupport.BiometricCallback. When constructed with support true, it generates an Android
 * keystore EC key that needs user authentication and builds a SHA256withECDSA Signature from it.
 * authenticate passes that Signature in a CryptoObject so the prompt unlocks the key. Each
 * authenticate call stores the callback and cancellation signal that the inner AuthCallback and
 * the negative button then use. Both paths cancel the signal after reporting, and the cancel
 * errors this causes are not reported.
 */
package app.adminauth.biometric;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.atomslabs.camsees.gcm.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

public class BiometricPromptAuthenticator implements BiometricAuthenticator
{
    /**
     * callback and cancellationSignal are set only by authenticate, which must run before
     * AuthCallback or the negative button use them.
     */
    private Activity activity;
    private Signature signature;
    private BiometricSupport.BiometricCallback callback;
    private CancellationSignal cancellationSignal;
    private BiometricPrompt biometricPrompt;

    private class AuthCallback extends BiometricPrompt.AuthenticationCallback
    {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString)
        {
            super.onAuthenticationError(errorCode, errString);
            // Cancelling the signal ends the session. A cancel made by this class (after success or
            // the negative button) is not reported again.
            cancellationSignal.cancel();
            if (callback != null && errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                // A user cancel reaches onCancel; every other error code goes to onError with the
                // message text.
                if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(errorCode, String.valueOf(errString));
                }
            }
        }

        /**
         * A rejected attempt goes only to the superclass; the prompt keeps running until success,
         * error or cancel.
         */
        @Override
        public void onAuthenticationFailed()
        {
            super.onAuthenticationFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString)
        {
            super.onAuthenticationHelp(helpCode, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
        {
            super.onAuthenticationSucceeded(result);
            // Reports before cancelling; a BIOMETRIC_ERROR_CANCELED that follows the cancel is
            // filtered out in onAuthenticationError.
            callback.onSuccess();
            cancellationSignal.cancel();
        }
    }

    /**
     * The prompt is built once and reused by each authenticate; the negative button runs on the
     * main executor.
     */
    public BiometricPromptAuthenticator(Activity activity, boolean support)
    {
        this.activity = activity;
        this.biometricPrompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.biometric_dialog_title))
                .setDescription(activity.getResources().getString(R.string.biometric_dialog_subtitle))
                .setSubtitle("")
                .setNegativeButton(activity.getResources().getString(R.string.biometric_dialog_use_password), activity.getMainExecutor(), (dialog, which) ->
                {
                    if (callback != null) {
                        callback.onUsePassword();
                    }
                    // Cancelling after onUsePassword ends the session, and the resulting cancel
                    // error is filtered out.
                    cancellationSignal.cancel();
                })
                .build();

        // Any keystore failure is rethrown as a RuntimeException, so construction fails instead of
        // leaving a half-set signature.
        if (support) {
            try {
                KeyPair keyPair = generateKey("BiometricPromptApi28", true);
                String publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.URL_SAFE);
                String value = publicKey + ":" + "BiometricPromptApi28" + ":" + "12345";
                this.signature = createSignature("BiometricPromptApi28");
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns null when the alias is absent; otherwise the Signature is initialised for signing
     * with the keystore private key.
     */
    private Signature createSignature(String alias)
            throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        KeyPair keyPair = loadKeyPair(alias);
        if (keyPair != null) {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keyPair.getPrivate());
            return signature;
        }
        return null;
    }

    /**
     * A null signal is replaced with a new one so the cancel calls in the callbacks always have a
     * target; the cancel listener is empty, so cancelling has no effect here beyond the platform's
     * own.
     */
    @Override
    public void authenticate(CancellationSignal cancellationSignal, BiometricSupport.BiometricCallback callback)
    {
        this.callback = callback;
        this.cancellationSignal = cancellationSignal;
        if (this.cancellationSignal == null) {
            this.cancellationSignal = new CancellationSignal();
        }

        this.cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener()
        {
            @Override
            public void onCancel()
            {

            }
        });

        this.biometricPrompt.authenticate(new BiometricPrompt.CryptoObject(signature), this.cancellationSignal, activity.getMainExecutor(), new AuthCallback());
    }

    /**
     * Builds a P-256 EC signing key with SHA-256/384/512 digests that requires user
     * authentication.
     */
    private KeyPair generateKey(String alias, boolean invalidatedByBiometricEnrollment)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException
    {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec
                .Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256,
                        KeyProperties.DIGEST_SHA384,
                        KeyProperties.DIGEST_SHA512)
                .setUserAuthenticationRequired(true);

        // setInvalidatedByBiometricEnrollment exists only from API 24 (N), so older versions keep
        // the keystore default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
        }
        keyPairGenerator.initialize(builder.build());

        return keyPairGenerator.generateKeyPair();
    }

    /**
     * AndroidKeyStore must be loaded with null before use; returns null when no entry has the
     * alias.
     */
    private KeyPair loadKeyPair(String alias)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {

            PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);

            return new KeyPair(publicKey, privateKey);
        }
        return null;
    }
}
