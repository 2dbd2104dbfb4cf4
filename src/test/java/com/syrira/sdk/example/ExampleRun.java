package com.syrira.sdk.example;

import com.syrira.sdk.SdkFixture;
import com.syrira.sdk.agent.SyriraCoreSDK;
import com.syrira.sdk.agent.WManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Uses the example app as a person would, against the server named by -Dsyrira.endpoint (see the
 * README). Its name keeps it out of the unit tests.
 */
public class ExampleRun extends SdkFixture {

  @Test
  public void userSession() throws Exception {
    ActivityController<ExampleActivity> screen =
        Robolectric.buildActivity(ExampleActivity.class).setup();
    awaitAdvertisingId();
    SyriraCoreSDK.getInstance().trackAction("tutorial_done");
    SyriraCoreSDK.getInstance().trackPurchase(4.99, "EUR", "GPA.1234-5678-9012");
    // Moves the clock 20 s on, so the session that pause closes spans that time.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
    screen.pause();
    drain();
    // Prints rather than asserts, because what stays stored depends on the server's replies.
    System.out.println("Events still stored: "
        + WManager.getInstance().getFileRepository().countLines());
  }
}
