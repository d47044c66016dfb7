/*
 * Runs in-app purchases through three channels: Alipay, WeChat Pay and the cai coin balance. Each
 * pay method shows loading and places an order with the server inside an AsyncTask. Any payment
 * data goes to that channel's SDK, and results reach PayCallback on the main thread. The server's
 * out_trade_no goes into a shared field, and commodityId is set by the pay method;
 * queryOrderResult reads both, so it must follow a successful order request. WeChat outcomes are
 * read later from ProgressCache.lastSelected by handlePendingPayResult.
 */
package cn.galvivo.modules.main.presenter;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.bean.CreateOrderResponse;
import cn.galvivo.bean.PayResult;
import cn.galvivo.cache.ProgressCache;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.net.ApiClient;
import cn.galvivo.ui.handler.ErrorLogger;
import cn.galvivo.ui.handler.PayRequest;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.HttpUtil2;

import com.baidu.mobstat.StatService;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 支付相关的业务逻辑
 */
public class PayPresenter extends Base {

    private Activity activity;
    /**
     * Can be set to null by detachCallback while a task is still running, which is why every use
     * below checks for null first.
     */
    private PayCallback payCallback;
    /**
     * Written on a background thread only when an order request gets state 200. It is read by the
     * logs and by queryOrderResult; starting another payment overwrites it.
     */
    private String outTradeNo;
    /**
     * Set at the start of every pay method and sent with outTradeNo when the server is asked about
     * the created order.
     */
    private String commodityId;

    public PayPresenter(Activity activity, PayCallback payCallback) {
        this.activity = activity;
        this.payCallback = payCallback;
    }

