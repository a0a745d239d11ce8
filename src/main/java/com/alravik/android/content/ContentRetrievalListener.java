package com.alravik.android.content;

/**
 * Receives the result of a content request: the parsed data, or the exception that ended it.
 */
public interface ContentRetrievalListener<T> {
    void onResponse(T data);

    void onError(Exception e);
}
