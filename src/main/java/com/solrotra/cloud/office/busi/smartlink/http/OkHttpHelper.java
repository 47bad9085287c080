/*
 * Sends form posts with one shared OkHttp client and turns each answer into a typed object for a
 * BaseCallback. The request runs on OkHttp's thread. Every callback method except onRequestBefore
 * is posted to the main looper, so UI code can run in them. Gson parsing also happens on the main
 * thread, using the type recorded by the callback's constructor.
 */
package com.solrotra.cloud.office.busi.smartlink.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

public class OkHttpHelper {
    private static OkHttpHelper mInstance;
    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();

    public static synchronized OkHttpHelper getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpHelper();
        }
        return mInstance;
    }

    /**
     * Posts params form-encoded; the answer is read with Gson into the callback's type and handed over on the
     * main thread.
     */
    public <T> void post(String url, Map<String, String> params, final BaseCallback<T> callback) {
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        // A Handler on the main looper carries each outcome back to the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Runs at once on the caller's thread, before the call is queued, so a loading indicator
        // can appear first.
        callback.onRequestBefore();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // For a non-2xx status, the body is closed and onError gets the status code with a
                // null exception.
                if (!response.isSuccessful()) {
                    response.body().close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(response, response.code(), null);
                        }
                    });
                    return;
                }
                final String body;
                try {
                    // The body is read here on OkHttp's thread, because string() reads from the
                    // network and closes the body.
                    body = response.body().string();
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failure while reading the body goes to onFailure, like a network
                            // error, not to onError.
                            callback.onFailure(response.request(), e);
                        }
                    });
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        T model;
                        try {
                            // mType is the callback's generic argument; for example, a
                            // BaseCallback<VersionBean> makes Gson build a VersionBean. An empty
                            // body gives null, which still reaches onSuccess.
                            model = gson.fromJson(body, callback.mType);
                        } catch (JsonParseException e) {
                            // Malformed JSON, or JSON that does not fit the type, goes to onError
                            // with the 2xx code and the parse exception.
                            callback.onError(response, response.code(), e);
                            return;
                        }
                        callback.onSuccess(response, model);
                    }
                });
            }
        });
    }
}