    /**
     * 使用支付宝购买
     */
    public void payWithAlipay(String commodityId, String place, boolean deducted, String orderPrice) {
        StatService.onEvent(activity, "pay_zfb", "");
        // Stored before the task starts so queryOrderResult can send it once the payment succeeds.
        this.commodityId = commodityId;
        new AsyncTask<Object, Object, String>() {
            @Override
            protected void onPreExecute() {
                if (payCallback != null) {
                    payCallback.showLoading();
                }
            }

            @Override
            protected String doInBackground(Object... args) {
                // A null or empty order string skips the SDK call, and the task yields null, which
                // handlePayResult reports as an order failure.
                String payInfo = requestPlaceOrder(commodityId, place, deducted, orderPrice);
                if (EmptyCheckUtil.hasText(payInfo)) {
                    // PayTask.pay blocks until the Alipay flow finishes, so it has to stay on this
                    // background thread; its result string is parsed by PayResult.
                    return new com.alipay.sdk.app.PayTask(activity).pay(payInfo);
                }
                return null;
            }

            private String requestPlaceOrder(String commodityId, String place, boolean deducted, String orderPrice) {
                String url = ApiConfig.BASE_URL + "pay/place_order";
                Map<String, String> params = new HashMap<>();
                params.put("way", "zfb");
                params.put("place", place);
                params.put("commodity_id", commodityId);
                // The deduction flag is sent as the string "1" or "0", for example deducted=true
                // gives cai_coin_deduct=1.
                params.put("cai_coin_deduct", deducted ? "1" : "0");
                params.put("custom_amount", orderPrice);
                JSONObject result = ApiClient.requestWithUserInfo(url, params);
                try {
                    // A missing key or other error in the response is caught below and turns into
                    // a null return, so callers only need to check for empty text.
                    int state = result.getInt("state");
                    if (state == 200) {
                        JSONObject payInfo = result.getJSONObject("data");
                        String payInfoStr = payInfo.getString("pay_info");
                        // out_trade_no is kept only on state 200, so after a failed request the
                        // field still holds the previous order's value or null.
                        outTradeNo = payInfo.getString("out_trade_no");
                        return payInfoStr;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread, so the callbacks below may update the UI directly.
                handlePayResult(result);
            }

            protected void handlePayResult(String payResult) {
                if (EmptyCheckUtil.hasText(payResult)) {
                    PayResult payResult1 = new PayResult(payResult);
                    String resultStatus = payResult1.getResultStatus();
                    // On success the order is still confirmed with the server through
                    // queryOrderResult, rather than reporting success from the SDK result alone.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //支付成功
                        queryOrderResult("zfb");
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        //支付结果确认中
                        if (payCallback != null) {
                            payCallback.onPayStatus("confirming", MyApplication.getResString(R.string.paying));
                        }
                    } else {
                        //支付失败
                        if (payCallback != null) {
                            payCallback.onPayStatus("fail", MyApplication.getResString(R.string.pay_fail));
                        }
                    }
                } else {
                    //下单失败
                    if (payCallback != null) {
                        payCallback.onPayStatus("fail", MyApplication.getResString(R.string.place_order_fail));
                    }
                }
            }
        }.execute();
    }

    /**
     * 使用微信购买
     */
    public void payWithWechat(String commodityId, String place, boolean deducted, String orderPrice) {
        StatService.onEvent(activity, "pay_wx", "");
        // Stored up front for the same reason as in payWithAlipay: the later order query reads
        // this field.
        this.commodityId = commodityId;
        new AsyncTask<Object, Object, PayReq>() {
            @Override
            protected void onPreExecute() {
                if (payCallback != null) {
                    payCallback.showLoading();
                }
            }

            @Override
            protected PayReq doInBackground(Object... objects) {
                //调通微信api下单，生成微信支付服务器需要的订单信息
                String payStr = requestWxOrder(commodityId, place, deducted, orderPrice);
                // WeChat's unifiedorder service, unless the setting points the order elsewhere.
                byte[] buf = HttpUtil2.post(System.getProperty(ApiConfig.WX_UNIFIEDORDER_URL_PROPERTY, "https://api.mch.weixin.qq.com/pay/unifiedorder"), payStr);
                // A failed post gives null here, which startWxPay reports as a failed order.
                if (buf == null) {
                    return null;
                }
                // The bytes are decoded with the platform default charset.
                String content = new String(buf);

                // A null map means the XML could not be parsed; only prepay_id is read from a good
                // one.
                Map<String, String> xml = parseXmlResponse(content);
                if(xml == null) {
                    return null;
                }
                String prepayId = xml.get("prepay_id");
                // Without a prepay_id no request is built, and the task yields null.
                if(EmptyCheckUtil.hasText(prepayId)) {
                    PayReq req = new PayReq();
                    req.prepayId = prepayId;
                    req.appId = "YOUR_WX_APP_ID";
                    req.partnerId = "YOUR_WX_PARTNER_ID";
                    req.packageValue = "Sign=WXPay";
                    req.nonceStr = AppUtil.getUUID();
                    // Seconds since the epoch: for example 1234567 ms gives "1234".
                    req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                    try {
                        // The request is returned only when the server supplied a non-empty sign.
                        // Otherwise the task yields null, like every other failure here.
                        if(signPayRequest(req)) {
                            return req;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            // Flattens one level of XML into tag-to-text pairs, skipping the root "xml" tag; a
            // repeated tag keeps its last value. For example, <xml><prepay_id>ab</prepay_id></xml>
            // gives {prepay_id=ab}. Nested elements make nextText throw, so the whole call returns
            // null.
            public Map<String, String> parseXmlResponse(String xml) {
                try {
                    Map<String, String> map = new HashMap<>();
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(xml));
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagName = parser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                if (!"xml".equals(tagName)) {
                                    // nextText leaves the parser on the matching END_TAG, so the
                                    // next() call below moves past this element.
                                    String _val = parser.nextText();
                                    map.put(tagName, _val);
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }
                        eventType = parser.next();
                    }
                    return map;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            private String requestWxOrder(String commodityId, String place, boolean deducted, String orderPrice) {
                String url = ApiConfig.BASE_URL + "pay/place_order";
                Map<String, String> params = new HashMap<>();
                // This request uses way "wx2" and the key goods_id, while the Alipay and cai coin
                // requests send commodity_id.
                params.put("way", "wx2");
                params.put("place", place);
                params.put("goods_id", commodityId);
                params.put("cai_coin_deduct", deducted ? "1" : "0");
                params.put("custom_amount", orderPrice);
                JSONObject result = ApiClient.requestWithUserInfo(url, params);
                try {
                    int state = result.getInt("state");
                    if (state == 200) {
                        JSONObject data = result.getJSONObject("data");
                        // product_args is posted to the unified order service exactly as received.
                        String payStr = data.getString("product_args");
                        outTradeNo = data.getString("out_trade_no");
                        return payStr;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            // Sends the six PayReq fields as sign_params with way "wx" to the server's sign_order
            // endpoint. On success it writes the returned sign into payReq. JSONException can only
            // come from building the request; errors in the response are caught and give false.
            private boolean signPayRequest(PayReq payReq) throws JSONException {
                JSONObject unsignedInfo = new JSONObject();
                unsignedInfo.put("way", "wx");
                JSONObject signParams = new JSONObject();
                signParams.put("appid", payReq.appId);
                signParams.put("noncestr", payReq.nonceStr);
                signParams.put("package", payReq.packageValue);
                signParams.put("partnerid", payReq.partnerId);
                signParams.put("prepayid", payReq.prepayId);
                signParams.put("timestamp", payReq.timeStamp);
                unsignedInfo.put("sign_params", signParams);

                JSONObject result = ApiClient.postJson(ApiConfig.BASE_URL + "pay/sign_order", unsignedInfo);
                try {
                    int state = result.getInt("state");
                    // HTTP_OK equals 200, the same success state checked by the other requests.
                    if(state == HttpURLConnection.HTTP_OK) {
                        JSONObject extra = result.getJSONObject("data");
                        String cryptoSign = extra.getString("sign");
                        if(EmptyCheckUtil.hasText(cryptoSign)) {
                            payReq.sign = cryptoSign;
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(PayReq request) {
                startWxPay(request);
            }

            protected void startWxPay(PayReq request) {
                if (request != null) {
                    // The API object is made without an app id, so registerApp must run before
                    // sendReq.
                    IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, null);
                    msgApi.registerApp("YOUR_WX_APP_ID");
                    // A false sendReq is retried once, and both attempts are logged with the order
                    // number. Only a second failure is reported; a successful send reports nothing
                    // here.
                    if (!msgApi.sendReq(request)) {//真正启动微信客户端
                        ErrorLogger.logMessage("wxpay", "pay_order_retry:" + outTradeNo);
                        if (!msgApi.sendReq(request)) {
                            ErrorLogger.logMessage("wxpay", "pay_order_fail:" + outTradeNo);
                            if (payCallback != null) {
                                payCallback.onPayStatus("fail", MyApplication.getResString(R.string.pay_order_fail));
                            }
                        }
                    }
                } else {
                    // Logs the order number as "null" when the order was never placed.
                    ErrorLogger.logMessage("wxpay", "place_order_fail:" + outTradeNo);
                    if (payCallback != null) {
                        payCallback.onPayStatus("fail", MyApplication.getResString(R.string.pay_order_fail));
                    }
                }
            }
        }.execute();
    }

    /**
     * Maps ProgressCache.lastSelected as follows: 1 asks the server about the order with type
     * "wx", 0 reports a failure, and -1 reports a cancel. Null or any other value reports nothing.
     * The value is cleared on every call, so one outcome is handled at most once.
     */
    public void handlePendingPayResult() {
        if (ProgressCache.lastSelected != null) {
            if (ProgressCache.lastSelected == 1) {
                queryOrderResult("wx");
            } else if (ProgressCache.lastSelected == 0) {
                //支付结果失败
                if (payCallback != null) {
                    payCallback.onPayStatus("fail", MyApplication.getResString(R.string.pay_fail));
                }
            } else if (ProgressCache.lastSelected == -1) {
                //已取消支付
                if (payCallback != null) {
                    payCallback.onPayStatus("cancel", "已取消支付");
                }
            }
        }
        // Cleared even when no branch matched, so a later call cannot act on a stale value.
        ProgressCache.lastSelected = null;
    }

    /**
     * 使用菜币购买
     */
    public void payWithCaiCoin(String commodityId, String place, boolean deducted) {
        // Unlike the other two channels, no statistics event is sent for this one.
        this.commodityId = commodityId;
        new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected void onPreExecute() {
                if (payCallback != null) {
                    payCallback.showLoading();
                }
            }

            @Override
            protected Boolean doInBackground(Object... objects) {
                // Success means only that the order was placed; no SDK step follows for this
                // channel.
                return requestCaiCoinOrder(commodityId, place, deducted);
            }

            private boolean requestCaiCoinOrder(String commodityId, String place, boolean deducted) {
                String url = ApiConfig.BASE_URL + "pay/place_order";
                Map<String, String> params = new HashMap<>();
                // No custom_amount is sent for this channel, unlike the Alipay and WeChat
                // requests.
                params.put("way", "cai_shi");
                params.put("place", place);
                params.put("commodity_id", commodityId);
                params.put("cai_coin_deduct", deducted ? "1" : "0");
                JSONObject result = ApiClient.requestWithUserInfo(url, params);
                try {
                    int state = result.getInt("state");
                    if (state == 200) {
                        JSONObject data = result.getJSONObject("data");
                        outTradeNo = data.getString("out_trade_no");
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                handleCaiCoinResult(aBoolean);
            }

            protected void handleCaiCoinResult(boolean success) {
                if (success) {
                    // The order query for this channel uses the same way string as the order
                    // request.
                    queryOrderResult("cai_shi");
                } else {
                    if (payCallback != null) {
                        payCallback.onPayStatus("fail", MyApplication.getResString(R.string.place_order_fail));
                    }
                }
            }
        }.execute();
    }

    /**
     * 请求服务器接口，查询订单的生成情况
     *
     * @param type 支付方式
     */
    private void queryOrderResult(final String type) {
        // outTradeNo and commodityId are read when the background step runs, not when this method
        // is called, so a payment started in between changes what is sent.
        new AsyncTask<String, Object, CreateOrderResponse>() {

            @Override
            protected CreateOrderResponse doInBackground(String... strings) {
                return queryCreateOrder(strings);
            }

            @Override
            protected void onPostExecute(CreateOrderResponse createOrderResponse) {
                notifyOrderCreated(createOrderResponse);
            }

            protected CreateOrderResponse queryCreateOrder(String... params) {
                // Only the captured type and the shared fields are used; the task's string
                // arguments are not.
                return PayRequest.createOrder(type, outTradeNo, commodityId);
            }

            protected void notifyOrderCreated(CreateOrderResponse createOrderResponse) {
                if (payCallback != null) {
                    // The callback gets the server response together with the order number used in
                    // the query.
                    payCallback.onOrderCreated(createOrderResponse, outTradeNo);
                }
            }
        }.execute();
    }

    /**
     * Later callbacks are skipped, but tasks that are already running still finish their network
     * calls.
     */
    public void detachCallback() {
        payCallback = null;
    }

    /**
     * showLoading comes before each order request. onOrderCreated follows a server order query,
     * and onPayStatus carries a state of "fail", "confirming" or "cancel" with a message to show.
     */
    public interface PayCallback {

        void showLoading();

        void onOrderCreated(CreateOrderResponse createOrderResponse, String outTradeNo);

        void onPayStatus(String state, String errMsg);
    }
}
