package com.alravik.android.content.gup.impl;

/**
 * The HTTP status that GUP answered a request with.
 */
public class GupStatus {
    private final Integer status;

    public GupStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }
}
