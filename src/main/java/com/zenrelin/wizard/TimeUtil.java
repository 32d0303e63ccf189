/*
 * Holds one process-wide AuthState that is read lazily from the "AuthState" preferences file and
 * written back as JSON on every set, so every caller of getInstance shares the same object.
 * getAuthState starts a fresh AuthState when nothing is stored or the stored JSON cannot be
 * parsed. updateAfterRegistration merges a registration response only when no exception came with
 * it.
 */
package com.zenrelin.wizard;

import android.content.Context;
import android.content.SharedPreferences;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.RegistrationResponse;

import org.json.JSONException;

/**
 * Keeps the cloud portal's OAuth state (AppAuth AuthState) for CloudSettingWeb, saved in the
 * app's preferences so a client registration is reused.
 */
public class TimeUtil {
    private static TimeUtil instance;
    private final SharedPreferences prefs;
    private AuthState authState;

    private TimeUtil(Context context) {
        // The application context is taken, so the singleton keeps no reference to the passed
        // activity or service.
        prefs = context.getApplicationContext().getSharedPreferences("AuthState", Context.MODE_PRIVATE);
    }

    public static synchronized TimeUtil getInstance(Context context) {
        if (instance == null) {
            instance = new TimeUtil(context);
        }
        return instance;
    }

    public synchronized AuthState getAuthState() {
        if (authState == null) {
            String json = prefs.getString("state", null);
            try {
                authState = json != null ? AuthState.jsonDeserialize(json) : new AuthState();
            } catch (JSONException e) {
                authState = new AuthState();
            }
        }
        return authState;
    }

    public synchronized void setAuthState(AuthState state) {
        authState = state;
        prefs.edit().putString("state", state.jsonSerializeString()).apply();
    }

    public synchronized void updateAfterRegistration(RegistrationResponse response, AuthorizationException ex) {
        // On a failed registration nothing is merged and nothing is written, though a fresh state
        // may still be created in memory.
        AuthState state = getAuthState();
        if (ex == null) {
            state.update(response);
            setAuthState(state);
        }
    }
}
