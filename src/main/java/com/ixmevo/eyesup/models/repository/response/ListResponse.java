/*
 * Adds a list payload typed by T to BaseResponse's status and message; the three-argument
 * constructor passes those two up and keeps the list.
 */
package com.ixmevo.eyesup.models.repository.response;

import java.util.List;

/**
 * An answer whose data is a list.
 */
public class ListResponse<T> extends BaseResponse {
    private List<T> data;

    public ListResponse() {
    }

    public ListResponse(Integer statusCode, String message, List<T> data) {
        super(statusCode, message);
        this.data = data;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
