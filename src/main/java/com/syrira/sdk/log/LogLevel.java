package com.syrira.sdk.log;

/**
 * Levels in increasing order: a Logger set to a level drops the messages of the levels before it.
 */
public enum LogLevel {
    /**
     * Logger compares levels by declaration order, so any new level must go in its place in that
     * order.
     */
    DEBUG, INFO, ERROR
}
