package cn.galvivo.util;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The legacy HTTP path (Apache HttpClient): text requests of the JSON API, file downloads and
 * the CDN's checksum lookup. Requests answer null when they fail.
 */
public class HttpHelper {
    private static final int DEFAULT_TIMEOUT = 15 * 1000;
    private static HttpHelper instance;

    private HttpClient client;

    public static synchronized HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    private HttpHelper() {
        client = createClient(DEFAULT_TIMEOUT);
    }

    /**
     * A client whose connect and read timeouts are this many milliseconds; it unpacks gzip bodies.
     */
    public HttpClient createClient(int timeoutMs) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs)
                .setConnectionRequestTimeout(timeoutMs)
                .build();
        return HttpClientBuilder.create().setDefaultRequestConfig(config).build();
    }

    public HttpClient createDefaultClient() {
        return createClient(DEFAULT_TIMEOUT);
    }

    public String get(String url, Map<String, String> params, Map<String, String> headers) {
        HttpGet get = new HttpGet(withQuery(url, params));
        return execute(get, headers, true);
    }

    /**
     * Form POST. With checkState, an answer whose HTTP status is not 200 counts as no answer.
     */
    public String postForm(String url, Map<String, String> params, Map<String, String> headers, boolean checkState) {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
        }
        try {
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return execute(post, headers, checkState);
    }

    /**
     * JSON POST; a user id, when given, goes along as the user_id query parameter.
     */
    public String postJson(String url, JSONObject params, Map<String, String> headers, Integer userId) {
        if (userId != null) {
            url = url + (url.contains("?") ? "&" : "?") + "user_id=" + userId;
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(params.toString(), ContentType.APPLICATION_JSON));
        return execute(post, headers, true);
    }

    /**
     * POSTs the text Base64-encoded as the body.
     */
    public String postBase64(String url, String params, Map<String, String> headers) {
        HttpPost post = new HttpPost(url);
        String body = Base64.encodeToString(params.getBytes(), Base64.NO_WRAP);
        post.setEntity(new StringEntity(body, ContentType.TEXT_PLAIN));
        return execute(post, headers, true);
    }

    /**
     * The CDN's MD5 answer for a stored file (the text contains the hash), "server_error" when the
     * CDN fails, null when the file is unknown or the CDN can't be reached.
     */
    public String fetchMd5(String baseUrl, String path) {
        HttpGet get = new HttpGet(baseUrl + path + "?qhash/md5");
        try {
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status >= 500) return "server_error";
            return status == HttpStatus.SC_OK ? body : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            get.releaseConnection();
        }
    }

    /**
     * Saves the answer's body to this path; false (and no file) on any failure.
     */
    public boolean downloadFile(String url, Map<String, String> params, Map<String, String> headers, String path) {
        HttpGet get = new HttpGet(withQuery(url, params));
        addHeaders(get, headers);
        File target = new File(path);
        File temp = new File(path + ".tmp");
        try {
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
                return false;
            }
            FileUtil.mkParentDir(path);
            InputStream in = entity.getContent();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return temp.renameTo(target);
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            return false;
        } finally {
            get.releaseConnection();
        }
    }

    private String execute(HttpRequestBase request, Map<String, String> headers, boolean okOnly) {
        addHeaders(request, headers);
        try {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (okOnly && status != HttpStatus.SC_OK) {
                DebugLog.print("http " + status + ": " + request.getURI());
                return null;
            }
            return body;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            request.releaseConnection();
        }
    }

    private static void addHeaders(HttpRequestBase request, Map<String, String> headers) {
        if (headers == null) return;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getValue() != null) {
                request.addHeader(e.getKey(), e.getValue());
            }
        }
    }

    private static String withQuery(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) return url;
        StringBuilder sb = new StringBuilder(url);
        char sep = url.contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(e.getValue() == null ? "" : URLEncoder.encode(e.getValue(), "UTF-8"));
                sep = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
