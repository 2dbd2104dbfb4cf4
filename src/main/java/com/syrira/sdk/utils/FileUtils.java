package com.syrira.sdk.utils;

import android.content.Context;

public class FileUtils {

    /**
     * Deletes the app-private file of that name, if there is one, under the given lock.
     */
    public static void deleteFile(String name, Object lock, Context context) {
        // Code that writes the same file must hold this same lock.
        synchronized (lock) {
            context.deleteFile(name);
        }
    }
}
