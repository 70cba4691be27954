/*
 * Static GET and POST helpers around one shared OkHttp client, returning the body as text or
 * parsing it as JSON. Each helper builds a Request and either queues it with the caller's callback
 * or runs it through execute, which blocks and closes the response. Query strings come from query
 * and form bodies from form. The cookie jar is the only state the calls share.
 */
package com.fenterio.baoerji.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求：所有请求共用一个OkHttpClient，服务器的会话cookie保存在内存里，
 * 所以不带userId的请求（绑定、解绑、头像）也以登录的用户身份到达服务器。
 * 同步方法在子线程里调用；参数值为null的不发送。
 */
public class XHttp {

    /**
     * Cookies are keyed by name only, so a later cookie with the same name replaces the earlier
     * one whatever its domain or path; they last only as long as the process.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
        // The app's hosts are one back end, so its session cookie goes with every request.
        private final Map<String, Cookie> cookies = new HashMap<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
            for (Cookie cookie : list) {
                cookies.put(cookie.name(), cookie);
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            // A copy, so the list OkHttp sends does not change if another response saves cookies
            // meanwhile.
            return new ArrayList<>(cookies.values());
        }
    }).build();

    /** 异步GET，参数放在查询串里 */
    public static void get(String url, Map<String, String> params, Callback callback) {
        // Returns at once; the callback runs later on an OkHttp thread, not the caller's.
        client.newCall(new Request.Builder().url(query(url, params)).build()).enqueue(callback);
    }

    public static String get(String url) throws IOException {
        return execute(new Request.Builder().url(url).build());
    }

    public static JSONArray getJsonArr(String url) throws IOException, JSONException {
        // The body must be JSON array text, otherwise JSONException is thrown.
        return new JSONArray(get(url));
    }

    public static JSONObject getJson(String url, String accessToken, String uid) throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("uid", uid);
        // A null token or uid is left out of the query rather than sent empty.
        return new JSONObject(execute(new Request.Builder().url(query(url, params)).build()));
    }

    public static JSONObject postJson(String url, Map<String, String> params) throws IOException, JSONException {
        return new JSONObject(execute(new Request.Builder().url(url).post(form(params)).build()));
    }

    /** 上传图片文件（multipart，字段名image） */
    public static JSONObject postJsonImg(String url, String filePath) throws IOException, JSONException {
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        return new JSONObject(execute(new Request.Builder().url(url).post(body).build()));
    }

    public static void post(String url, Map<String, String> params) throws IOException {
        // The response body is read and dropped.
        execute(new Request.Builder().url(url).post(form(params)).build());
    }

    /** 上传列表：每一项作为一个song字段 */
    public static void postback(String url, ArrayList<String> list) throws IOException {
        FormBody.Builder builder = new FormBody.Builder();
        for (String item : list) {
            if (item != null) {
                // Each non-null item is its own song field, so ["a", "b"] sends song=a and song=b.
                builder.add("song", item);
            }
        }
        execute(new Request.Builder().url(url).post(builder.build()).build());
    }

    public static void postnoback(String url, HashMap<String, String> params) throws IOException {
        // Same request as post; the body is not returned.
        post(url, params);
    }

    private static HttpUrl query(String url, Map<String, String> params) {
        // HttpUrl.get throws IllegalArgumentException when the url text is not a valid http or
        // https URL.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        // For example params {uid="7", access_token=null} append only uid=7; keys and values are
        // percent-encoded by the builder.
        return builder.build();
    }

    private static FormBody form(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    private static String execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            // The whole body is read into memory, and try-with-resources closes the response even
            // if reading fails. The HTTP status is not checked, so an error response's body is
            // returned like any other.
            return response.body().string();
        }
    }
}
