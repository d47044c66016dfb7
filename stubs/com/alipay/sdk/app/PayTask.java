/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk, not served on Maven Central). Alipay is
 * a billing service, so nothing is paid here: pay() answers as a user who left the cashier
 * (resultStatus 6001). Only a test may make payments go through (payForTests), and then the
 * answer is Alipay's success string for the order (resultStatus 9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /**
     * Set only by tests: payments made while it is true succeed.
     */
    public static volatile boolean payForTests;

    public PayTask(Activity activity) {
    }

    /**
     * orderInfo is the signed order string the merchant server made ("key=value&...").
     */
    public synchronized String pay(String orderInfo) {
        if (!payForTests) {
            return "resultStatus={6001};memo={用户中途取消};result={}";
        }
        if (orderInfo == null || !orderInfo.contains("out_trade_no=")) {
            return "resultStatus={4000};memo={订单参数错误};result={}";
        }
        return "resultStatus={9000};memo={};result={" + orderInfo + "&trade_status=TRADE_SUCCESS}";
    }
}
