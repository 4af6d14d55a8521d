/*
 * Sends HTTP requests asynchronously through one OkHttpClient held by a lazily created singleton.
 * Each method builds a POST or GET for the given URL and enqueues it, so the call returns at once
 * and the outcome reaches the caller's Callback on an OkHttp background thread. The POST variants
 * differ only in the body: raw text, url-encoded form fields from a map, JSON, or a body the
 * caller has already built.
 */
package util;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpManager {

    /**
     * Shared by every request so they all reuse the same connection pool and dispatcher.
     */
    private OkHttpClient okHttpClient;
    private static HttpManager httpManager;
    private static String TAG = "HttpManager";

    private HttpManager() {
        okHttpClient = new OkHttpClient();

    }

    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static HttpManager getInstance() {

        if (httpManager == null) {

            httpManager = new HttpManager();
        }
        return httpManager;
    }
    public void httpGet(String url, Callback callback){
        Request request = new Request.Builder().url(url).get().build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    public void httpPostString(String url, String json, Callback callback) {
        // The body is sent as text/x-markdown, so a server that checks for application/json will
        // not treat it as JSON.
        MediaType markdown = MediaType.parse("text/x-markdown; charset=utf-8");
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(markdown, json))
                .build();
        okHttpClient.newCall(request).enqueue(callback);

    }

    public void httpPostMap(String url, Map<String, String> maps, Callback callback) {
        LogUtil.i("httpPostMap", " httpPostMap  url:=====" + url);
        FormBody.Builder builder = new FormBody.Builder();

        // Each map entry becomes one url-encoded form field, in the map's iteration order.
        for (Map.Entry<String, String> entry : maps.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        RequestBody formBody = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(callback);
    }
    public void httpPostJson(String url, String json,Callback callback) {
        // FormBody.create here is the static RequestBody.create, so the JSON string is sent as-is
        // with an application/json type, not form-encoded.
        RequestBody formBody=FormBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        LogUtil.i("httpPostJson","url:"+url);
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(callback);

    }
    /**
     * The body is used unchanged, so its own media type decides the Content-Type header.
     */
    public void httpPostMap1(String url, RequestBody formBody, Callback callback) {
        LogUtil.i("httpPostMap", " httpPostMap  url:=====" + url);
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(callback);
    }

}
