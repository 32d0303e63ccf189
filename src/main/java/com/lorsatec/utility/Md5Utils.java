/*
 * Streams a file through an MD5 digest and compares the hex form with an expected string.
 */
package com.lorsatec.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    /**
     * True when the file's MD5, as hex, equals md5 (case ignored). A missing file or md5 gives
     * false.
     */
    public static boolean verifyMd5(String md5, File file) {
        if (md5 == null || file == null || !file.isFile()) return false;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 8 KB chunks, so a large file is never held in memory whole.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            // BigInteger(1, ...) reads the digest as positive, and %032x restores the leading
            // zeros it would drop: a digest that starts with byte 0x0A prints as 0a.
            return String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5.trim());
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
