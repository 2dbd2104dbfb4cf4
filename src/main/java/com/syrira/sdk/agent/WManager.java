/*
 * Holds one process-wide set of SDK collaborators: a session manager backed by SecurePreferences,
 * a file repository, an HTTPS SDK manager pointed at Env.END_POINT, and a JSON manager. init
 * builds all of them on its first call, and later calls return that same instance unchanged, so
 * only the first context passed is used. getInstance returns null until init has run.
 */
package com.syrira.sdk.agent;

import android.content.Context;

import com.syrira.sdk.Env;
import com.syrira.sdk.json.JSONManager;
import com.syrira.sdk.networking.HttpSDKFactory;
import com.syrira.sdk.networking.interfaces.SDKManager;
import com.syrira.sdk.session.SecurePreferences;
import com.syrira.sdk.session.SessionManager;
import com.syrira.sdk.storage.impl.WFileRepository;
import com.syrira.sdk.storage.interfaces.FileRepository;

public class WManager {

  private static WManager instance;

  private SessionManager mSessionManager;
  private FileRepository mFileRepository;
  private SDKManager mSDKManager;
  private JSONManager mJSONManager;

  private WManager() {
  }

  public static WManager init(Context context) {
    if (instance == null) {
      instance = new WManager();

      //SESSION MANAGER
      instance.mSessionManager = new SessionManager(new SecurePreferences(context));

      //FILE REPOSITORY
      instance.mFileRepository = new WFileRepository(context);

      //MANAGER
      instance.mSDKManager = HttpSDKFactory.getHttpSdkManager("https");
      // When the factory returns null for "https", no endpoint is set and getSDKManager returns
      // null until setSDKManager supplies a manager.
      if (instance.mSDKManager != null) {
        instance.mSDKManager.setSpec(Env.END_POINT);
      }

      // JSON MANAGER
      instance.mJSONManager = new JSONManager();

    }
    return instance;
  }

  public static WManager getInstance() {
    return instance;
  }

  public SessionManager getSessionManager() {
    return mSessionManager;
  }

  public FileRepository getFileRepository() {
    return mFileRepository;
  }

  public SDKManager getSDKManager() {
    return mSDKManager;
  }

  public JSONManager getJSONManager() {
    return mJSONManager;
  }

  /**
   * Replaces the manager built in init for every later caller of getSDKManager; the endpoint spec
   * is not applied here.
   */
  public void setSDKManager(SDKManager sdkManager) {
    this.mSDKManager = sdkManager;
  }


}
