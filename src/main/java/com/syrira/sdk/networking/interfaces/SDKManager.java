package com.syrira.sdk.networking.interfaces;

import com.syrira.sdk.model.Response;

import org.json.JSONArray;

/**
 * Sends events to the collection server.
 */
public interface SDKManager {

    /**
     * The full URL that post sends to. It must be set before posting.
     */
    void setSpec(String url);

    /**
     * Never throws: a failed connection gives a Response whose code is not 200.
     */
    Response post(JSONArray events);
}
