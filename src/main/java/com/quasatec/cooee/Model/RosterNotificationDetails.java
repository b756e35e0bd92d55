/*
 * A mutable settings holder with only the default constructor, so each field is null until its
 * setter runs.
 */
package com.quasatec.cooee.Model;

/**
 * A conversation's notification settings: shown or not, muted until when, and the tone.
 */
public class RosterNotificationDetails {

    private String jid;
    /**
     * Boxed, so null means no mute time was set, and because setMuteTime takes a primitive it
     * cannot set the value back to null.
     */
    private Long muteTime;
    private String showNotification;
    private String tone;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public Long getMuteTime() {
        return muteTime;
    }

    public void setMuteTime(long muteTime) {
        this.muteTime = muteTime;
    }

    public String getShowNotification() {
        return showNotification;
    }

    public void setShowNotification(String showNotification) {
        this.showNotification = showNotification;
    }

    public String getTone() {
        return tone;
    }

    public void setTone(String tone) {
        this.tone = tone;
    }
}
