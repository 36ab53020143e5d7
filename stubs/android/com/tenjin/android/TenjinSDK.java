package com.tenjin.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tenjin attribution SDK (an ad service, not served): an event is only written
 * to the log.
 */
public class TenjinSDK {
    public static TenjinSDK getInstance(Context context) {
        return new TenjinSDK();
    }

    public void eventWithName(String name) {
        Log.i("TenjinSDK", name);
    }
}
