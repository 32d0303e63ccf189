/*
 * Converts strings to and from a reversed, DeviceInfo-encoded AES/CBC/PKCS5Padding ciphertext,
 * using a key and IV fixed in code. decode is the encrypting side: it encrypts the UTF-8 text,
 * encodes the bytes with DeviceInfo.encode and reverses the string. encode undoes that by
 * reversing, decoding with DeviceInfo.decode and decrypting. decrypt only reverses and decodes,
 * with no AES step. Null or empty input gives an empty string in all three.
 */
package app.crypto;

import app.camera.DeviceInfo;
import app.device.protocol.ByteUtil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    public static String encode(String encodeData) {
        if (encodeData != null && encodeData.length() > 0) {
            // If the AES step throws, aesDecrypt returns null, and that null is what reaches
            // ByteUtil.bytesToString.
            byte[] result = aesDecrypt(getIv(), getKey(), reverseEncode(encodeData));
            return ByteUtil.bytesToString(result);
        }
        return "";
    }


    public static String decode(String encodeData) {
        if (encodeData != null && encodeData.length() > 0) {
            byte[] encode = encodeData.getBytes(StandardCharsets.UTF_8);
            encode = aesEncrypt(getIv(), getKey(), encode);
            // The output is reversed, which is the form encode and decrypt read back.
            return reverseBase64(encode);
        }
        return "";
    }

    private static String reverseBase64(byte[] encode) {
        String encodeStr = DeviceInfo.encode(encode);
        StringBuilder stringBuilder = new StringBuilder(encodeStr);
        return stringBuilder.reverse().toString();
    }

    private static byte[] reverseEncode(String encodeData) {
        StringBuilder stringBuilder = new StringBuilder(encodeData);
        // The reversal must come before decoding, mirroring reverseBase64, which reverses after
        // encoding.
        stringBuilder.reverse();
        byte[] encodeBase64 = stringBuilder.toString().getBytes(StandardCharsets.UTF_8);
        return DeviceInfo.decode(encodeBase64, 0, encodeBase64.length);
    }

    public static String decrypt(String encodeData) {
        String result = "";
        if (null != encodeData && encodeData.length() > 0) {
            result = new String(reverseEncode(encodeData), StandardCharsets.UTF_8);
        }
        return result;
    }

    private static byte[] aesEncrypt(byte[] iv, byte[] keyData, byte[] data) {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            byte[] result = cipher.doFinal(data);
            return result;
        } catch (Exception e) {
            return  null;
        }
    }

    private static byte[] aesDecrypt(byte[] iv, byte[] keyData, byte[] data) {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] result = cipher.doFinal(data);
            return result;
        } catch (Exception e) {
            return  null;
        }
    }

    private static byte[] getKey() {
        String key = "12345678901234567890123456789012";

        // getBytes uses the platform default charset, and the key and IV are rebuilt on every
        // call.
        return key.getBytes();
    }

    private static byte[] getIv() {
        String iv = "1234567890abcdef";

        return iv.getBytes();
    }

}
