package com.pelvador.classsdk;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * HTTP client of the class platform. Every request is enqueued on one shared OkHttpClient and
 * answers through the okhttp3 Callback it is given, on an OkHttp thread.
 */
public class VHAPI {
    /**
     * Bases set by VHClass.initExtra; callers append paths without a slash, so each ends in "/".
     */
    public static String BASE_URL;
    public static String BASE_YUN_URL;
    public static String BASE_CHAT_URL;

    /**
     * One client for every call, so all requests share its connection pool and dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Form POST of params to BASE_URL + area.
     */
    public static void post(String area, String tag, Map<String, String> params, Callback callback) {
        post(BASE_URL, area, tag, params, callback);
    }

    /**
     * Form POST of params to baseUrl + area. Null values are left out of the form.
     */
    public static void post(String baseUrl, String area, String tag, Map<String, String> params, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // params must not be null; an empty map sends an empty form.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                body.add(entry.getKey(), entry.getValue());
            }
        }
        // The tag stays on the Request and can be read back from call.request().tag().
        client.newCall(new Request.Builder().url(baseUrl + area).tag(tag).post(body.build()).build())
                .enqueue(callback);
    }

    /**
     * POST of a ready body to a full URL.
     */
    public static void post(String url, RequestBody body, Callback callback) {
        // url is used as given, with no base prepended.
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }

    /**
     * GET of a full URL.
     */
    public static void get(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
