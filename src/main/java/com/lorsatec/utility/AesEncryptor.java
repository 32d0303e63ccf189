/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding, and writes the
 * ciphertext as Base64 whose trailing '=' padding is replaced by a single count digit. The
 * constructor derives the key by hashing the password and the IV by hashing a string. It then
 * creates one Cipher, which every encrypt and decrypt call re-initialises before use. Both sides
 * must build their instance from the same password, key size and IV text. Calls on one instance
 * share that Cipher, so they must not overlap.
 */
package com.lorsatec.utility;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * set data via constructor {@link #AesEncryptor(String, int, String)}.<br>
 * after that, use {@link #encrypt(byte[])} or {@link #decrypt(byte[])}<br>
 * and make sure iv matches between encrypt and decrypt, also password.
 */
public class AesEncryptor {
    private Key key;
    private IvParameterSpec iv;
    private Cipher cipher;

    // 16 byte zeros
    private static final IvParameterSpec defaultIv = new IvParameterSpec(new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
    });

    /**
     * Any keyBitSize other than 256, such as 128 or 192, takes the MD5 branch. SHA-256 yields 32
     * bytes, which makes an AES-256 key, while MD5 yields 16 bytes, which makes an AES-128 key.
     */
    public AesEncryptor(String password, int keyBitSize, String ivHexText) {
        if (keyBitSize == 256) {
            key = new SecretKeySpec(AesEncryptor.hash("SHA-256", password), "AES");
        }
        else {
            key = new SecretKeySpec(AesEncryptor.hash("MD5", password), "AES");
        }
        // The IV text is hashed as UTF-8 characters rather than parsed as hex, so any string gives
        // the 16 bytes a CBC IV needs. A null text falls back to the shared default IV.
        if (ivHexText != null) {
            iv = new IvParameterSpec(AesEncryptor.hash("MD5", ivHexText));
        }
        else {
            iv = defaultIv;
        }
        this.initCipher();
    }

    /**
     * Hashes the UTF-8 bytes of text. A failure surfaces as a RuntimeException that carries only
     * the original message.
     */
    private static byte[] hash(String alg, String text) {
        try {
            return AesEncryptor.digest(alg, text.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public String encrypt(String text) {
        try {
            return this.encrypt(text.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    // Turns a trailing digit back into that many '=' padding characters
    public String restorePadding(String encodedText) {
        // Reverses encodePadding, so "QUI1" becomes "QUI=" and "QUJD0" stays "QUJD". The last
        // character must be a digit, and an empty string makes the index -1 and throws.
        byte[] encodedData = encodedText.getBytes(StandardCharsets.UTF_8);
        byte paddingLength = encodedData[encodedData.length - 1];
        int paddingCount = paddingLength - '0';
        // The array is one shorter than the input plus the count, so filling it with '=' and then
        // copying leaves '=' only in the last paddingCount slots. For "QUI1", '1' minus '0' is 1,
        // giving 3 data bytes plus one '='.
        byte[] paddedData = new byte[encodedData.length - 1 + paddingCount];
        Arrays.fill(paddedData, (byte)'=');
        System.arraycopy(encodedData, 0, paddedData, 0, encodedData.length - 1);
        String result = new String(paddedData, StandardCharsets.UTF_8);
        return result;
    }

    // Replaces the trailing '=' padding with a digit giving its count
    public String encodePadding(String paddedText) {
        // Works on bytes, which match characters one to one because Base64 output is ASCII.
        byte[] padded = paddedText.getBytes(StandardCharsets.UTF_8);
        int length = padded.length;
        // Counts back over trailing '=' only. Base64 has at most two, so the count always fits in
        // one digit, and an empty input gives "0".
        while (length > 0 && padded[length - 1] == '=') {
            --length;
        }
        byte[] paddingLengthText = new byte[length + 1];
        System.arraycopy(padded, 0, paddingLengthText, 0, length);
        // Adds the padding count to '0' to form its digit character. "QUI=" has length 4 and 3
        // after stripping, so 4 + '0' - 3 is '1' and the result is "QUI1".
        int paddingLength = padded.length + '0' - length;
        paddingLengthText[length] = (byte)paddingLength;
        return new String(paddingLengthText, StandardCharsets.UTF_8);
    }

    private static byte[] digest(String alg, byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(alg);
            messageDigest.update(data);
            byte[] digestedKey = messageDigest.digest();
            return digestedKey;
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Re-initialises the shared Cipher with the fixed key and IV on every call, so no call depends
     * on an earlier one. The Base64 text then has its padding rewritten by encodePadding, which is
     * the form decrypt(String) expects.
     */
    public String encrypt(byte[] data) {
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encryptedData = cipher.doFinal(data);
            String base64Text = new String(Base64Codec.getEncoder().encode(encryptedData), StandardCharsets.UTF_8);
            String res = this.encodePadding(base64Text);
            return res;
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * One Cipher per instance, created once. If the provider lacks this transformation, the
     * constructor fails.
     */
    private void initCipher() {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Expects raw ciphertext, not Base64. A wrong key or IV usually fails padding removal and is
     * rethrown as a RuntimeException; otherwise the plaintext is read back as UTF-8.
     */
    public String decrypt(byte[] encryptedData) {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] decryptedData = cipher.doFinal(encryptedData);
            String result = new String(decryptedData, StandardCharsets.UTF_8);
            return result;
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Inverse of encrypt(byte[]): it first restores the '=' padding from the trailing digit, then
     * Base64-decodes and decrypts.
     */
    public String decrypt(String base64Text) {
        try {
            byte[] data = Base64Codec.getDecoder().decode(this.restorePadding(base64Text));
            return this.decrypt(data);
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
