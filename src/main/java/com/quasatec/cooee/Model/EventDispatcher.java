package com.quasatec.cooee.Model;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.LoadGroupMember;

public class EventDispatcher {

    /**
     * This is a global static list. ArrayList allows duplicates, so a listener added twice is
     * called twice, and one remove drops only one entry.
     */
    public static final List<AvatarEventListener> listeners = new ArrayList< >();

    public static void addListeners(AvatarEventListener eventListener) {
        listeners.add(eventListener);
    }

    public static void removeListeners(AvatarEventListener eventListener) {
        listeners.remove(eventListener);
    }

    /**
     * fire on avatar loaded method
     *
     * @param from   user mater jid
     * @param avatar avatar image bytes
     */
    public static void fireOnavatarloaded(String from, byte avatar[]) {
        // Listeners are called in list order on the caller's thread. A callback must not add or
        // remove listeners here, because the for-each iterator would throw
        // ConcurrentModificationException. An exception from one listener skips all later ones.
        for (AvatarEventListener listener : listeners) {
            listener.onAvatarloaded(from, avatar);
        }
    }

    /**
     * fire on memberss load method
     * loads all member of group at once
     *
     * @param group object of the group collection
     */
    public static void fireOnMembersLoaded(LoadGroupMember group) {
        for (AvatarEventListener listener : listeners) {
            listener.onMembersloaded(group);
        }
    }

    /**
     * blocked user list load listener
     * used to call when user changes in in blocked list
     *
     * @param refresh is used to tell activity that should reload the list
     */
    public static void fireonBlockedUser(boolean refresh) {
        for (AvatarEventListener listener : listeners) {
            listener.onBlockedUser(refresh);
        }
    }

    public static void fireonLastSeenUser(Long when, String jid, String status) {
        for (AvatarEventListener listener : listeners) {
            listener.onLastSeen(when, jid, status);
        }
    }

    public static void fireonVcardLoaded(String jid) {
        for (AvatarEventListener listener : listeners) {

            listener.onVcardLoaded(jid);
        }
    }

    public static void fireonMemberAdded(String jid) {
        for (AvatarEventListener listener : listeners) {
            listener.onMemberAdded(jid);
        }
    }
}
