/*
 * Passes the password through unchanged, except that null becomes the empty string.
 */
package com.lorsatec.utility;

public class PasswordUtility {
    /**
     * The Wi-Fi password as it is sent: null becomes "". Callers keep the text they typed.
     */
    public static String process(String password) {
        return password == null ? "" : password;
    }
}
