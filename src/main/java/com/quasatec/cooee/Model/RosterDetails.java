/*
 * A mutable holder filled in parts by different callers, so most fields stay null unless a setter
 * or one of the three constructors sets them. Only getPresenceStatus and toString compute
 * anything: the first asks RosterController on every call, and the second joins the name and the
 * jid.
 */
package com.quasatec.cooee.Model;

import com.quasatec.cooee.android.RosterController;

/**
 * One conversation, contact or profile row: the jid with its names, last message and picture.
 */
public class RosterDetails {

    private String jid;
    private String name;
    private String nickName;
    private String count;
    private String message;
    private String messageid;
    private String messageStatus;
    private String mine;
    /**
     * Boxed, so null means no time was set.
     */
    private Long time;
    private String status;
    private String altNo;
    /**
     * Null until setRegistered runs, and because that setter takes a primitive it can never reset
     * the flag to null.
     */
    private Boolean registered;
    private byte[] bytes;
    private String localUrl;
    private String serverUlr;
    private String lastModified;

    public RosterDetails() {
    }

    /**
     * @param count unread message counter
     */
    public RosterDetails(String jid, String count) {
        this.jid = jid;
        this.count = count;
    }

    /**
     * A stored profile: picture paths, picture and the time it was last changed.
     */
    public RosterDetails(String jid, String localUrl, byte[] bytes, String serverUlr, String lastModified) {
        // Name, status and registered stay null with this constructor.
        this.jid = jid;
        this.localUrl = localUrl;
        this.bytes = bytes;
        this.serverUlr = serverUlr;
        this.lastModified = lastModified;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public String getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(String messageStatus) {
        this.messageStatus = messageStatus;
    }

    public String getMine() {
        return mine;
    }

    public void setMine(String mine) {
        this.mine = mine;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The same status text as setStatus.
     */
    public void setUserStatus(String status) {
        this.status = status;
    }

    public String getAltNo() {
        return altNo;
    }

    public void setAltNo(String altNo) {
        this.altNo = altNo;
    }

    public Boolean getRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        // Stores the array as given, and UserCell decodes it as the contact's picture.
        this.bytes = bytes;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getServerUlr() {
        return serverUlr;
    }

    public void setServerUlr(String serverUlr) {
        this.serverUlr = serverUlr;
    }

    /**
     * 1 while the jid is online, else 0.
     */
    public int getPresenceStatus() {
        // The controller is asked on each call, so the answer can change between calls, and any
        // non-null state counts as online.
        return RosterController.getInstance().getRosterState(jid) != null ? 1 : 0;
    }

    /**
     * What a search of the list matches: the name the row shows and the number behind it.
     */
    @Override
    public String toString() {
        // Name Ann with jid 123 gives "Ann 123", and a null name gives "123" alone, but an empty
        // name gives a leading space, as in " 123".
        return (name == null ? "" : name + " ") + jid;
    }
}
