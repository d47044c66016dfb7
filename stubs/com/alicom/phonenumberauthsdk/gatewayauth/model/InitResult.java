/*
 * Stand-in for the Aliyun one-tap phone number auth SDK: what init() found on the SIM. No SIM
 * is read here, so the number is always absent.
 */
package com.alicom.phonenumberauthsdk.gatewayauth.model;

public class InitResult {
    private String simPhoneNumber;

    public String getSimPhoneNumber() {
        return simPhoneNumber;
    }
}
