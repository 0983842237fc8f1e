/*
 * Keeps two parallel lists in which index i of the filters belongs to index i of the receivers.
 * Registering appends to both lists and unregistering removes from both, which keeps them aligned.
 * sendBroadcast matches under the lock, then delivers later on the main looper to one shared
 * instance bound to the application context.
 */
package com.belvalin.android.healthcity_wonders.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts inside this process: sendBroadcast hands the intent, on the main thread, to every
 * registered receiver whose filter matches it.
 */
public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, not the caller's, so an Activity passed here is
            // not held for the life of the process.
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        // Walks backwards so that removing index i does not shift entries not yet checked; a
        // receiver registered twice is removed from both slots.
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /** Queues the intent for the matching receivers; false when none matches. */
    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        for (int i = 0; i < receivers.size(); i++) {
            // IntentFilter.match returns a negative code on a mismatch, so >= 0 means the filter
            // accepts the action, type, scheme, data and categories.
            if (filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                targets.add(receivers.get(i));
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        // The target list is fixed before posting, so the receivers run later on the main thread,
        // one after another in registration order.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
