package com.shanbay.mock;

import android.content.Context;

import com.shanbay.mock.api.StandardMockApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for the shanbay mock-api library: an OkHttp interceptor that answers a request matching
 * one of its suites' apis with that api's data file from the assets (mockdata/[suite]/[file]) and
 * passes every other request on.
 */
public class MockApiInterceptor implements Interceptor {
    private final Context context;
    private final List<MockApiSuite> suites = new ArrayList<>();

    public MockApiInterceptor(Context context) {
        this.context = context;
    }

    public void addMockApiSuite(MockApiSuite suite) {
        suites.add(suite);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        for (MockApiSuite suite : suites) {
            for (StandardMockApi api : suite.getApis()) {
                if (api.matches(request.method(), url) && api.getSuccessDataFile() != null) {
                    byte[] data = readAsset("mockdata/" + suite.getName() + "/" + api.getSuccessDataFile());
                    return new Response.Builder()
                            .request(request)
                            .protocol(Protocol.HTTP_1_1)
                            .code(200)
                            .message("OK")
                            .body(ResponseBody.create(MediaType.parse("application/json"), data))
                            .build();
                }
            }
        }
        return chain.proceed(request);
    }

    private byte[] readAsset(String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
            return out.toByteArray();
        }
    }
}
