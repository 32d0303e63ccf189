/*
 * Singleton wrapper over a private preferences file. init must run before any getter or setter,
 * since they all use the preferences it sets. Each setter writes one key asynchronously with
 * apply.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in JCloud account, kept in preferences: the e-mail it signed in with, its password
 * and the account id the server gave. Signed in while an e-mail is stored.
 */
public class LoginSession {
    private static final LoginSession instance = new LoginSession();
    private SharedPreferences preferences;

    public static LoginSession getInstance() {
        return instance;
    }

    /**
     * Uses the application context, so the singleton never holds on to an activity.
     */
    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("jcloud_session", Context.MODE_PRIVATE);
    }

    /**
     * Any non-empty stored authentication string counts as signed in. With nothing stored, the
     * getter's empty default makes this false.
     */
    public boolean isLoggedIn() {
        return getEmail().length() > 0;
    }

    public String getEmail() {
        return preferences.getString("authentication", "");
    }

    /** The account id, shown on the account screen. */
    public String getDid() {
        return preferences.getString("user_id", "");
    }

    public void setAuthenticationString(String authenticationString) {
        preferences.edit().putString("authentication", authenticationString).apply();
    }

    public void setPassword(String password) {
        preferences.edit().putString("password", password).apply();
    }

    public void setUserId(String userId) {
        preferences.edit().putString("user_id", userId).apply();
    }
}
