/*
 * Two stateless static checks: whether a string is a currency code that java.util.Currency knows,
 * and whether the device's active network is connected.
 */
package com.syrira.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Currency;

public class Utils {

    /**
     * True when the code is an ISO 4217 currency code.
     */
    public static boolean isCurrencyCode(String currencyCode) {
        try {
            // Only the exception matters: "EUR" returns true, while "" or "EURO" throws
            // IllegalArgumentException and gives false.
            Currency.getInstance(currencyCode);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, the case the tests set up, and
        // gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
