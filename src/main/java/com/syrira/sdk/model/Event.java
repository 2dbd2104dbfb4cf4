/*
 * Holds one analytics record and turns it into the JSON object that WFileRepository encrypts and
 * stores as one line. Builder fixes the type and creation time in its constructor and collects
 * optional fields through chained setters; build copies them once into a new Event. toJson writes
 * short keys, leaves out strings that are null or empty and numbers that are not positive, and
 * adds platform, SDK version, app version and location read from the WParameters singleton at the
 * moment of the call.
 */
package com.syrira.sdk.model;

import android.text.TextUtils;

import com.syrira.sdk.agent.Constants;
import com.syrira.sdk.agent.WParameters;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable analytics record built through Builder. The uuid, id and packageName fields are never
 * set, so toJson writes whatever they hold by default.
 */
public class Event {

    public enum Type {
        FIRST_RUN, OPEN, PURCHASE, TIME_SPENT, INAPP_ACTION
    }

    private final Type type;
    private final String action;
    private final long createdAt;
    private final double revenue;
    private final String purchaseType;
    private final String currencyCode;
    private final String googleOrderId;
    private final String purchaseData;
    private final long downloadTime;
    private final long firstRunTime;
    private final long time;
    private String uuid;
    private int id;
    private String packageName;

    private Event(Builder builder) {
        type = builder.type;
        createdAt = builder.createdAt;
        downloadTime = builder.downloadTime;
        firstRunTime = builder.firstRunTime;

        action = builder.action;
        revenue = builder.revenue;
        purchaseType = builder.purchaseType;
        currencyCode = builder.currencyCode;
        googleOrderId = builder.googleOrderId;
        purchaseData = builder.purchaseData;
        time = builder.time;
    }

    public JSONObject toJson() {

        JSONObject json = new JSONObject();
        try {
            json.put("t", type);
            if (!TextUtils.isEmpty(action)) {
                json.put("ac", action);
            }
            // Zero and negative values count as unset: a Builder with no withTime call keeps time
            // at 0, so "tm" is left out, and the same rule drops rv, dt and ft.
            if (time > 0)
                json.put("tm", time);
            if (revenue > 0F)
                json.put("rv", revenue);
            if (!TextUtils.isEmpty(purchaseType))
                json.put("pt", purchaseType);
            if (!TextUtils.isEmpty(currencyCode))
                json.put("cc", currencyCode);
            if (!TextUtils.isEmpty(googleOrderId))
                json.put("receipt_id", googleOrderId);
            if (downloadTime > 0)
                json.put("dt", downloadTime);
            if (firstRunTime > 0)
                json.put("ft", firstRunTime);

            // JSONObject.put with a null value removes the key, so while uuid and packageName stay
            // null the "u", "ap" and "uuid" keys are absent from the output.
            json.put("u", uuid);
            json.put("ap", packageName);
            // The same createdAt value goes under "ts" and "id"; WFileRepository finds a stored
            // record by searching its text for the "ts" entry followed by a comma.
            json.put("ts", createdAt);
            json.put("id", createdAt);
            json.put("uuid", uuid);
            if (!TextUtils.isEmpty(purchaseData))
                json.put("purchaseData", purchaseData);
            json.put("platform", Constants.PLATFORM);
            json.put("sdk_version", Constants.SDK_VERSION);
            json.put("app_version", WParameters.getInstance().getVersionName());
            // Coordinates are stored as decimal strings, not numbers, inside a nested "location"
            // object.
            JSONObject locationJson=new JSONObject();
            locationJson.put("longitude",String.valueOf(WParameters.getInstance().getLocation().getLongitude()));
            locationJson.put("latitude",String.valueOf(WParameters.getInstance().getLocation().getLatitude()));
            json.put("location",locationJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Each setter overwrites its field and returns this Builder, so calls chain and only the last
     * value given per field is kept.
     */
    public static class Builder {

        private final Type type;
        private final long createdAt;


        private String action;
        private double revenue;
        private String purchaseType;
        private String currencyCode;
        private String googleOrderId;
        private String purchaseData;
        private long downloadTime;
        private long firstRunTime;
        private long time;

        public Builder(Type type, long createdAt) {
            this.type = type;
            this.createdAt = createdAt;
        }

        public Builder withDownloadTime(long downloadTime) {
            this.downloadTime = downloadTime;
            return this;
        }

        public Builder withFirstRunTime(long firstRunTime) {
            this.firstRunTime = firstRunTime;
            return this;
        }

        public Builder withTime(long time) {
            this.time = time;
            return this;
        }

        public Builder withAction(String action) {
            this.action = action;
            return this;
        }

        public Builder withRevenue(double revenue) {
            this.revenue = revenue;
            return this;
        }


        public Builder withPurchaseType(final String purchaseType) {
            this.purchaseType = purchaseType;
            return this;
        }

        public Builder withCurrencyCode(final String currencyCode) {
            this.currencyCode = currencyCode;
            return this;
        }

        public Builder withGoogleOrderId(final String googleOrderId) {
            this.googleOrderId = googleOrderId;
            return this;
        }

        /**
         * Unlike the other setters this returns nothing, so it is called as its own statement on
         * the Builder before build, not inside a chain.
         */
        public void withPurchaseData(final String purchaseData) {
            this.purchaseData = purchaseData;
        }

        public Event build() {
            return new Event(this);
        }

    }
}
