/*
 * Tests flush end to end against a JDK HttpServer on a free loopback port. The server records each
 * posted body and signature header and replies with the status in mStatus and a body built by
 * answer. startWithServer starts the SDK, points its SDK manager at the server and waits for the
 * advertising id, which flush needs before it posts anything. Each test then reads the SDK's
 * repository and session preferences to see which events were kept, dropped or counted.
 */
package com.syrira.sdk.agent;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.syrira.sdk.SdkFixture;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Flushes through the SDK's own HTTP manager to a server on loopback, whose answer each test
 * computes from the posted events.
 */
public class FlushTest extends SdkFixture {

  private HttpServer mServer;
  private final List<String> mBodies = Collections.synchronizedList(new ArrayList<>());
  private final List<String> mSignatures = Collections.synchronizedList(new ArrayList<>());
  /**
   * Status sent with every reply; a test changes it to see how a non-200 answer is handled.
   */
  private volatile int mStatus = 200;
  /** The error given to every posted event but the first, which is accepted. */
  private volatile String mError = "{\"code\":879}";

  private SyriraCoreSDK startWithServer() throws Exception {
    // Port 0 lets the system pick a free port, which is read back from getAddress when the URL is
    // set.
    mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    mServer.createContext("/events", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      mBodies.add(body);
      mSignatures.add(exchange.getRequestHeaders().getFirst("X-Syrira-Signature"));
      byte[] reply;
      try {
        reply = answer(new JSONArray(body)).getBytes(StandardCharsets.UTF_8);
      } catch (Exception e) {
        // A body that is not a JSON array gets an empty reply, sent with length -1, which means no
        // body.
        reply = new byte[0];
      }
      exchange.sendResponseHeaders(mStatus, reply.length == 0 ? -1 : reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    mServer.start();
    SyriraCoreSDK sdk = start();
    // The URL can only be set once start has created the WManager and its SDK manager.
    WManager.getInstance().getSDKManager()
        .setSpec("http://localhost:" + mServer.getAddress().getPort() + "/events");
    awaitAdvertisingId();
    return sdk;
  }

  @After
  public void stopServer() {
    if (mServer != null) {
      mServer.stop(0);
    }
  }

  private String answer(JSONArray events) throws Exception {
    JSONArray successes = new JSONArray();
    JSONArray errors = new JSONArray();
    for (int i = 0; i < events.length(); i++) {
      // The client id is the event's "ts" as a string, matching how Success names events.
      String ts = String.valueOf(events.getJSONObject(i).getLong("ts"));
      if (i == 0) {
        successes.put(new JSONObject().put("clientId", ts));
      } else {
        errors.put(new JSONObject(mError).put("clientId", ts));
      }
    }
    return new JSONObject().put("successes", successes).put("errors", errors).toString();
  }

  @Test
  public void acceptedEventsAreDeletedAndCounted() throws Exception {
    SyriraCoreSDK sdk = startWithServer();
    sdk.setCampaign("spring_sale");
    sdk.trackAction("level_up");
    storedTypes();

    // FIRST_RUN and INAPP_ACTION are posted. The server accepts the first and answers 879 for the
    // second, yet flush returns 2 and the store empties, so the SDK treats a 879 error as
    // delivered.
    assertEquals(2, sdk.flush());
    assertEquals(0, WManager.getInstance().getFileRepository().countLines());

    JSONObject posted = new JSONArray(mBodies.get(0)).getJSONObject(1);
    WParameters parameters = WParameters.getInstance();
    assertEquals("INAPP_ACTION", posted.getString("t"));
    assertEquals(parameters.getUUID(), posted.getString("u"));
    assertEquals(parameters.getUUID(), posted.getString("uuid"));
    assertEquals(app.getPackageName(), posted.getString("ap"));
    assertEquals(parameters.getGoogleAdvertisingID(), posted.getString("gaid"));
    assertEquals(parameters.getUserAgent(), posted.getString("user_agent"));
    assertEquals("spring_sale", posted.getString("campaign"));
    Mac mac = Mac.getInstance(Constants.AUTHENTICATION_ALGORITHM);
    mac.init(new SecretKeySpec(Constants.AUTHENTICATION_KEY.getBytes(StandardCharsets.UTF_8),
        Constants.AUTHENTICATION_ALGORITHM));
    // Recomputes the signature over the exact posted body with the same key and algorithm that
    // HttpSDKManager uses.
    assertEquals(Base64.encodeToString(
        mac.doFinal(mBodies.get(0).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP),
        mSignatures.get(0));
  }

  @Test
  public void userNotFoundSavesTheWindowEmptiesTheStoreUntilACleanReply() throws Exception {
    SyriraCoreSDK sdk = startWithServer();
    mError = "{\"code\":904,\"error\":\"user not found\",\"resendAfter\":60000,"
        + "\"nonUserAllowEvents\":true}";
    // FIRST_RUN is accepted and OPEN gets 904, so flush returns 1. The refused OPEN is dropped,
    // and the resend window and flag from the error are saved.
    sdk.onResume();
    storedTypes();

    assertEquals(1, sdk.flush());
    assertEquals(0, WManager.getInstance().getFileRepository().countLines());
    assertEquals(60000, WManager.getInstance().getSessionManager().getLongPreference("resend after"));
    assertTrue(WManager.getInstance().getSessionManager()
        .getBooleanPreference("non_user_allow_events", false));
    // While the user is not found, the action is ignored and only the purchase is stored.
    sdk.trackAction("ignored");
    sdk.trackPurchase(0.99, "EUR", "GPA.1");
    assertEquals(asList("PURCHASE"), storedTypes());

    // The purchase is now first in the batch and is accepted, which sets the state back to "ON",
    // so actions are recorded again.
    assertEquals(1, sdk.flush());
    assertEquals("ON", WManager.getInstance().getSessionManager().getStringPreference("sdk_state", ""));
    sdk.trackAction("level_up");
    assertEquals(asList("INAPP_ACTION"), storedTypes());
  }

  @Test
  public void failedDeliveriesKeepTheEvents() throws Exception {
    SyriraCoreSDK sdk = startWithServer();
    Field advertisingId = WParameters.class.getDeclaredField("mGoogleAdvertisingID");
    advertisingId.setAccessible(true);
    String id = WParameters.getInstance().getGoogleAdvertisingID();
    // With no advertising id, flush returns 0 and posts nothing.
    advertisingId.set(WParameters.getInstance(), null);
    assertEquals(0, sdk.flush());
    assertEquals(0, mBodies.size());

    advertisingId.set(WParameters.getInstance(), id);
    // A 500 reply is posted but counts nothing, and a stopped server makes the connection fail; in
    // both cases FIRST_RUN stays stored.
    mStatus = 500;
    assertEquals(0, sdk.flush());
    assertEquals(1, mBodies.size());
    mServer.stop(0);
    assertEquals(0, sdk.flush());
    assertEquals(asList("FIRST_RUN"), storedTypes());
  }
}
