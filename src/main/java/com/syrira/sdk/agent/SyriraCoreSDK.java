/*
 * Collects analytics events (first run, time in foreground, in-app actions, purchases, daily
 * opens), writes them to a local file store and later uploads them in one batch. init builds a
 * single shared instance, sets up WManager and WParameters and then queues the first-run check;
 * after that, getInstance returns that instance or throws. Each track method queues a task on a
 * single-thread executor and builds the event under LOCK, so events are written one at a time and
 * in the order they were submitted. onResume and onPause bracket foreground time, and onPause
 * queues flush when the device is online. The response to flush sets a state that is saved to
 * preferences, and that state controls which later events shouldTrackEvent lets through.
 */
package com.syrira.sdk.agent;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.syrira.sdk.json.JSONManager;
import com.syrira.sdk.json.JSONResponse;
import com.syrira.sdk.log.LogLevel;
import com.syrira.sdk.log.Logger;
import com.syrira.sdk.model.Event;
import com.syrira.sdk.model.Response;
import com.syrira.sdk.model.Success;
import com.syrira.sdk.session.SessionManager;
import com.syrira.sdk.storage.interfaces.FileRepository;
import com.syrira.sdk.utils.OpenEventHelper;
import com.syrira.sdk.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyriraCoreSDK {

  /**
   * Set only inside the synchronized init, so at most one instance is ever created through init.
   */
  private static volatile SyriraCoreSDK instance = null;

  private Context mContext;
  /**
   * Wall-clock creation time, which equals uses as the instance identity.
   */
  private long mCreatedAt;
  /**
   * Set to true only at the end of initAll; each queued task returns early while it is false.
   */
  private boolean mInitialized;
  private OpenEventHelper mOpenEventHelper;
  private ExecutorService mExecutorService;

  /**
   * Volatile because flush and the track tasks read or set it on the executor thread, while
   * onResume sets it on the caller's thread.
   */
  private volatile State mState;
  private String mCampaign;
  /**
   * Taken from SystemClock.elapsedRealtime, so changes to the wall clock do not distort the
   * foreground duration.
   */
  private long mOnResumeTime;
  /**
   * Foreground milliseconds carried over between pauses until they pass the reporting threshold.
   */
  private long mTime;
  /**
   * Held by every track task, so reads and writes of session preferences and the file store in
   * those tasks do not interleave.
   */
  private final Object LOCK = new Object();

  protected SyriraCoreSDK() {
  }

  /**
   * Throws instead of creating an instance lazily, because creating one needs a Context that only
   * init receives.
   */
  public static synchronized SyriraCoreSDK getInstance() {
    if (instance == null) {
      throw new IllegalArgumentException("Impossible to get the instance. "
          + "This class must be initialized before. "
          + "Use Syrira.init(this, LogLevel.DEBUG))");
    }
    return instance;
  }

  /**
   * Calling init again does nothing and returns the existing instance, so a second log level is
   * ignored.
   */
  public static synchronized SyriraCoreSDK init(Context context, LogLevel logLevel) {
    if (instance == null) {
      try {
        new Logger().setLogLevel(logLevel);
        Logger.info("Starting session...");
      } catch (NullPointerException e) {
        new Logger();
        Logger.info("Starting session...");
      }
      instance = new SyriraCoreSDK();
      instance.mCreatedAt = System.currentTimeMillis();
      // Passes the application context, so the singleton never holds on to an Activity.
      instance.initAll(context.getApplicationContext());
      // Runs after initAll because trackFirstRun uses the executor and the session manager that
      // initAll creates.
      getInstance().trackFirstRun();
    }
    return instance;
  }

  private void initAll(Context context) {
    mContext = context;
    // WManager initialization
    WManager.init(context);
    // Needs WManager to be initialized first, because it reads the session manager from it.
    saveDownloadTime(context);
    // WParameters initialization
    WParameters.init(context);
    // OpenEventHelper initialization
    mOpenEventHelper = new OpenEventHelper();
    // ExecutorService initialization
    mExecutorService = Executors.newSingleThreadExecutor();
    // Set last, so a task can only get past its mInitialized check once every collaborator above
    // exists.
    mInitialized = true;
  }

  /**
   * Stores the app's first install time once, as the download time that trackFirstRun reads.
   */
  private void saveDownloadTime(Context context) {
    // A value of 0 means no time has been stored yet, so a later call never overwrites the first
    // one it saved.
    SessionManager sessionManager = WManager.getInstance().getSessionManager();
    if (sessionManager.getLongPreference("downloaded timestamp") == 0) {
      try {
        sessionManager.saveLongPreference("downloaded timestamp", context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0).firstInstallTime);
      } catch (PackageManager.NameNotFoundException e) {
        Logger.info("Could not get the install time");
      }
    }
  }

  public void trackFirstRun() {
    mExecutorService.execute(new Runnable() {
      public void run() {
        synchronized (LOCK) {
          if (!mInitialized) {
            return;
          }
          SessionManager sessionManager = WManager.getInstance().getSessionManager();
          // Defaults to true, so a fresh install with no stored flag counts as a first launch.
          final boolean isFirstLaunch = sessionManager.getBooleanPreference("is first launched", true);
          if (isFirstLaunch) {
            Logger.info("******* Tracking FIRST_RUN *******");
            if (shouldTrackEvent(Event.Type.FIRST_RUN)) {
              // Clears the flag only when the event will actually be written; if shouldTrackEvent
              // refuses, the next launch tries again.
              sessionManager.saveBooleanPreference("is first launched", false);
              Event.Builder builder = new Event.Builder(Event.Type.FIRST_RUN, System.currentTimeMillis());
              /** Stored download timestamp */
              builder.withDownloadTime(sessionManager.getLongPreference("downloaded timestamp"));
              /** First run timestamp */
              builder.withFirstRunTime(System.currentTimeMillis());
              final Event event = builder.build();
              WManager.getInstance().getFileRepository().write(event);
            }
          }
        }
      }
    });
  }

  public void trackTime(final long time) {
    mExecutorService.execute(new Runnable() {
      public void run() {
        synchronized (LOCK) {
          if (!mInitialized) {
            return;
          }
          Logger.info("******* Tracking TIME_SPENT *******");
          if (shouldTrackEvent(Event.Type.TIME_SPENT)) {
            final Event.Builder builder = new Event.Builder(Event.Type.TIME_SPENT, System.currentTimeMillis());
            // Duration in milliseconds, as accumulated by onPause.
            builder.withTime(time);
            final Event event = builder.build();
            WManager.getInstance().getFileRepository().write(event);
          } else {
            Logger.info("Syrira is paused");
          }
        }
      }
    });
  }

  public void trackAction(final String action) {
    mExecutorService.execute(new Runnable() {
      public void run() {
        synchronized (LOCK) {
          if (!mInitialized) {
            return;
          }
          // Empty or null actions are dropped silently, without a log entry.
          if (TextUtils.isEmpty(action)) {
            return;
          }
          if (shouldTrackEvent(Event.Type.INAPP_ACTION)) {
            Logger.info("******* Tracking INAPP_ACTION *******");
            final Event.Builder builder = new Event.Builder(Event.Type.INAPP_ACTION, System.currentTimeMillis());
            builder.withAction(action);
            final Event event = builder.build();
            WManager.getInstance().getFileRepository().write(event);
          }
        }
      }
    });
  }

  /**
   * Track a purchase.
   *
   * @param revenue       Revenue obtained in the purchase (in the currency passed in currencyCode)
   * @param currencyCode  Currency code (ISO 4217)
   * @param googleOrderId orderId generated by google
   */
  public void trackPurchase(final double revenue, final String currencyCode,
                            final String googleOrderId) {
    // Passes null product id and purchase token, so the event carries no verification data.
    trackPurchase(revenue, currencyCode, googleOrderId, null, null, null);
  }

  /**
   * Track a purchase.
   *
   * @param revenue       Revenue obtained in the purchase (in the currency passed in currencyCode)
   * @param currencyCode  Currency code (ISO 4217)
   * @param googleOrderId orderId generated by google
   * @param purchaseType  Type of the purchase.
   */
  public void trackPurchase(final double revenue, final String currencyCode,
                            final String googleOrderId, final String purchaseType) {
    trackPurchase(revenue, currencyCode, googleOrderId, null, null, purchaseType);
  }

  /**
   * Track a purchase.
   *
   * @param revenue       Revenue obtained in the purchase (in the currency passed in currencyCode)
   * @param currencyCode  Currency code (ISO 4217)
   * @param googleOrderId orderId generated by google
   * @param productId     The product unique id
   * @param purchaseToken Product unique and secure token
   * @param purchaseType  Type of the purchase.
   */
  public void trackPurchase(final double revenue, final String currencyCode,
                            final String googleOrderId, final String productId,
                            final String purchaseToken, final String purchaseType) {
    mExecutorService.execute(new Runnable() {
      public void run() {
        synchronized (LOCK) {
          if (!mInitialized) {
            return;
          }
          Logger.info("******* Tracking PURCHASE *******");
          if (shouldTrackEvent(Event.Type.PURCHASE)) {
            // Drops the purchase when revenue is exactly zero or the currency code or order id is
            // empty. The inner chain only chooses which one reason to log.
            if (revenue == 0 || TextUtils.isEmpty(currencyCode) || TextUtils.isEmpty(googleOrderId)) {
              if (revenue <= 0)
                Logger.info("Revenue should be a positive int value.");
              else if (TextUtils.isEmpty(currencyCode))
                Logger.info("Currency code is empty.");
              else if (TextUtils.isEmpty(googleOrderId))
                Logger.info("Google order id is empty.");
              return;
            }
            // A missing product id or token is only logged. The event is still written, with null
            // values inside the purchase data.
            if (TextUtils.isEmpty(productId))
              Logger.info("Verification will not be performed because productId (SKU id) is empty. Please set productId(SKU id) if you want to proceed with the verification (optional)");
            else if (TextUtils.isEmpty(purchaseToken))
              Logger.info("Verification will not be performed because purchaseToken is empty. Please set purchaseToken if you want to proceed with the verification (optional)");

            // An invalid currency code is logged but not rejected; the event is still stored with
            // that code.
            if (!Utils.isCurrencyCode(currencyCode)) {
              Logger.info("Currency code is not valid.");
            }

            final Event.Builder builder = new Event.Builder(Event.Type.PURCHASE, System.currentTimeMillis());
            builder.withRevenue(revenue)
                    .withPurchaseType(purchaseType)
                    .withCurrencyCode(currencyCode)
                    .withGoogleOrderId(googleOrderId);
            // Packs product id and token into one JSON string, e.g.
            // {"productId":"sku1","purchaseToken":"t"}. JSONObject.put with a null value removes
            // the key, so a missing field is simply left out.
            JSONObject purchase = new JSONObject();
            try {
              purchase.put("productId", productId);
              purchase.put("purchaseToken", purchaseToken);
            } catch (JSONException e) {
              // A JSONException here leaves an incomplete object, and the event is still built
              // from whatever it holds.
              e.printStackTrace();
            }
            builder.withPurchaseData(purchase.toString());
            final Event event = builder.build();
            WManager.getInstance().getFileRepository().write(event);
          }
        }
      }
    });
  }

  protected void trackOpen() {
    mExecutorService.execute(new Runnable() {
      public void run() {
        synchronized (LOCK) {
          if (!mInitialized) {
            return;
          }
          if (shouldTrackEvent(Event.Type.OPEN)) {
            Logger.info("******* Tracking OPEN *******");
            // The date is saved before the event is written. In USER_NOT_FOUND state,
            // shouldTrackEvent reads it through OpenEventHelper to decide whether an open was
            // already recorded.
            WManager.getInstance().getSessionManager().saveDatePreference("last OPEN date");
            final Event.Builder builder = new Event.Builder(Event.Type.OPEN, System.currentTimeMillis());
            final Event event = builder.build();
            WManager.getInstance().getFileRepository().write(event);
            return;
          }
          Logger.info("OPEN event already tracked for today");
        }
      }
    });
  }

  /**
   * Reads the saved state on every resume, so a USER_NOT_FOUND result from an earlier session's
   * flush still applies after a restart.
   */
  public synchronized void onResume() {
    Logger.info("******* onResume *******");
    mOnResumeTime = SystemClock.elapsedRealtime();
    Logger.info("onResume: " + String.valueOf(mOnResumeTime));
    // A missing preference defaults to "ON". StringToEnum also maps any unknown text to ON.
    String str_state = WManager.getInstance().getSessionManager().getStringPreference("sdk_state", "ON");
    mState = State.StringToEnum(str_state);
    getInstance().trackOpen();
  }

  public synchronized void onPause() {
    Logger.info("******* onPause *******");
    Logger.info("******* Tracking TIME *******");
    long onPauseTime = SystemClock.elapsedRealtime();
    // Time accumulates across short foreground stays. It is only reported once the total passes
    // Constants.MIN_TIME, e.g. 9 s + 8 s = 17 s is tracked and the total is reset.
    mTime += (onPauseTime - mOnResumeTime);
    // Passes mTime to trackTime before resetting it; the queued task captured the value, so the
    // reset does not affect it.
    if (mTime > Constants.MIN_TIME) {
      trackTime(mTime);
      mTime = 0;
    } else {
      Logger.info("Tracked time: " + String.valueOf(mTime));
      Logger.info("Tracked time is less than 15 seconds so isn't written to database");
    }
    Logger.info("******* Flush *******");
    // Foreground time is handled whether or not the device is online; only the upload is skipped
    // when offline.
    if (!Utils.isOnline(mContext)) {
      Logger.info("No internet connection");
      return;
    }
    // Runs flush on the same single thread as the track tasks, so it starts only after every write
    // queued before it.
    mExecutorService.execute(new Runnable() {
      public void run() {
        flush();
      }
    });
  }

  /**
   * Returns how many stored events were removed after a 200 response, or 0 when nothing was
   * stored, the advertising id check fails, or the status is not 200. It is public and does not
   * take LOCK itself.
   */
  public int flush() {
    FileRepository fileRepository = WManager.getInstance().getFileRepository();
    JSONResponse jsonResponse;
    int events = 0;
    JSONArray readedEvents = fileRepository.read();

    if (readedEvents == null || readedEvents.length() == 0) {
      Logger.info("No stored events");
      return events;
    }
    // When WParameters has no instance, the advertising id check is skipped and the upload goes
    // ahead.
    if (WParameters.getInstance() != null && !WParameters.getInstance().googleAdvertisingIdChecker()) {
          Logger.info("Events Stored but google advertising id not found");
          return 0;
        }

    /** Last time events were sent */
    WManager.getInstance().getSessionManager().saveLongPreference("sent timestamp", System.currentTimeMillis());
    JSONArray eventsToSend = WManager.getInstance().getJSONManager().appendData(readedEvents);
    Logger.info("Flushing " + String.valueOf(eventsToSend.length()) + " events");
    Logger.info("Request: " + eventsToSend.toString());

    /** POST request */
    Response response = WManager.getInstance().getSDKManager().post(eventsToSend);

    // Any other status keeps every stored event, so the same batch is sent again on the next
    // flush.
    if (response.getCode() == 200) {
      /** Parsing errors and successes from postRequest */
      jsonResponse = JSONManager.parseJSONString(response.getBody());
      List<com.syrira.sdk.model.Error> errors = jsonResponse.getErrors();
      List<Success> successes = jsonResponse.getSuccesses();
      Logger.info("Errors size(): " + String.valueOf(errors.size()));

      // The state returns to ON only when the response has no errors and at least one success.
      if (errors.isEmpty() && !successes.isEmpty()){
        mState = State.ON;
        WManager.getInstance().getSessionManager().saveStringPreference("sdk_state", mState.toString());
      }

      for (int i = 0; i < errors.size(); i++) {
        com.syrira.sdk.model.Error error = errors.get(i);
        /** USER NOT FOUND error occurs */
        if (error.getCode() == 904) {
          /** Saved in sessionManager the moment from which it will be possible to continue sending information */
          WManager.getInstance().getSessionManager().saveLongPreference("resend after", error.getResendAfter());
          // Saves the server's flag, so shouldTrackEvent can later block all events until the
          // resend delay has passed.
          WManager.getInstance().getSessionManager().saveBooleanPreference("non_user_allow_events", error.getNonUserAllowEvents());
          /** USER_NOT_FOUND state set */
          Logger.info("Set to USER_NOT_FOUND state");
          mState = State.USER_NOT_FOUND;
          WManager.getInstance().getSessionManager().saveStringPreference("sdk_state", mState.toString());
          /** All stored events are removed */
          fileRepository.delete();
          // Stops at the first such error. Errors after it are not turned into successes, and
          // deleteSuccesses then runs on a store that was just emptied.
          break;
        } else if (error.getCode() == 879 || error.getCode() == 2048) {
          // Every other error code is turned into a success, so its event is removed from the
          // store and not sent again. For example, 3 successes and 1 error with another code give
          // a result of 4.
          successes.add(new Success(error.getError(), error.getClientId()));
        } else {
          successes.add(new Success(error.getError(), error.getClientId()));
        }
      }
      /** Sum of the successes and errors size */
      events = successes.size();
      Logger.debug("Flushed events: " + events);
      deleteSuccesses(successes, fileRepository);
    } else {
      Logger.info("Do not delete events");
      Logger.debug("Flushed events: " + events);
    }
    return events;
  }

  private void deleteSuccesses(List<Success> successes, FileRepository fileRepository) {
    // Skips the repository call when there is nothing to remove. A failed deletion is only logged,
    // so those events are sent again on a later flush.
    if (successes.size() > 0) {
      try {
        Logger.info("******* Deleting events *******");
        fileRepository.delete(successes);
      } catch (IOException e) {
        Logger.error("Do not delete events :" + e.getMessage());
      }
    }
  }

  /**
   * Checks the user-permission flag first. While it is false, every event type depends only on the
   * resend delay, and the state check below is not reached.
   */
  private boolean shouldTrackEvent(Event.Type type) {
    /** Events from non-allowed users are not written */
    if (!WManager.getInstance().getSessionManager().getBooleanPreference("non_user_allow_events", true)) {
      Logger.info("Events from non-registered users are not allowed.");
      return hasTimeElapsed();
    }

    /** In case of state USER_NOT_FOUND only FIRST_RUN, OPEN and PURCHASE are written */
    if (mState == State.USER_NOT_FOUND && type != Event.Type.FIRST_RUN && type != Event.Type.PURCHASE) {
      if (type == Event.Type.OPEN) {
        return mOpenEventHelper.shouldTrackOpenEvent(
                WManager.getInstance().getSessionManager().getDatePreference("last OPEN date"));
      }
      return false;
    }
    return true;
  }

  /**
   * Compares milliseconds since the last flush attempt with the stored resend delay. For example,
   * elapsed 30000 and delay 60000 log "Try again in 30 sec." and return false. When neither value
   * has been stored, both read as 0 and the result is true.
   */
  private boolean hasTimeElapsed() {
    Logger.info("Checking elapsed time from last time events were sent.");
    /** Time elapsed since last events were sent */
    long elapsedTime = System.currentTimeMillis() -
            WManager.getInstance().getSessionManager().getLongPreference("sent timestamp");
    long resendAfter = WManager.getInstance().getSessionManager().getLongPreference("resend after");

    if (elapsedTime > resendAfter) {
      Logger.info("Event will be saved.");
    } else {
      long timeLeftInSeconds = (resendAfter - elapsedTime) / 1000;
      Logger.info("Event will not be saved. Try again in " + String.valueOf(timeLeftInSeconds) + " sec.");
    }
    return elapsedTime > resendAfter;
  }

  /**
   * Sets the state only in memory; flush and onResume are the only places shown that save or
   * reload it.
   */
  public void setState(State state) {
    mState = state;
  }

  public void setCampaign(String campaign) {
    mCampaign = campaign;
  }

  public String getCampaign(){
    return mCampaign;
  }

  /**
   * Tasks queued later go to the new executor. Tasks already queued on the old one still run
   * there.
   */
  public void setExecutorService(ExecutorService executorService){
    mExecutorService = executorService;
  }

  @Override
  public boolean equals(Object obj) {
    // Two instances are equal when they were created in the same millisecond; hashCode is not
    // overridden to match.
    if (!(obj instanceof SyriraCoreSDK)) return false;
    final SyriraCoreSDK that = (SyriraCoreSDK) obj;
    return (mCreatedAt == that.mCreatedAt);
  }

  public enum State {
    ON, USER_NOT_FOUND;

    /**
     * Any exception from valueOf, for an unknown name or a null value, maps to ON.
     */
    public static State StringToEnum(String value){
      try{
        return State.valueOf(value);
      }catch (Exception e){
        return ON;
      }

    }

  }

}
