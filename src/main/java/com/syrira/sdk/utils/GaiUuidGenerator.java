package com.syrira.sdk.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the Google advertising id off the calling thread.
 */
public class GaiUuidGenerator {

    private final Context mContext;

    public GaiUuidGenerator(Context context) {
        mContext = context;
    }

    /**
     * Calls back on a new thread: with the id, or onErrorUuid when it cannot be had.
     */
    public void getDeviceUuid(final UuidCallBack callBack) {
        // getAdvertisingIdInfo blocks and must not run on the main thread, so each call starts a
        // new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id;
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
                } catch (Exception e) {
                    callBack.onErrorUuid();
                    return;
                }
                // This call sits outside the try, so an exception from onSuccessUuid is not
                // reported as onErrorUuid.
                callBack.onSuccessUuid(id);
            }
        }).start();
    }
}
