/*
 * Stand-in for the GeTui user-statistics SDK (GsManager): nothing is sent anywhere. Events are
 * written to the device log under the tag "GsManager".
 */
package com.getui.gs.sdk;

import android.util.Log;

import java.util.Properties;

public class GsManager {
    private static final GsManager INSTANCE = new GsManager();

    public static GsManager getInstance() {
        return INSTANCE;
    }

    public void onEvent(String eventId, Properties properties) {
        Log.i("GsManager", "event " + eventId + " " + properties);
    }
}
