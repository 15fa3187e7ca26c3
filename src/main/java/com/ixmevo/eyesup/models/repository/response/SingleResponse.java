/*
 * Carries one payload of type T beside BaseResponse's status and message; data stays null until a
 * constructor or setData supplies it.
 */
package com.ixmevo.eyesup.models.repository.response;

/**
 * An answer whose data is one object.
 */
public class SingleResponse<T> extends BaseResponse {
    private T data;

    public SingleResponse() {
    }

    public SingleResponse(Integer statusCode, String message, T data) {
        super(statusCode, message);
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
