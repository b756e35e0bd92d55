/*
 * Records notification ids in a static map, so every instance shares them, and answers whether an
 * id was already recorded. The id is both key and value, so adding an id twice keeps a single
 * entry.
 */
package com.quasatec.cooee.android;

import java.util.HashMap;

public class NotificationController {

	public static HashMap<String, String> notifications = new HashMap<String, String>();
	private static volatile NotificationController Instance = null;

	public NotificationController() {
	}

	/**
	 * Double-checked lazy creation of the single instance through the volatile field.
	 */
	public static NotificationController getInstance() {
		NotificationController localInstance = Instance;
		if (localInstance == null) {
			synchronized (RosterController.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new NotificationController();
				}
			}

		}
		return localInstance;
	}
	
	public void addNotification(String notification_id){
		
		try {
			if(notifications != null){
				notifications.put(notification_id, notification_id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
		
		
	}
	
	/**
	 * Also returns false when the lookup throws, after reporting the exception.
	 */
	public boolean isNotificationExists(String notification_id){
		
			try {
				return notifications.containsKey(notification_id);
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionHandlers.ServerExceptionNotifier(e);
			}
		return false;
	}


}
