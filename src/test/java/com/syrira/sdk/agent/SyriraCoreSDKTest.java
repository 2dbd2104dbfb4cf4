/*
 * Tests which events SyriraCoreSDK records in its repository for init, sessions, actions,
 * purchases and the user-not-found state, reading them back after draining the executor. Within a
 * test, newProcess clears only the singletons and keeps the same app, so values the SDK stored in
 * preferences and files survive it.
 */
package com.syrira.sdk.agent;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.syrira.sdk.SdkFixture;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class SyriraCoreSDKTest extends SdkFixture {

  private JSONObject stored(int index) throws Exception {
    drain();
    return WManager.getInstance().getFileRepository().read().getJSONObject(index);
  }

  @Test
  public void initRecordsFirstRunOncePerInstallWithTheInstallTime() throws Exception {
    // Before init, getInstance throws, with a message that names the init call to make.
    IllegalArgumentException e =
        assertThrows(IllegalArgumentException.class, SyriraCoreSDK::getInstance);
    assertTrue(e.getMessage().contains("init(this, LogLevel.DEBUG)"));
    // Fixes the install time so that FIRST_RUN's "dt" can be compared to a known number.
    shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1700000000000L;

    start();
    assertEquals(asList("FIRST_RUN"), storedTypes());
    assertEquals(1700000000000L, stored(0).getLong("dt"));

    // A second process on the same install writes no new FIRST_RUN; the list still holds only the
    // first one.
    newProcess();
    start();
    assertEquals(asList("FIRST_RUN"), storedTypes());
  }

  @Test
  public void sessionRecordsOpenAndTimeSpentOncePast15Seconds() throws Exception {
    SyriraCoreSDK sdk = start();
    ConnectivityManager connectivity =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Clearing the active network makes Utils.isOnline return false for the rest of the test.
    shadowOf(connectivity).setActiveNetworkInfo(null);

    sdk.onResume();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
    // 9 s is under the 15 s threshold, so only OPEN is recorded.
    sdk.onPause();
    assertEquals(asList("FIRST_RUN", "OPEN"), storedTypes());

    sdk.onResume();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
    sdk.onPause();
    // Time adds up across sessions: 9 s plus 8 s is 17 s, past 15 s, which gives TIME_SPENT with
    // "tm" 17000. Both OPENs are kept, so the one-a-day limit is not applied in this state.
    assertEquals(asList("FIRST_RUN", "OPEN", "OPEN", "TIME_SPENT"), storedTypes());
    assertEquals(17000, stored(3).getLong("tm"));
  }

  @Test
  public void trackActionRecordsTheActionAndIgnoresAnEmptyOne() throws Exception {
    SyriraCoreSDK sdk = start();
    // An empty action is dropped without an event.
    sdk.trackAction("");
    sdk.trackAction("level_up");
    assertEquals(asList("FIRST_RUN", "INAPP_ACTION"), storedTypes());
    assertEquals("level_up", stored(1).getString("ac"));
  }

  @Test
  public void trackPurchaseRecordsCompletePurchasesAndDropsTheOthers() throws Exception {
    SyriraCoreSDK sdk = start();
    // A zero amount, an empty currency and an empty receipt id are each dropped; only the two
    // complete purchases are kept.
    sdk.trackPurchase(0, "EUR", "GPA.1");
    sdk.trackPurchase(1.5, "", "GPA.2");
    sdk.trackPurchase(1.5, "EUR", "");
    sdk.trackPurchase(0.99, "EUR", "GPA.3");
    sdk.trackPurchase(1.99, "USD", "GPA.4", "sku.gold", "token", "inapp");
    assertEquals(asList("FIRST_RUN", "PURCHASE", "PURCHASE"), storedTypes());
    assertEquals("GPA.3", stored(1).getString("receipt_id"));
    assertEquals(0.99, stored(1).getDouble("rv"), 0);
    JSONObject full = stored(2);
    assertEquals("inapp", full.getString("pt"));
    // The six-argument form adds "pt" and a "purchaseData" JSON string that holds the product id.
    assertEquals("sku.gold", new JSONObject(full.getString("purchaseData")).getString("productId"));
  }

  @Test
  public void userNotFoundRecordsOnlyFirstRunPurchaseAndOneOpenADay() throws Exception {
    SyriraCoreSDK sdk = start();
    WManager.getInstance().getSessionManager()
        .saveStringPreference("sdk_state", SyriraCoreSDK.State.USER_NOT_FOUND.toString());

    sdk.onResume();
    // The second onResume on the same day adds no OPEN, and the action and time are ignored, so
    // only the purchase follows.
    sdk.onResume();
    sdk.trackAction("level_up");
    sdk.trackTime(20000);
    sdk.trackPurchase(0.99, "EUR", "GPA.1");
    assertEquals(asList("FIRST_RUN", "OPEN", "PURCHASE"), storedTypes());

    // Without "non_user_allow_events" even a purchase waits for the resend window.
    WManager.getInstance().getSessionManager().saveBooleanPreference("non_user_allow_events", false);
    WManager.getInstance().getSessionManager().saveLongPreference("resend after", 60000);
    WManager.getInstance().getSessionManager()
        .saveLongPreference("sent timestamp", System.currentTimeMillis());
    // A purchase made within 60 s of the last send, with non-user events disallowed, is not
    // stored, so the count stays at 3.
    sdk.trackPurchase(0.99, "EUR", "GPA.2");
    assertEquals(3, storedTypes().size());
  }
}
