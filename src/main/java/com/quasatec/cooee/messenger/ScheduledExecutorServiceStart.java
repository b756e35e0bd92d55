/*
 * Lazily creates one process-wide single-thread scheduler. It runs ConnectionManager's
 * initConnectionRunnable at once and then every 15 seconds, but only if a JID and password were
 * configured when the instance was first built. getInstance uses double-checked locking on a
 * volatile field, so the constructor, and with it the scheduling, runs once.
 */
package com.quasatec.cooee.messenger;

import com.quasatec.cooee.android.ExceptionHandlers;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionManager;

public class ScheduledExecutorServiceStart {
    private static volatile ScheduledExecutorServiceStart Instance = null;
    private final ScheduledExecutorService scheduler;

    private ScheduledExecutorServiceStart(){
        scheduler = Executors.newScheduledThreadPool(1);
        try{
            // With missing credentials the singleton is still created, but its scheduler stays
            // idle. Later getInstance calls return that same instance and schedule nothing.
            if(UserConfig.getJid() == null || UserConfig.getPassword() == null)
                return;
            scheduler.scheduleAtFixedRate(ConnectionManager.getInstance().initConnectionRunnable, 0, 15, TimeUnit.SECONDS);
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    public static ScheduledExecutorServiceStart getInstance() {
        // Reading the volatile field once into a local lets the common already-created case return
        // without taking the lock.
        ScheduledExecutorServiceStart localInstance = Instance;
        try {
            if (localInstance == null) {
                synchronized (ScheduledExecutorServiceStart.class) {
                    localInstance = Instance;
                    if (localInstance == null) {
                        Instance = localInstance = new ScheduledExecutorServiceStart();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return localInstance;
    }

}
