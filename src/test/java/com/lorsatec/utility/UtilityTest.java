/*
 * Checks two helpers: Md5Utils compares a file's digest with an expected hex string, and
 * AesEncryptor seals text and opens it again.
 */
package com.lorsatec.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UtilityTest {

    /** Firmware images are accepted only when their MD5 matches the published one. */
    @Test
    public void md5CheckAcceptsOnlyTheMatchingDigest() throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), "abc".getBytes());
        // The file holds "abc", and its MD5 given in upper case is accepted, so case is ignored;
        // the lower-case string with its last digit changed is refused.
        assertTrue(Md5Utils.verifyMd5("900150983CD24FB0D6963F7D28E17F72", file));
        assertFalse(Md5Utils.verifyMd5("900150983cd24fb0d6963f7d28e17f73", file));
    }

    /** AesEncryptor writes Base64Codec's '=' padding as a trailing count and reads it back. */
    @Test
    public void encryptedTextWithPaddingReadsBack() {
        AesEncryptor aes = new AesEncryptor("secret", 256, "iv");
        String sealed = aes.encrypt("hello");
        // The last character is expected to be '2', the count that stands in for the two '='
        // padding characters; decrypt must turn that count back into padding before decoding.
        assertEquals('2', sealed.charAt(sealed.length() - 1));
        assertEquals("hello", aes.decrypt(sealed));
    }
}
