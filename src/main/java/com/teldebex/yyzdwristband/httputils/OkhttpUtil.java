/*
 * Sends form POST and query-string GET requests asynchronously through one client with fixed
 * timeouts. Both methods use a shared request builder that adds the session token taken from the
 * application object. Results reach the caller's OkHttp callback on an OkHttp worker thread, not
 * the UI thread.
 */
package com.teldebex.yyzdwristband.httputils;

import com.teldebex.yyzdwristband.MyApplocation;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One shared OkHttp client; every request carries the login token in the Authorization header.
 */
public class OkhttpUtil {
    /**
     * One client shared by every call, so connections and threads are pooled; a connect over 15
     * seconds, or a read that waits over 30 seconds, ends in the callback's onFailure.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static void okHttpPost(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty field, so its key still appears in the form
                // body.
                form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        client.newCall(request(url).post(form.build()).build()).enqueue(callback);
    }

    public static void okHttpGet(String url, Map<String, String> params, Callback callback) {
        // HttpUrl.parse returns null for a string it cannot parse, so url must be an absolute http
        // or https address.
        HttpUrl.Builder httpUrl = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The builder percent-encodes each name and value and appends them in the map's
                // iteration order.
                httpUrl.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        client.newCall(request(httpUrl.build().toString()).get().build()).enqueue(callback);
    }

    private static Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        MyApplocation app = MyApplocation.getInstance();
        // With no application instance, or a null or empty token, the request goes out without an
        // Authorization header at all. A present token is sent exactly as stored, with no scheme
        // prefix added.
        String token = app == null ? "" : app.getApiAuthorization();
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", token);
        }
        return builder;
    }
}
