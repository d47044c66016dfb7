/*
 * Sends one-off statistics as GET requests through Retrofit, with the parameters encoded as a
 * query string on a path under the stats domain. reportEventId, reportParams and reportAppCollect
 * all lead to reportToServer with the path app_collect. reportToServer stamps the time and queues
 * the call asynchronously. The Retrofit service is built lazily on first use and shared after
 * that.
 */
package cn.galvivo.util.event;

import android.util.Pair;

import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.Settings;
import cn.galvivo.net.retrofit.CommonParamsInterceptor;
import cn.galvivo.net.retrofit.GsonConverterFactory;
import cn.galvivo.net.retrofit.GzipResponseInterceptor;
import cn.galvivo.util.DebugLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class StatSender {
    /**
     * 事件埋点用
     */
    public static void reportEventId(int eventId) {
        // Wraps the id as the only parameter, so 42 becomes event_id=42.
        reportParams(Pair.create("event_id", eventId + ""));
    }

    @SafeVarargs
    public static void reportParams(Pair<String, String>... params) {
        reportAppCollect(toMap(params));
    }

    /**
     * The map must be mutable because reportToServer adds to it.
     */
    public static void reportAppCollect(Map<String, String> params) {
        reportToServer("app_collect", params);
    }

    // 发送给服务器
    public static void reportToServer(String action, Map<String, String> params) {
        params.put("time_stamp", (System.currentTimeMillis() / 1000) + "");
        StatApi service = getService();
        Call<BaseResponse<EmptyResponse>> call = service.sendStats(action, params);
        call.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                DebugLog.debugTagged("StatUtils", " -> success");
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                DebugLog.debugTagged("StatUtils", " -> fail");
            }
        });
    }
    /**
     * The action fills the path segment, so reportToServer with app_collect requests the stats
     * domain plus /app_collect, with each map entry as a query parameter.
     */
    interface StatApi {
        @GET("{stat_path}")
        Call<BaseResponse<EmptyResponse>> sendStats(@Path("stat_path") String stat_path,
                                                    @QueryMap Map<String, String> params);
    }

    @SafeVarargs
    private static Map<String, String> toMap(Pair<String, String>... params) {
        Map<String, String> map = new HashMap<>();
        for (Pair<String, String> pair : params) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    /**
     * Used only as the connect timeout: 3000 s in the dev environment and 30 s otherwise.
     */
    private static final long timeoutSeconds =  AppConfig.isDevEnv ? 50 * 60 : 30;

    /**
     * volatile so that the double-checked initialisation in getService gives other threads a fully
     * built service.
     */
    private static volatile StatApi service;

    /**
     * Settings is read only on the first call, so a stats domain changed later does not reach the
     * cached service.
     */
    private static StatApi getService() {

        if (service == null) {
            synchronized (StatSender.class) {
                if (service == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // Full request and response bodies are logged only in debug mode.
                    if (AppConfig.isDebugMode) {
                        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                            @Override
                            public void log(String message) {
                                DebugLog.debug(message);
                            }
                        });
                        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                        builder.addInterceptor(logging);
                    }
                    builder.addInterceptor(new CommonParamsInterceptor())
                            .addInterceptor(new GzipResponseInterceptor())
                            .connectTimeout(StatSender.timeoutSeconds, TimeUnit.SECONDS)
                            .build();
                    Retrofit retrofit = new Retrofit.Builder()
                            .client(builder.build())
                            .baseUrl(Settings.getInstance().getStatsDomain() + "/")
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                    service = retrofit.create(StatApi.class);
                }
            }
        }
        return service;
    }
}
