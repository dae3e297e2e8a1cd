/*
 * Reports a failed REST call. buildResult fills in the HTTP status code and response body, while
 * I/O failures carry only a message or a cause and leave the status at 0 and the body null.
 */
package com.elnorel.android.rest;

public class RestRequestException extends Exception {

    public static final long serialVersionUID = 7127792430125878265L;

    /**
     * Stays 0 unless buildResult set it after an unexpected status.
     */
    public int statusCode;
    public String responseBody;

    public RestRequestException() {
        super();
    }

    public void setStatusCode(int statuCode) {
        this.statusCode = statuCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public RestRequestException(String s) {
        super(s);
    }

    public String getResponseBody() {
        return responseBody;
    }

    public RestRequestException(Throwable throwable) {
        super(throwable);
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }
}
