package com.solrotra.cloud.office.busi.smartlink.http;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * The answer of an OkHttpHelper request, on the main thread. T is the type the answer's JSON is read into.
 */
public abstract class BaseCallback<T> {
    final Type mType;

    public BaseCallback() {
        mType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public abstract void onRequestBefore();

    /** The request did not reach the server or its answer could not be read. */
    public abstract void onFailure(Request request, Exception e);

    public abstract void onSuccess(Response response, T t);

    /** The server answered with a non-success status, or with JSON that is not a T. */
    public abstract void onError(Response response, int code, Exception e);
}
