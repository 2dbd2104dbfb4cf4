/*
 * Checks four unrelated SDK helpers under Robolectric, each test building its own object from the
 * fixture's app: the once-a-day rule for OPEN events, the currency-code check, Logger's level
 * filter written to the shadow log, and SessionManager over SecurePreferences writing encrypted
 * values.
 */
package com.syrira.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.syrira.sdk.SdkFixture;
import com.syrira.sdk.agent.Constants;
import com.syrira.sdk.log.LogLevel;
import com.syrira.sdk.log.Logger;
import com.syrira.sdk.session.SecurePreferences;
import com.syrira.sdk.session.SessionManager;

import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The rules that the jobs rest on: one OPEN a day, ISO 4217 codes, the log level and the
 * encrypted preferences.
 */
public class RulesTest extends SdkFixture {

    @Test
    public void openIsAllowedOnceADay() {
        OpenEventHelper helper = new OpenEventHelper();
        // A null last date means no OPEN has been tracked yet, so one is allowed.
        assertTrue(helper.shouldTrackOpenEvent(null));
        assertFalse(helper.shouldTrackOpenEvent(new Date()));
        // A date a full day (86,400,000 ms) earlier counts as a new day.
        assertTrue(helper.shouldTrackOpenEvent(new Date(System.currentTimeMillis() - 86400000L)));
    }

    @Test
    public void currencyCodesAreIso4217() {
        assertTrue(Utils.isCurrencyCode("EUR"));
        assertFalse(Utils.isCurrencyCode("EURO"));
        // "ABC" has the right length and letters but is not a listed code, so the check is more
        // than a format test.
        assertFalse(Utils.isCurrencyCode("ABC"));
    }

    @Test
    public void loggerDropsMessagesBelowItsLevel() {
        ShadowLog.clear();
        Logger logger = new Logger();
        logger.setLogLevel(LogLevel.ERROR);
        // The level is set on an instance but logging goes through static methods, so the level is
        // shared state.
        Logger.info("dropped");
        Logger.error("kept");
        // A null level throws rather than being ignored.
        assertThrows(NullPointerException.class, () -> logger.setLogLevel(null));
        logger.setLogLevel(LogLevel.DEBUG);
        Logger.debug("kept too");
        // Only "kept" and "kept too" reach the log; "dropped" was below ERROR.
        assertEquals(2, ShadowLog.getLogsForTag(Constants.LOG_TAG).size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag(Constants.LOG_TAG).get(0).type);
    }

    @Test
    public void preferencesAreStoredEncrypted() {
        SessionManager session = new SessionManager(new SecurePreferences(app));
        session.saveStringPreference("sdk_state", "USER_NOT_FOUND");
        assertEquals("USER_NOT_FOUND", session.getStringPreference("sdk_state", "ON"));
        // The raw preferences file holds the saved value only in encrypted form.
        assertFalse(app.getSharedPreferences("syrira_preferences", Context.MODE_PRIVATE)
                .getAll().toString().contains("USER_NOT_FOUND"));
        // A long preference that was never saved reads as 0.
        assertEquals(0, session.getLongPreference("sent timestamp"));
    }
}
