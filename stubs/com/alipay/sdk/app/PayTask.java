/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk, not served on Maven Central). Alipay is
 * a billing service, so nothing is paid here: pay() answers as a user who left the cashier
 * (resultStatus 6001). Only a test may make the next payments go through (payForTests); then, as
 * Alipay does, the merchant server is told of the payment at the order's notify_url before the
 * result string (resultStatus 9000) is handed back.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PayTask {
    /**
     * Set only by tests: payments made while it is true succeed.
     */
    public static volatile boolean payForTests;

    public PayTask(Activity activity) {
    }

    /**
     * orderInfo is the signed order string the merchant server made ("key=value&..." with
     * out_trade_no, total_amount and notify_url).
     */
    public synchronized String pay(String orderInfo) {
        if (!payForTests) {
            return "resultStatus={6001};memo={用户中途取消};result={}";
        }
        String notifyUrl = field(orderInfo, "notify_url");
        String tradeNo = field(orderInfo, "out_trade_no");
        if (notifyUrl == null || tradeNo == null || !notify(notifyUrl, tradeNo, field(orderInfo, "total_amount"))) {
            return "resultStatus={4000};memo={订单支付失败};result={}";
        }
        return "resultStatus={9000};memo={};result={out_trade_no=" + tradeNo + "&trade_status=TRADE_SUCCESS}";
    }

    private static String field(String orderInfo, String name) {
        if (orderInfo == null) return null;
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (Exception e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    private static boolean notify(String notifyUrl, String tradeNo, String amount) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(notifyUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String body = "out_trade_no=" + tradeNo + "&trade_status=TRADE_SUCCESS"
                    + (amount == null ? "" : "&total_amount=" + amount);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
