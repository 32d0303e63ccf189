/*
 * Judges passwords in two ways: isStrong gives a pass or fail and leaves the first unmet rule in
 * strength, while the watcher from createWatcher scores the text after each edit and swaps a
 * strength icon. Both rely on four helpers that test for at least one uppercase letter, lowercase
 * letter, digit or symbol. The helpers keep their pattern and matcher in shared fields, so one
 * instance must not be used from several threads at once.
 */
package com.lorsatec.utility;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.atomslabs.camsees.gcm.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordStrengthChecker {
    Pattern pattern;
    Matcher matcher;
    /**
     * 0 after isStrong passes, otherwise one of the PASSWORD_ constants below. Only isStrong
     * writes it.
     */
    int strength=0;
    public static final int PASSWORD_SHORT = 1;
    public static final int PASSWORD_WITHOUT_UPPERCASE = 2;
    public static final int PASSWORD_WITHOUT_LOWERCASE = 3;
    public static final int PASSWORD_WITHOUT_DIGIT = 4;
    public static final int PASSWORD_WITHOUT_SYMBOL =5;

    private boolean hasUppercase(String password) {
        pattern = Pattern.compile("[A-Z]");
        matcher = pattern.matcher(password);
        return matcher.find();
    }

    private boolean hasDigit(String password) {
        pattern = Pattern.compile("[0-9]");
        matcher = pattern.matcher(password);
        return matcher.find();
    }

    private boolean hasLowercase(String password) {
        pattern = Pattern.compile("[a-z]");
        matcher = pattern.matcher(password);
        return matcher.find();
    }

    /**
     * Only these five characters count as symbols, so a password whose only punctuation is '@' or
     * '-' fails this test.
     */
    private boolean hasSymbol(String password) {
        pattern = Pattern.compile("[!#$%*]");
        matcher = pattern.matcher(password);
        return matcher.find();
    }

    /**
     * Attach the result to a text field with addTextChangedListener, and it updates strengthIcon
     * on every edit.
     */
    public TextWatcher createWatcher(Context context, ImageView strengthIcon) {
        return new PasswordWatcher(context, strengthIcon);
    }

    private class PasswordWatcher implements TextWatcher {
        ImageView strengthIcon = null;
        Context context = null;

        public PasswordWatcher(Context context, ImageView strengthIcon) {
            this.context = context;
            this.strengthIcon = strengthIcon;
        }

        /**
         * One point each for being non-empty, having at least 12 characters, and containing an
         * uppercase letter, a lowercase letter, a digit and a symbol, so scores run from 0 to 6.
         * For example, "Abc123!" scores 5, missing only the length point.
         */
        public int computeScore(String pwd) {
            int score = 0;
            if (pwd.length() > 0) score++;
            if (pwd.length() >= 12) score++;
            if (hasUppercase(pwd)) score++;
            if (hasLowercase(pwd)) score++;
            if (hasDigit(pwd)) score++;
            if (hasSymbol(pwd)) score++;
            return score;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            int score = computeScore(s.toString());
            // Only a full 6 shows the strong icon, 4 or 5 show reasonable, and 0 to 3 show weak,
            // because the last two branches use the same drawable.
            if (score > 5)
                 strengthIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.img_password_strong));
            else if (score > 3)
                strengthIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.img_password_reasonable));
            else if (score > 1)
                strengthIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.img_password_weak));
            else
                strengthIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.img_password_weak));
        }
    }

    /**
     * Checks the rules in a fixed order and records only the first failure, so "abc" reports
     * PASSWORD_SHORT even though it also lacks uppercase, digits and symbols. Passing needs every
     * rule, which matches a watcher score of 6.
     */
    public boolean isStrong(String password) {
        strength=0;
        if (password.length() < 12)
            strength = PASSWORD_SHORT;
        else if (!hasUppercase(password))
            strength = PASSWORD_WITHOUT_UPPERCASE;
        else if (!hasLowercase(password))
            strength = PASSWORD_WITHOUT_LOWERCASE;
        else if (!hasDigit(password))
            strength = PASSWORD_WITHOUT_DIGIT;
        else if (!hasSymbol(password))
            strength = PASSWORD_WITHOUT_SYMBOL;
        return strength == 0;
    }
}
