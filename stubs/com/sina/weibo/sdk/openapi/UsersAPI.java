/*
 * Stand-in for the Sina Weibo SDK: the users open API. The Weibo server can't be reached: show() answers
 * with the user JSON a test put in `users` under its uid (for a valid token), and otherwise
 * fails as an unreachable server does.
 */
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UsersAPI {
    /** uid -> the user JSON the Weibo server would answer. */
    public static final Map<Long, String> users = new ConcurrentHashMap<>();

    private final Oauth2AccessToken accessToken;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void show(final long uid, final RequestListener listener) {
        final String json = accessToken != null && accessToken.isSessionValid() ? users.get(uid) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (json != null) {
                    listener.onComplete(json);
                } else {
                    listener.onWeiboException(new WeiboException("Weibo server is not available"));
                }
            }
        });
    }
}
