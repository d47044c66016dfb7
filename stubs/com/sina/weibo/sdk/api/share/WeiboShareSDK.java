/*
 * Stand-in for the Sina Weibo SDK: no Weibo client or server is reached and nothing leaves the machine.
 * A share request is checked as the SDK checks it (an app that registered, a message with media)
 * and kept in `requests` in place of being handed to the Weibo client; the client's answer goes
 * to an activity the app never reads, so none is made.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeiboShareSDK {
    /** The share requests the Weibo client got, oldest first. */
    public static final List<BaseRequest> requests = new CopyOnWriteArrayList<>();

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            private boolean registered;

            @Override
            public boolean registerApp() {
                registered = appKey != null;
                return registered;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request) {
                if (!registered || !(request instanceof SendMultiMessageToWeiboRequest)) return false;
                SendMultiMessageToWeiboRequest send = (SendMultiMessageToWeiboRequest) request;
                if (send.multiMessage == null || (send.multiMessage.mediaObject == null && send.multiMessage.imageObject == null)) {
                    return false;
                }
                requests.add(request);
                return true;
            }
        };
    }
}
