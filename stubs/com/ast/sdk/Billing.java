/*
 * Stand-in for the silent third-party billing SDK (com.ast.sdk), which can't be had: it keeps what
 * it was started with and charges nothing, so every user stays unpaid.
 */
package com.ast.sdk;

import android.content.Context;

public class Billing {
    private static Billing instance;

    private Context context;
    private String appId;
    private boolean started;

    public static synchronized Billing getInstance() {
        if (instance == null) {
            instance = new Billing();
        }
        return instance;
    }

    public void init(Context context, String appId, String channelId, String appSecret, String extra) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    /**
     * Starts silently once initialised; no charge is ever made.
     */
    public void start() {
        started = context != null && appId != null;
    }
}
