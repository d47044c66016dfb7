/*
 * Stand-in for the Sina Weibo SDK: a Weibo login. No Weibo client or server is reached and nothing leaves
 * the machine: the login is answered on the main thread as `answer` says, cancelled (the user
 * came back from Weibo without finishing) unless a test asks for a completed login, which hands
 * the listener `answerValues` (uid, access_token, expires_in), or for a failed one.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final int ANSWER_CANCEL = 0;
    public static final int ANSWER_COMPLETE = 1;
    public static final int ANSWER_ERROR = 2;

    /** How the next logins end: ANSWER_CANCEL unless a test sets another. */
    public static volatile int answer = ANSWER_CANCEL;
    /** What a completed login hands the listener. */
    public static volatile Bundle answerValues;

    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        final int result = answer;
        final Bundle values = answerValues;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result == ANSWER_COMPLETE && values != null) {
                    listener.onComplete(new Bundle(values));
                } else if (result == ANSWER_ERROR) {
                    listener.onWeiboException(new WeiboException("Weibo is not available"));
                } else {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Logins are answered straight to the listener, never through an activity result.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
