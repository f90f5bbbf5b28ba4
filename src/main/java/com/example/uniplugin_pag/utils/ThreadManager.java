/*
 * A process-wide singleton maps names to the threads it started; both methods synchronize on that
 * instance, so the map is never changed concurrently.
 */
package com.example.uniplugin_pag.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the plug-in's worker threads by name: createThread starts one, destroyThread interrupts
 * it and forgets it.
 */
public class ThreadManager {
    private static final ThreadManager INSTANCE = new ThreadManager();

    private final Map<String, Thread> threads = new HashMap<>();

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts runnable on a new thread named name and keeps it under that name.
     */
    public synchronized void createThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        // A reused name replaces the earlier entry, which keeps running but can no longer be
        // reached through destroyThread.
        threads.put(name, thread);
        thread.start();
    }

    public synchronized void destroyThread(String name) {
        Thread thread = threads.remove(name);
        if (thread != null) {
            thread.interrupt();
        }
    }
}
