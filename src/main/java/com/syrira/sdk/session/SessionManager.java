package com.syrira.sdk.session;

import java.util.Date;

/**
 * The SDK's persisted flags, counters and dates, kept as strings in SecurePreferences.
 */
public class SessionManager {

    private final SecurePreferences mPreferences;

    public SessionManager(SecurePreferences preferences) {
        mPreferences = preferences;
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        String value = mPreferences.getString(key);
        // parseBoolean gives false for any stored text other than "true", ignoring case.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void saveBooleanPreference(String key, boolean value) {
        mPreferences.putString(key, String.valueOf(value));
    }

    /**
     * Returns 0 when the key is unset.
     */
    public long getLongPreference(String key) {
        String value = mPreferences.getString(key);
        // A stored value that is not a number makes parseLong throw NumberFormatException.
        return value == null ? 0 : Long.parseLong(value);
    }

    public void saveLongPreference(String key, long value) {
        mPreferences.putString(key, String.valueOf(value));
    }

    public String getStringPreference(String key, String defaultValue) {
        String value = mPreferences.getString(key);
        return value == null ? defaultValue : value;
    }

    public void saveStringPreference(String key, String value) {
        mPreferences.putString(key, value);
    }

    /**
     * Stores the current time under the key.
     */
    public void saveDatePreference(String key) {
        // Stored as milliseconds since the epoch, so getLongPreference can read it too.
        saveLongPreference(key, System.currentTimeMillis());
    }

    /**
     * Returns null when the key is unset.
     */
    public Date getDatePreference(String key) {
        String value = mPreferences.getString(key);
        // A stored value that is not a number makes parseLong throw NumberFormatException here as
        // well.
        return value == null ? null : new Date(Long.parseLong(value));
    }
}
