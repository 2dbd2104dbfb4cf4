/*
 * Sends one batch of events to the URL given by setSpec and wraps the status and body in a
 * Response. post serializes the array once, signs those exact bytes with a Mac, writes them, then
 * reads the normal or the error stream depending on the status. Any exception along that path
 * becomes code -1, and the connection is disconnected on every exit.
 */
package com.syrira.sdk.networking.impl;

import android.util.Base64;

import com.syrira.sdk.agent.Constants;
import com.syrira.sdk.agent.WParameters;
import com.syrira.sdk.log.Logger;
import com.syrira.sdk.model.Response;
import com.syrira.sdk.networking.interfaces.SDKManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * Posts the events as a JSON array. The body is signed with Constants.AUTHENTICATION_ALGORITHM
 * keyed by Constants.AUTHENTICATION_KEY, in Base64 in the SIGNATURE_HEADER header.
 */
public class HttpSDKManager implements SDKManager {

    /**
     * FlushTest reads this header and recomputes the signature over the received body to check it.
     */
    public static final String SIGNATURE_HEADER = "X-Syrira-Signature";
    /**
     * Used for both connecting and reading, so a stalled server can hold post for about 15 s in
     * each phase.
     */
    private static final int TIMEOUT_MS = 15000;

    private String mSpec;

    @Override
    public void setSpec(String url) {
        mSpec = url;
    }

    /**
     * A connection that fails gives the code -1 and the exception's message as the body.
     */
    @Override
    public Response post(JSONArray events) {
        HttpURLConnection connection = null;
        try {
            // The same byte array is signed and written, so the header matches the sent body byte
            // for byte.
            byte[] body = events.toString().getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance(Constants.AUTHENTICATION_ALGORITHM);
            mac.init(new SecretKeySpec(Constants.AUTHENTICATION_KEY.getBytes(StandardCharsets.UTF_8),
                    Constants.AUTHENTICATION_ALGORITHM));

            connection = (HttpURLConnection) new URL(mSpec).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty(SIGNATURE_HEADER,
                    Base64.encodeToString(mac.doFinal(body), Base64.NO_WRAP));
            if (WParameters.getInstance() != null) {
                connection.setRequestProperty("User-Agent", WParameters.getInstance().getUserAgent());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // For statuses of 400 and above, HttpURLConnection puts the body on the error stream;
            // getInputStream would throw for them.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Response(code, read(in));
        } catch (Exception e) {
            Logger.error("POST to " + mSpec + " failed: " + e);
            // String.valueOf turns a null message into the text "null", so the returned body is
            // never null.
            return new Response(-1, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A null stream, which getErrorStream can return when there is no body, gives "".
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are decoded only after the whole body is collected, so a UTF-8 character split
            // across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }
}
