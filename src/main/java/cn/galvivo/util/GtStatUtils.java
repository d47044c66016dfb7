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

    /**
     * The call is queued asynchronously and its result is only logged. Retrofit calls onResponse
     * for any HTTP reply, error statuses included, so the "success" line only means a reply
     * arrived.
     */
    public static void reportStat(final String s, final String e, final int value) {
        RetrofitManager.getInstance().getApi().postGtStat(s, e, value).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                DebugLog.debugTagged("GTStatUtils", "success:" + s + "," + e + "," + value);
            }

            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                DebugLog.debugTagged("GTStatUtils", "fail:" + s + "," + e + "," + value);
            }
        });
    }
}
