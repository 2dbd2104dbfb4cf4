/*
 * STAND-IN for Google Play services' AdvertisingIdClient (play-services-ads-identifier). The real
 * client asks the Google Play services app on the device for the advertising id, and no host here
 * has that app. This stand-in has only the members that GaiUuidGenerator calls and hands out one
 * random id per process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final Info PROCESS_INFO = new Info(UUID.randomUUID().toString());

    /**
     * Ignores context, unlike the real client, which queries Play services.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return PROCESS_INFO;
    }

    public static final class Info {

        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
