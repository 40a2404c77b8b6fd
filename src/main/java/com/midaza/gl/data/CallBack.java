package com.midaza.gl.data;

/**
 * Result of an asynchronous data request, delivered on the main thread.
 */
public interface CallBack<T> {

    void onResponse(T t);

    void onFailure(Exception e);
}
