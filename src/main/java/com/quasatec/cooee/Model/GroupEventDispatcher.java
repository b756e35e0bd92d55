/*
 * A static listener registry shared by the whole process: fireonGrouplistener calls every
 * registered listener on the caller's thread, in registration order.
 */
package com.quasatec.cooee.Model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners that a group's members changed.
 */
public class GroupEventDispatcher {

    /**
     * Copy-on-write lets a listener unregister during a fire without breaking the loop, and a
     * listener added twice is called twice.
     */
    private static final List<GroupRventListener> listeners = new CopyOnWriteArrayList<>();

    public static void addGroupListener(GroupRventListener listener) {
        listeners.add(listener);
    }

    public static void removeGroupListener(GroupRventListener listener) {
        listeners.remove(listener);
    }

    public static void fireonGrouplistener() {
        for (GroupRventListener listener : listeners) {
            listener.onMemberLeftAddedListener();
        }
    }
}
