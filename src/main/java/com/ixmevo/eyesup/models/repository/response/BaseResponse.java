package com.ixmevo.eyesup.models.repository.response;

/**
 * The envelope of every server answer: {statusCode, message, error, data}. This is the form of
 * answers whose data is not read; the error text is set only on failures.
 */
public class BaseResponse {
    private Integer statusCode;
    private String message;
    private String error;

    public BaseResponse() {
    }

    public BaseResponse(Integer statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setError(String error) {
        this.error = error;
    }
}
