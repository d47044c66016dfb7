/*
 * Sends a push statistics record (channel, push id, action) to the server asynchronously through
 * the shared Retrofit API, and only logs the outcome.
 */
package cn.galvivo.util;

import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.net.retrofit.RetrofitManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GtStatUtils {
    public GtStatUtils() {
    }

    public static void reportStat(final String channel, final String pushId, final int action) {
        // enqueue returns at once and callers get no result. onResponse fires for any HTTP reply,
        // so success is logged without checking the status or body.
        RetrofitManager.getInstance().getApi().postGtStat(channel, pushId, action).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                DebugLog.debugTagged("GTStatUtils", "success:" + channel + "," + pushId + "," + action);
            }

            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                DebugLog.debugTagged("GTStatUtils", "fail:" + channel + "," + pushId + "," + action);
            }
        });
    }
}
