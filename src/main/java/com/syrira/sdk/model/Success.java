package com.syrira.sdk.model;

/**
 * An event that the server took, named by its client id (the event's "ts").
 */
public class Success {

    private final String mClientId;

    /**
     * The message is not kept: only the client id is read.
     */
    public Success(String message, String clientId) {
        // An absent clientId arrives as the empty string, never as null.
        mClientId = clientId;
    }

    public String getClientId() {
        return mClientId;
    }
}
