/*
 * Stand-in for the Aliyun one-tap phone number auth SDK: the token the SDK hands out, parsed
 * from JSON, with the phone number to check it against; the app posts it to its own server.
 */
package com.alicom.phonenumberauthsdk.gatewayauth.model;

public class VaildRequest {
    private String mobile;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
