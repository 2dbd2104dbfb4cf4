package com.syrira.sdk;

/**
 * Where the SDK sends its events: the system property syrira.endpoint, read once.
 */
public final class Env {
  private Env() {}

  /**
   * Read once when the class loads, so later changes to the property are not seen.
   */
  public static final String END_POINT =
      System.getProperty("syrira.endpoint", "http://localhost:8080/events");
}
