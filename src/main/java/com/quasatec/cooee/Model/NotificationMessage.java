/*
 * A plain mutable pair of strings, filled either by the two-argument constructor or by the setters
 * after the empty one, with no value checked.
 */
package com.quasatec.cooee.Model;

/**
 * A stored notification: who it is from and its text.
 */
public class NotificationMessage {

    private String to;
    private String message;

    public NotificationMessage() {
    }

    public NotificationMessage(String to, String message) {
        this.to = to;
        this.message = message;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
