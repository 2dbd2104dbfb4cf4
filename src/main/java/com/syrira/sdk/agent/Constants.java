package com.syrira.sdk.agent;

/**
 * <p>
 * Constants class will have all the constants used on the rest of classes</p>
 */
public class Constants {

  /**
   * Tag to log properly
   */
  public static final String LOG_TAG = "syriraCoreSDK";

  /**
   * Android Platform
   */
  public static final String PLATFORM = "android";

  /**
   * SDK Version
   */
  public static final String SDK_VERSION = "1.5.5";

  /**
   * Authentication algorithm
   */
  public static final String AUTHENTICATION_ALGORITHM = "HmacSHA256";

  /**
   * Authentication key
   */
  public static final String AUTHENTICATION_KEY = "YOUR_AUTHENTICATION_KEY";

  /**
   * Min time interval
   */
  public static final long MIN_TIME = 15 * 1000;

}
