/*
 * Stand-in for the Aliyun one-tap phone number auth SDK (alicom phonenumberauthsdk): the carrier
 * gateway that proves a SIM's number can't be reached here, so every token request fails and the
 * app takes its SMS path. This is the callback that gets the result.
 */
package com.alicom.phonenumberauthsdk.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String token);

    void onTokenFailed(String errorMsg);
}
