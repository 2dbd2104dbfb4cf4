package com.syrira.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A device UUID that stays the same for the install: made once, from ANDROID_ID when there is
 * one and else at random, and kept in SharedPreferences.
 */
public class DeviceUuidFactory {

    private static final String PREFERENCES_NAME = "syrira_device_id";
    private static final String KEY_DEVICE_ID = "device_id";

    private final Context mContext;

    public DeviceUuidFactory(Context context) {
        mContext = context;
    }

    /**
     * synchronized so that two first calls on this instance cannot store two different ids.
     */
    public synchronized UUID getDeviceUuid() {
        SharedPreferences preferences =
                mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY_DEVICE_ID, null);
        if (stored != null) {
            // A stored text that is not a UUID makes fromString throw IllegalArgumentException.
            return UUID.fromString(stored);
        }
        String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // nameUUIDFromBytes gives an MD5-based UUID, so the same ANDROID_ID always yields the same
        // UUID.
        UUID uuid = androidId == null || androidId.isEmpty()
                ? UUID.randomUUID()
                : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
        preferences.edit().putString(KEY_DEVICE_ID, uuid.toString()).apply();
        return uuid;
    }
}
