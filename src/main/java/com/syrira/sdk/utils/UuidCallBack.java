package com.syrira.sdk.utils;

/**
 * Receives the advertising id that GaiUuidGenerator fetches.
 */
public interface UuidCallBack {

    /**
     * Called on the worker thread that GaiUuidGenerator starts, not on the main thread.
     */
    void onSuccessUuid(String uuid);

    void onErrorUuid();
}
