/*
 * Holds one reply as a mutable pair of status code and body, set through setters and read through
 * getters; neither value is checked or converted.
 */
package com.quasatec.cooee.android;

/**
 * An HTTP reply: status code and body.
 */
public class APIResponse {

    private int statusCode;
    private String body;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
