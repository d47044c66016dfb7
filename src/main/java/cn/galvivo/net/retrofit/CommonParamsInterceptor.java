/*
 * Adds the headers from ApiClient.buildClientHeaders to each outgoing request before passing it
 * on.
 */
package cn.galvivo.net.retrofit;

import cn.galvivo.net.ApiClient;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

/**
 * 每次请求设置公共参数的拦截器
 */

public class CommonParamsInterceptor implements Interceptor {


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        try {
            // If building the headers throws JSONException, the request still goes out without
            // these headers. addHeader appends, so a name that is already present keeps both
            // values.
            Map<String, String> map = ApiClient.buildClientHeaders();
            for (String key : map.keySet()) {
                builder.addHeader(key, map.get(key));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return chain.proceed(builder.build());
    }
}
