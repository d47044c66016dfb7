/*
 * Stand-in for the Sina Weibo SDK: the share entry of the SDK (see WeiboShareSDK).
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

public interface IWeiboShareAPI {
    boolean registerApp();

    boolean sendRequest(Activity activity, BaseRequest request);
}
