/*
 * Stand-in for the Aliyun one-tap phone number auth SDK: one carrier's access settings, as the
 * app's server hands them out for getAuthToken.
 */
package com.alicom.phonenumberauthsdk.gatewayauth.model;

public class VendorConfig {
    private String keyParam;
    private String vendorAccessId;
    private String vendorAccessSecret;
    private String vendorKey;

    public void setKeyParam(String keyParam) {
        this.keyParam = keyParam;
    }

    public void setVendorAccessId(String vendorAccessId) {
        this.vendorAccessId = vendorAccessId;
    }

    public void setVendorAccessSecret(String vendorAccessSecret) {
        this.vendorAccessSecret = vendorAccessSecret;
    }

    public void setVendorKey(String vendorKey) {
        this.vendorKey = vendorKey;
    }
}
