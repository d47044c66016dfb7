/*
 * Stand-in for the Tencent QQ connect SDK (com.tencent.tauth): QQ login and sharing to QQ and
 * Qzone. No QQ client or QQ server is reached and nothing leaves the machine. Each request is
 * checked as the SDK checks it (a share needs its link or its local image), kept in `requests`,
 * and answered to its listener on the main thread as `answer` says: cancelled (the user came back
 * from QQ without finishing) unless a test asks for a completed or failed answer; a completed
 * answer hands the listener `answerData`.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tencent {
    public static final int ANSWER_CANCEL = 0;
    public static final int ANSWER_COMPLETE = 1;
    public static final int ANSWER_ERROR = 2;

    /** How the next logins and shares end: ANSWER_CANCEL unless a test sets another. */
    public static volatile int answer = ANSWER_CANCEL;
    /** What a completed answer hands the listener ({"ret": 0} when none is set). */
    public static volatile JSONObject answerData;
    /** The requests received, oldest first; each carries its "action" (login, shareToQQ, shareToQzone). */
    public static final List<Bundle> requests = new CopyOnWriteArrayList<>();

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Bundle request = new Bundle();
        request.putString("scope", scope);
        handle("login", request, null, listener);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        String missing;
        if (params.getInt("req_type", 1) == 5) {
            missing = params.getString("imageLocalUrl") == null ? "imageLocalUrl" : null;
        } else {
            missing = params.getString("targetUrl") == null ? "targetUrl" : null;
        }
        handle("shareToQQ", params, missing, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        handle("shareToQzone", params, params.getString("targetUrl") == null ? "targetUrl" : null, listener);
    }

    /**
     * Answers here come straight to the listener, never through an activity result, so there is
     * none to hand on.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private void handle(String action, Bundle params, final String missing, final IUiListener listener) {
        Bundle request = new Bundle(params);
        request.putString("action", action);
        request.putString("appid", appId);
        requests.add(request);
        if (listener == null) return;
        final int result = answer;
        final JSONObject data = answerData;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (missing != null) {
                    listener.onError(new UiError(-6, "parameter missing", missing));
                } else if (result == ANSWER_COMPLETE) {
                    listener.onComplete(data != null ? data : ok());
                } else if (result == ANSWER_ERROR) {
                    listener.onError(new UiError(-1, "QQ is not available", null));
                } else {
                    listener.onCancel();
                }
            }
        });
    }

    private static JSONObject ok() {
        try {
            return new JSONObject().put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
