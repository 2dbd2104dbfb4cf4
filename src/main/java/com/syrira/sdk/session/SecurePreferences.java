package com.syrira.sdk.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrira.sdk.encryption.AESHelper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * A private SharedPreferences file whose values are stored encrypted, keyed by the package name.
 */
public class SecurePreferences {

    private static final String PREFERENCES_NAME = "syrira_preferences";

    private final SharedPreferences mPreferences;
    private final AESHelper mAESHelper;

    public SecurePreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The key comes from the package name, so stored values decrypt only under the same
        // package.
        mAESHelper = AESHelper.getInstance(
                context.getApplicationInfo().packageName.getBytes(StandardCharsets.UTF_8));
    }

    public void putString(String key, String value) {
        try {
            // apply writes to disk in the background, but a read right after it already sees the
            // new value.
            mPreferences.edit().putString(key, mAESHelper.encrypt(value)).apply();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the key is unset or its value cannot be decrypted.
     */
    public String getString(String key) {
        String value = mPreferences.getString(key, null);
        if (value == null) {
            return null;
        }
        value = mAESHelper.decrypt(value);
        // decrypt gives "" for a value it cannot read, so both that case and a stored empty string
        // come back as null.
        return value.isEmpty() ? null : value;
    }
}
