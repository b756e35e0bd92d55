/*
 * Dispatches numbered app events to registered observers within one process. Observers register
 * per event id with addObserver, and postNotificationName calls each one's didReceivedNotification
 * with the id and any arguments. The three maps and the broadcasting counter are all guarded by
 * the observers map's lock. Because that lock is reentrant, a delegate may post, add or remove
 * during a broadcast on the same thread. Adds and removes made while a broadcast runs are queued
 * and replayed once the outermost broadcast ends.
 */
package com.quasatec.cooee.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageNotificationCenter {

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }

    /**
     * Maps an event id to its observers in registration order; an id's entry is dropped once its
     * list empties, so a lookup for an id with no observers returns null.
     */
    private HashMap<Integer, ArrayList<Object>> observers = new HashMap<Integer, ArrayList<Object>>();
    /**
     * Observers to remove per id, queued while broadcasting is above zero; each value is an
     * ArrayList even though the map declares Object.
     */
    private HashMap<Integer, Object> removeAfterBroadcast = new HashMap<Integer, Object>();
    /**
     * Observers to add per id, queued the same way and replayed after the removals.
     */
    private HashMap<Integer,Object> addAfterBroadcast = new HashMap<Integer,Object>();
    /**
     * Depth of nested broadcasts; any value above zero makes addObserver and removeObserver queue
     * instead of editing observers.
     */
    private int broadcasting = 0;
    /**
     * Event ids are taken from this counter in declaration order during static initialization, so
     * didReceivedNewMessages is 1, didReceivedChatNewMessages is 2 and so on; inserting or
     * reordering a constant renumbers every one after it.
     */
    private static int totalEvents = 1;
    public static final int didReceivedNewMessages = totalEvents++;
    public static final int didReceivedChatNewMessages = totalEvents++;
    public static final int updateInterfaces = totalEvents++;
    public static final int typing = totalEvents++;
    public static final int typingClose = totalEvents++;
    public static final int didLoadGroupName = totalEvents++;
    public static final int didGroupCreate = totalEvents++;
    public static final int closeChats = totalEvents++;
    public static final int messageState = totalEvents++;
    public static final int contactsDidLoaded = totalEvents++;
    public static final int chatDidCreated = totalEvents++;
    public static final int chatBackgroundChanged = totalEvents++;
    public static final int hideEmojiKeyboard = totalEvents++;
    public static final int recentImagesDidLoaded = totalEvents++;
    public static final int albumsDidLoaded = totalEvents++;
    public static final int FileDidLoaded = totalEvents++;
    public static final int didUpdatedConnectionState = totalEvents++;
    public static final int didReceiveSmsCode = totalEvents++;
    public static final int didReceiveNewPresence = totalEvents++;
    public static final int emojiDidLoaded = totalEvents++;
    public static final int didAvatarLoaded = totalEvents++;
    public static final int FileDidFailUpload = totalEvents++;
    public static final int FileUploadProgressChanged = totalEvents++;
    public static final int didLoadGroupMembers = totalEvents++;
    public static final int didGroupInfoMessage = totalEvents++;
    public static final int didLeftGroup = totalEvents++;
    public static final int didGroupContact = totalEvents++;
    public static final int recordStopped = totalEvents++;
    public static final int mainUserInfoChanged = totalEvents++;
    public static final int didNotificationSettingChanged = totalEvents++;
    public static final int stopEncodingService = totalEvents++;
    public static final int offlineMessage = totalEvents++;
    public static final int FilePreparingStarted = totalEvents++;
    public static final int FileNewChunkAvailable = totalEvents++;
    public static final int FilePreparingFailed = totalEvents++;
    public static final int VideoFileDidLoaded = totalEvents++;
    public static final int RestoreCompleted = totalEvents++;
    public static final int onTranslation = totalEvents++;
    public static final int onContactSelect = totalEvents++;
    public static final int onStatusUpdated = totalEvents++;

    
    private static volatile MessageNotificationCenter Instance = null;
    /**
     * Double-checked lazy creation: the volatile field makes the new instance visible to other
     * threads, and copying it into a local keeps the fast path to one volatile read.
     */
    public static MessageNotificationCenter getInstance() {
        MessageNotificationCenter localInstance = Instance;
        if (localInstance == null) {
            synchronized (MessageNotificationCenter.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MessageNotificationCenter();

                }
            }
        }
        return localInstance;
    }
    
    /**
     * Each registered observer must implement NotificationCenterDelegate, since it is cast on
     * delivery.
     */
    public void postNotificationName(int id, Object... args) {
        synchronized (observers) {
            broadcasting++;
            try {
                ArrayList<Object> objects = observers.get(id);
                if (objects != null) {
                    for (Object obj : objects) {
                        ((NotificationCenterDelegate) obj).didReceivedNotification(id, args);
                    }
                }
            } finally {
                broadcasting--;
            }
            // Only the outermost broadcast replays the queues, and removals run before additions,
            // so an observer added and then removed during one broadcast still ends up registered.
            if (broadcasting == 0) {
                if (!removeAfterBroadcast.isEmpty()) {
                    for (Map.Entry<Integer, Object> entry : removeAfterBroadcast.entrySet()) {
                        for (Object obj : (ArrayList<?>) entry.getValue()) {
                            // broadcasting is zero here, so removeObserver and addObserver edit
                            // observers directly instead of queuing again.
                            removeObserver(obj, entry.getKey());
                        }
                    }
                    removeAfterBroadcast.clear();
                }
                if(!addAfterBroadcast.isEmpty()){
                	for(Map.Entry<Integer, Object> entry : addAfterBroadcast.entrySet()){
                		for (Object obj : (ArrayList<?>) entry.getValue()) {
                			addObserver(obj, entry.getKey());
                		}
                	}
                	addAfterBroadcast.clear();
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private static void queueAfterBroadcast(HashMap<Integer, Object> queue, int id, Object observer) {
        ArrayList<Object> list = (ArrayList<Object>) queue.get(id);
        if (list == null) {
            list = new ArrayList<Object>();
            queue.put(id, list);
        }
        list.add(observer);
    }

    public void addObserver(Object observer,int id) {
        synchronized (observers) {
        	// The queue holds a list per id, so every request made during a broadcast is kept.
        	if(broadcasting != 0){
        		queueAfterBroadcast(addAfterBroadcast, id, observer);
        		return;
        	}
            ArrayList<Object> objects = observers.get(id);
            if (objects == null) {
                observers.put(id, (objects = new ArrayList<Object>()));
            }
            // An observer is held at most once per id; a repeat add is ignored.
            if (objects.contains(observer)) {
                return;
            }
            objects.add(observer);
        }
    }

   public void removeObserver(Object observer,int id) {
        synchronized(observers) {
            if (broadcasting != 0) {
                queueAfterBroadcast(removeAfterBroadcast, id, observer);
                return;
            }
            ArrayList<Object> objects = observers.get(id);
            if (objects != null) {
                objects.remove(observer);
                // Dropping the empty list keeps a null lookup as the only empty case that
                // postNotificationName has to handle.
                if (objects.size() == 0) {
                    observers.remove(id);
                }
            }
        }
    }
   
}
