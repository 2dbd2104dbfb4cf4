/*
 * Base class that resets the SDK's static singletons through reflection before each test and
 * offers helpers that wait for the SDK's background executor. newProcess runs first; drain and
 * storedTypes reach the executor through the current SyriraCoreSDK instance, so start must have
 * run before them.
 */
package com.syrira.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syrira.sdk.agent.SyriraCoreSDK;
import com.syrira.sdk.agent.WManager;
import com.syrira.sdk.agent.WParameters;
import com.syrira.sdk.log.LogLevel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test on a fresh app with the SDK's singletons cleared, as on a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkFixture {

  protected Application app;

  @Before
  public void newProcess() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // executor() reads a field of the current instance and would fail on null, hence the check.
    // Shutting down the old executor keeps tasks from the previous test from running against the
    // new app.
    if (field(SyriraCoreSDK.class, "instance").get(null) != null) {
      executor().shutdownNow();
    }
    field(SyriraCoreSDK.class, "instance").set(null, null);
    field(WManager.class, "instance").set(null, null);
    field(WParameters.class, "instance").set(null, null);
  }

  protected SyriraCoreSDK start() throws Exception {
    SyriraCoreSDK sdk = SyriraCoreSDK.init(app, LogLevel.DEBUG);
    drain();
    return sdk;
  }

  /** Waits for every task queued on the SDK's executor. */
  protected void drain() throws Exception {
    // get blocks until the empty task has run and rethrows any failure from it as an exception.
    executor().submit(() -> { }).get();
  }

  protected void awaitAdvertisingId() throws InterruptedException {
    // Checks up to 500 times, 10 ms apart (about 5 s), before the assertion fails the test.
    for (int i = 0; i < 500 && !WParameters.getInstance().googleAdvertisingIdChecker(); i++) {
      Thread.sleep(10);
    }
    assertTrue(WParameters.getInstance().googleAdvertisingIdChecker());
  }

  /** The "t" of each stored event, in order. */
  protected List<String> storedTypes() throws Exception {
    // Draining first lets writes queued by earlier calls reach the repository before it is read.
    drain();
    JSONArray events = WManager.getInstance().getFileRepository().read();
    List<String> types = new ArrayList<>();
    for (int i = 0; i < events.length(); i++) {
      types.add(events.getJSONObject(i).getString("t"));
    }
    return types;
  }

  private ExecutorService executor() throws Exception {
    return (ExecutorService) field(SyriraCoreSDK.class, "mExecutorService")
        .get(field(SyriraCoreSDK.class, "instance").get(null));
  }

  private static Field field(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
