/*
 * Merges device and install values into queued event objects before they are posted, and turns the
 * server's reply body into a JSONResponse of Error and Success entries. appendData changes the
 * given array in place: it reads WParameters, its Build and the SDK's campaign once, then copies
 * them into every event. parseJSONString is static and either reads the whole reply or, on any
 * malformed part, returns both lists empty. Error here is the model class imported from
 * com.syrira.sdk.model, not java.lang.Error.
 */
package com.syrira.sdk.json;

import com.syrira.sdk.agent.SyriraCoreSDK;
import com.syrira.sdk.agent.WParameters;
import com.syrira.sdk.log.Logger;
import com.syrira.sdk.model.Build;
import com.syrira.sdk.model.Error;
import com.syrira.sdk.model.Success;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the device values to the stored events and reads the server's answer, which is
 * {"successes":[{"clientId":..,"message":..}],
 *  "errors":[{"code":..,"error":..,"clientId":..,"resendAfter":..,"nonUserAllowEvents":..}]}.
 */
public class JSONManager {

    /**
     * Adds the values of WParameters to each event, and the campaign when one is set, and returns
     * the same array.
     */
    public JSONArray appendData(JSONArray events) {
        WParameters parameters = WParameters.getInstance();
        Build build = parameters.getBuild();
        // Read once before the loop, so every event in one call gets the same campaign; a null
        // campaign leaves the "campaign" key out instead of writing it.
        String campaign = SyriraCoreSDK.getInstance().getCampaign();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            try {
                // The UUID goes under both "u" and "uuid". Under org.json's put, a null value from
                // any getter removes that key instead of storing null.
                event.put("u", parameters.getUUID());
                event.put("uuid", parameters.getUUID());
                event.put("ap", parameters.getPackageName());
                event.put("gaid", parameters.getGoogleAdvertisingID());
                event.put("android_id", parameters.getAndroidID());
                event.put("mac", parameters.getMacAddress());
                event.put("brand", build.getBrand());
                event.put("os_version", build.getOsVersion());
                event.put("model", build.getModel());
                event.put("language", build.getLanguage());
                event.put("country", build.getCountry());
                event.put("carrier", build.getCarrier());
                event.put("user_agent", parameters.getUserAgent());
                if (campaign != null) {
                    event.put("campaign", campaign);
                }
            } catch (JSONException e) {
                Logger.error("Could not add device values: " + e.getMessage());
            }
        }
        return events;
    }

    /**
     * A body that is not such an object gives empty lists.
     */
    public static JSONResponse parseJSONString(String body) {
        JSONResponse response = new JSONResponse();
        try {
            JSONObject json = new JSONObject(body);
            JSONArray errors = json.optJSONArray("errors");
            // optJSONArray gives null for a missing or non-array "errors", and the loop condition
            // treats that as zero entries.
            for (int i = 0; errors != null && i < errors.length(); i++) {
                JSONObject error = errors.getJSONObject(i);
                // "code" is required: getInt throws when it is missing, sending control to the
                // catch. A missing "error" or "clientId" becomes "", a missing "resendAfter"
                // becomes 0, and a missing "nonUserAllowEvents" becomes true.
                response.getErrors().add(new Error(error.getInt("code"), error.optString("error"),
                        error.optString("clientId"), error.optLong("resendAfter"),
                        error.optBoolean("nonUserAllowEvents", true)));
            }
            JSONArray successes = json.optJSONArray("successes");
            for (int i = 0; successes != null && i < successes.length(); i++) {
                JSONObject success = successes.getJSONObject(i);
                response.getSuccesses().add(new Success(success.optString("message"),
                        success.optString("clientId")));
            }
        } catch (JSONException e) {
            Logger.error("Could not read the response: " + e.getMessage());
            // Clearing also drops entries read before the failure, so a reply whose second error
            // lacks "code" yields two empty lists, not one error.
            response.getErrors().clear();
            response.getSuccesses().clear();
        }
        return response;
    }
}
