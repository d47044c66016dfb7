/*
 * Decompresses gzip-encoded responses by hand: the body is read in full, decoded as UTF-8 text and
 * put back as a new JSON body.
 */
package cn.galvivo.net.retrofit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 手动处理gzip 数据的 拦截器
 */

public class GzipResponseInterceptor implements Interceptor {

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=UTF-8");

    /**
     * 对 gzip 压缩过的返回数据进行解压
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response = chain.proceed(request);
        // The rebuilt response keeps the original headers, Content-Encoding included, but carries
        // the decompressed text with a JSON content type.
        Response.Builder builder = response.newBuilder();
        String encoding = response.header("Content-Encoding");
        // The header match ignores case, so "GZIP" also counts; any other encoding, or none,
        // passes through untouched.
        if (encoding != null && "gzip".equals(encoding.toLowerCase(Locale.CHINA))) {
            InputStream inputStream = response.body().byteStream();
            GZIPInputStream gZIPInputStream = new GZIPInputStream(inputStream);
            InputStreamReader inputStreamReader = new InputStreamReader(gZIPInputStream, "utf-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops line endings, so "\r\n" is added back after each line. A body whose
            // last line had no ending gains one, and a lone "\n" becomes "\r\n".
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\r\n");
            }
            inputStreamReader.close();
            gZIPInputStream.close();

            //检测 返回数据是否 压缩过，如果是就手动进行处理
            return builder.body(ResponseBody.create(jsonMediaType, result.toString())).build();
        }

        return response;

    }
}
