/*
 * Stand-in for the Aliyun one-tap phone number auth SDK (alicom phonenumberauthsdk): the carrier
 * gateway that proves a SIM's number can't be reached here. init() finds no SIM number and every
 * token request answers "not available" through the listener, so the app takes its SMS path.
 */
package com.alicom.phonenumberauthsdk.gatewayauth;

import android.os.Handler;
import android.os.Looper;

import com.alicom.phonenumberauthsdk.gatewayauth.model.InitResult;
import com.alicom.phonenumberauthsdk.gatewayauth.model.VendorConfig;

import java.util.List;

public class AlicomAuthHelper {
    private static AlicomAuthHelper instance;

    private TokenResultListener listener;

    private AlicomAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    /**
     * The one helper, created on first use; a later call hands it the new listener.
     */
    public static synchronized AlicomAuthHelper getInstance(Object context, TokenResultListener listener) {
        if (instance == null) {
            instance = new AlicomAuthHelper(listener);
        } else {
            instance.listener = listener;
        }
        return instance;
    }

    public String getVersion() {
        return "stand-in";
    }

    /**
     * Reads no SIM: the result carries no phone number.
     */
    public InitResult init() {
        return new InitResult();
    }

    /**
     * No carrier gateway answers here: the listener is told the service is not available, on the
     * main thread, as the SDK answers after its request.
     */
    public void getAuthToken(List<VendorConfig> vendorConfigs) {
        final TokenResultListener target = listener;
        if (target == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onTokenFailed("one-tap auth is not available");
            }
        });
    }

    public void onDestroy() {
        synchronized (AlicomAuthHelper.class) {
            if (instance == this) instance = null;
        }
        listener = null;
    }
}
