package com.syrira.sdk.networking;

import com.syrira.sdk.networking.impl.HttpSDKManager;
import com.syrira.sdk.networking.interfaces.SDKManager;

/**
 * Each call returns a new manager, and its spec must be set before it posts.
 */
public class HttpSDKFactory {

    /**
     * Returns the HTTP manager for "http" and "https", and null for any other protocol.
     */
    public static SDKManager getHttpSdkManager(String protocol) {
        if ("http".equals(protocol) || "https".equals(protocol)) {
            return new HttpSDKManager();
        }
        return null;
    }
}
