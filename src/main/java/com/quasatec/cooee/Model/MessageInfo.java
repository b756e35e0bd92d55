package com.quasatec.cooee.Model;

/**
 * When a message was delivered to and read by one recipient.
 */
public class MessageInfo {

    public String packetId;
    public String jid;
    public long deleveryDate;
    public long readDate;
}
