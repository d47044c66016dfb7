/*
 * Builds and holds, as one shared instance, the Retrofit service objects for the app's API. Both
 * services share the base URL, the custom Gson converter, the common-header and gzip interceptors,
 * and the connect timeout. The main api is built in the constructor, hands enqueued callbacks to
 * the main thread and logs bodies in debug mode. The plain api is built on first request and adds
 * RxJava2 call adapters instead of a callback executor. getApi rebuilds the main api, with mock
 * interceptors in debug mode, only when that field is null.
 */
package cn.galvivo.net.retrofit;

import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.util.DebugLog;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.shanbay.mock.MockApiInterceptor;
import com.shanbay.mock.MockApiSuite;
import com.shanbay.mock.api.StandardMockApi;
import com.shanbay.mock.constant.MockHttpMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

/**
 * 我们 把初始化retrofit2 的 地方 提取到 这里进行初始化
 */

public class RetrofitManager {

    private static RetrofitManager instance;
    /**
     * Callbacks of enqueued calls run on the main thread, as Retrofit does on a device; it tells a
     * device by the VM's name, which a host JVM does not carry.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            MyApplication.getMainHandler().post(command);
        }
    };
    private ColorVApiService api;
    private ColorVApiService plainApi;

    /**
     * In seconds and used only as the connect timeout: 3000 s, that is 50 minutes, in the dev
     * environment, and 30 s otherwise.
     */
    public static final long timeoutSeconds = AppConfig.isDevEnv ? 3000L : 30L;

    /**
     * Keys are HTTP methods matched case-insensitively, and only GET and POST are used; values go
     * to StandardMockApi with that method. Because they are map keys, there is at most one rule
     * per method.
     */
    private HashMap<String, String> mockRules;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building a manager.
     */
    public static RetrofitManager getInstance() {
        if (instance == null) {
            synchronized (RetrofitManager.class) {
                if (instance == null) {
                    instance = new RetrofitManager();
                }
            }
        }
        return instance;
    }

    private RetrofitManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Application interceptors run in the order they are added. Because the logger is first,
        // it prints requests before the common headers are added and responses after the gzip
        // interceptor has decompressed them.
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

        CommonParamsInterceptor clientArgsInterceptor = new CommonParamsInterceptor();

        GzipResponseInterceptor gzipInterceptor = new GzipResponseInterceptor();
        builder.addInterceptor(clientArgsInterceptor)
                .addInterceptor(gzipInterceptor)
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();


        // Only Retrofit's built-in call adapters apply here, since no RxJava2 factory is added;
        // callbacks run through MAIN_THREAD.
        api = new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(ApiConfig.baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD)
                .build().create(ColorVApiService.class);

    }

    private ColorVApiService createPlainService() {
        OkHttpClient.Builder plainClientBuilder = new OkHttpClient.Builder();
        // This logger uses OkHttp's default output rather than DebugLog, and it stays in the chain
        // at level NONE outside debug mode.
        HttpLoggingInterceptor plainLogging = new HttpLoggingInterceptor();
        if (AppConfig.isDebugMode) {
            plainLogging.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            plainLogging.setLevel(HttpLoggingInterceptor.Level.NONE);
        }

        CommonParamsInterceptor clientArgsInterceptor = new CommonParamsInterceptor();

        OkHttpClient okHttpClient = plainClientBuilder
                .addInterceptor(plainLogging)
                .addInterceptor(clientArgsInterceptor)
                .addInterceptor(new GzipResponseInterceptor())
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();


        // RxJava2CallAdapterFactory lets this service's methods return RxJava2 types; the threads
        // they run on are then set by the caller's schedulers.
        ColorVApiService impl = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(ApiConfig.baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ColorVApiService.class);


        return impl;
    }


    public synchronized ColorVApiService getApi() {
        // Since the constructor sets api, the rebuild below runs only when the field is null.
        if (api != null) {
            ColorVApiService tmp = instance.api;
            return api;
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (AppConfig.isDebugMode) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    DebugLog.debug(message);
                }
            });
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(logging);

            //开启 mock 功能，设置拦截器
            com.shanbay.mock.MockApiSuite ruleBuilder = new com.shanbay.mock.MockApiSuite("index");
            // Each GET or POST entry becomes a mock that answers with demo.json as its success
            // data. Other keys are skipped, and with no entries no mock interceptor is added.
            if (mockRules.size() > 0) {
                for (Map.Entry<String, String> entry : mockRules.entrySet()) {
                    switch (entry.getKey().toUpperCase()) {
                        case "GET":
                            com.shanbay.mock.api.StandardMockApi getRule = new com.shanbay.mock.api.StandardMockApi(MockHttpMethod.GET, entry.getValue());
                            ruleBuilder.addMockApi(getRule.setSuccessDataFile("demo.json"));
                            break;
                        case "POST":
                            com.shanbay.mock.api.StandardMockApi postRule = new com.shanbay.mock.api.StandardMockApi(MockHttpMethod.POST, entry.getValue());
                            ruleBuilder.addMockApi(postRule.setSuccessDataFile("demo.json"));
                            break;
                    }
                }

                com.shanbay.mock.MockApiInterceptor mockInterceptor = new com.shanbay.mock.MockApiInterceptor(MyApplication.getContext());
                mockInterceptor.addMockApiSuite(ruleBuilder);
                // The mock interceptor sits after the logger and before the header and gzip
                // interceptors in the chain.
                builder.addInterceptor(mockInterceptor);
            }


        }

        CommonParamsInterceptor clientArgsInterceptor = new CommonParamsInterceptor();

        builder.addInterceptor(clientArgsInterceptor)
                .addInterceptor(new GzipResponseInterceptor())
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();


        api = new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(ApiConfig.baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD)
                .build().create(ColorVApiService.class);

        return api;
    }

    /**
     * Built on the first call and kept for later calls.
     */
    public ColorVApiService getPlainApi() {
        if (plainApi == null) {
            plainApi = createPlainService();
        }
        return plainApi;
    }

}
