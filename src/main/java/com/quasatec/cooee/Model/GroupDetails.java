package com.quasatec.cooee.Model;

/**
 * A member of a group with the member's role: owner, admin or member.
 */
public class GroupDetails {

    private String groupJid;
    private String userJid;
    private String role;

    public GroupDetails(String groupJid, String userJid, String role) {
        this.groupJid = groupJid;
        this.userJid = userJid;
        this.role = role;
    }

    public String getGroupJid() {
        return groupJid;
    }

    public String getUserJid() {
        return userJid;
    }

    public String getRole() {
        return role;
    }
}
