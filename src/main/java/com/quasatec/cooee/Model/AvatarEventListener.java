/*
 * Callbacks that EventDispatcher invokes on every registered listener, in registration order,
 * whenever the matching fire method is called.
 */
package com.quasatec.cooee.Model;

import org.jivesoftware.smack.packet.LoadGroupMember;

public interface AvatarEventListener {
    public void onAvatarloaded(String jid, byte bytes[]);

    public void onMembersloaded(LoadGroupMember group);

    public void onBlockedUser(boolean blocked);

    public void onLastSeen(Long when, String jid, String status);

    public void onVcardLoaded(String jid);

    public void onMemberAdded(String jid);
}
