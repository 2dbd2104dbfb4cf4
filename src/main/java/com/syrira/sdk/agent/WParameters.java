/*
 * Gathers device, app and network details once into a singleton: init creates the instance and
 * fills every field through populateParams, and the getters then return those cached values. The
 * advertising ID is written only from a callback, so it can still be null when other fields are
 * read; googleAdvertisingIdChecker reports that case. clear drops the singleton so that the next
 * init collects everything again, while getInstance returns null before init or after clear.
 */
package com.syrira.sdk.agent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.syrira.sdk.log.Logger;
import com.syrira.sdk.model.Build;
import com.syrira.sdk.utils.DeviceUuidFactory;
import com.syrira.sdk.utils.GaiUuidGenerator;
import com.syrira.sdk.utils.UuidCallBack;

import java.util.Locale;

public class WParameters {

  private String mUserAgent;
  private String mGoogleAdvertisingID;
  private Build mBuild;
  private String mVersionName;
  private Location mLocation;
  private String mMacAddress;
  private String mAndroidID;
  private String mPackageName;
  private String mUUID;

  //Singleton
  private static WParameters instance;

  private WParameters() {
  }

  public static WParameters init(Context context) {
    if (instance == null) {
      instance = new WParameters();
      instance.populateParams(context);
    }
    return instance;
  }

  public static WParameters getInstance() {
    return instance;
  }

  /**
   * Only the static reference is dropped; this object's fields keep their values, so callers still
   * holding it see what was collected earlier.
   */
  public void clear() {
    instance = null;
  }

  /**
   * Populate param entity calling system utilities,
   * this is the main purpose of this class
   *
   * @param context
   */
  private void populateParams(Context context) {
    GaiUuidGenerator gaiUuidGenerator = new GaiUuidGenerator(context);
    // The success callback is the only place mGoogleAdvertisingID is assigned; on error it stays
    // null.
    gaiUuidGenerator.getDeviceUuid(new UuidCallBack() {
      @Override
      public void onSuccessUuid(String advertisingId) {
        mGoogleAdvertisingID = advertisingId;
      }

      @Override
      public void onErrorUuid() {

      }
    });
    setPackageName(context.getPackageName());
    Build android_model = new Build();
    android_model.setBrand(android.os.Build.BRAND);
    android_model.setOsVersion(android.os.Build.VERSION.RELEASE);
    // Carriage returns, line feeds and commas are removed from the model, so "Pixel, 3" becomes
    // "Pixel 3".
    android_model.setModel(android.os.Build.MODEL.replaceAll("\\r|\\n|\\,", ""));
    android_model.setLanguage(Locale.getDefault().getLanguage());
    android_model.setCountry(Locale.getDefault().getCountry());
    android_model.setCarrier(getCarrier(context));
    setBuild(android_model);
    setVersionName(getAppVersionName(context));
    setLocation(getUserLocation(context));
    // The MAC address is read from the current Wi-Fi connection info.
    setMacAddress(((WifiManager) context
        .getSystemService(Context.WIFI_SERVICE))
        .getConnectionInfo()
        .getMacAddress());
    setAndroidID(Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID));
    setUUID(new DeviceUuidFactory(context).getDeviceUuid().toString());
    // Gives, for example, "SyriraSDK-1.5.5/Android/9" when the release is 9.
    setUserAgent(String.format("SyriraSDK-%s/Android/%s", Constants.SDK_VERSION,
        android.os.Build.VERSION.RELEASE));
  }

  public String getGoogleAdvertisingID() {
    return mGoogleAdvertisingID;
  }

  public boolean googleAdvertisingIdChecker() {
    boolean wasSet = true;
    // A null or empty advertising ID makes this return false only on API level O (26) and newer;
    // on older releases the result is always true.
    if(android.os.Build.VERSION_CODES.O <= android.os.Build.VERSION.SDK_INT){
      if(mGoogleAdvertisingID == null || mGoogleAdvertisingID.length() <= 0) {
        wasSet = false;
      }
    }
    return wasSet;
  }

  public synchronized String getUserAgent() {
    return mUserAgent;
  }

  private synchronized void setUserAgent(String mUserAgent) {
    this.mUserAgent = mUserAgent;
  }

  private synchronized String getCarrier(Context context) {
    final TelephonyManager manager = (TelephonyManager)
        context.getSystemService(Context.TELEPHONY_SERVICE);

    //Sim Operator
    String carrier = manager.getSimOperator();
    // The operator code is split after its first three characters, the mobile country code, so
    // "310260" becomes "310 260".
    if (!TextUtils.isEmpty(carrier)) {
      String mcc = carrier.substring(0, 3);
      String mnc = carrier.substring(3);
      return mcc + " " + mnc;
    }

    //Network Operator
    carrier = manager.getNetworkOperator();
    // The SIM operator is tried first, then the network operator, then its name; the first
    // non-empty source wins, and the locale's country code is returned when all three are empty.
    if (!TextUtils.isEmpty(carrier)) {
      String mcc = carrier.substring(0, 3);
      String mnc = carrier.substring(3);
      return mcc + " " + mnc;
    }

    //Using Network Operator Name
    carrier = manager.getNetworkOperatorName();
    if (!TextUtils.isEmpty(carrier)) {
      return carrier.replaceAll("\\r|\\n|\\,", "");
    }

    // getting country
    return Locale.getDefault().getCountry();
  }

  private synchronized String getAppVersionName(Context context) {
    try {
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // "0" is returned as the version name when the package manager does not find this package.
      return "0";
    }
  }

  private synchronized Location getUserLocation(Context context) {
    // The location has an empty provider; latitude and longitude stay 0.0 when there is no network
    // fix or the SecurityException is caught, so callers cannot tell those cases apart from a real
    // position at 0,0.
    Location loc = new Location("");
    try {
      LocationManager locationManager =
          (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      Location currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

      double currentLongitude = 0.0;
      double currentLatitude = 0.0;

      if(currentLocation != null) {
        currentLongitude = currentLocation.getLongitude();
        currentLatitude = currentLocation.getLatitude();
      }

      loc.setLongitude(currentLongitude);
      loc.setLatitude(currentLatitude);
    } catch (SecurityException e) {
      Logger.info("Could not get Location");
    }
    return loc;
  }

  public synchronized Build getBuild() {
    return mBuild;
  }

  public synchronized void setBuild(Build mBuild) {
    this.mBuild = mBuild;
  }

  public synchronized String getVersionName() {
    return mVersionName;
  }

  public synchronized void setVersionName(String mVersionName) {
    this.mVersionName = mVersionName;
  }

  public synchronized Location getLocation() {
    return mLocation;
  }

  public synchronized void setLocation(Location mLocation) {
    this.mLocation = mLocation;
  }

  public synchronized String getMacAddress() {
    return mMacAddress;
  }

  public synchronized void setMacAddress(String mMacAddress) {
    this.mMacAddress = mMacAddress;
  }

  public synchronized String getAndroidID() {
    return mAndroidID;
  }

  public synchronized void setAndroidID(String mAndroidID) {
    this.mAndroidID = mAndroidID;
  }

  public synchronized String getPackageName() {
    return mPackageName;
  }

  public synchronized void setPackageName(String mPackageName) {
    this.mPackageName = mPackageName;
  }

  public synchronized String getUUID() {
    return mUUID;
  }

  public synchronized void setUUID(String mUUID) {
    this.mUUID = mUUID;
  }
}
