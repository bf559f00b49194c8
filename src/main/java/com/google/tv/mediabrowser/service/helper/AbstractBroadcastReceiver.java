/*
 * Lets a subclass name its actions once and then register, receive and unregister only those
 * actions. register builds the filter from getActions and records the context. unregister must
 * follow before the same receiver can register again.
 */
package com.google.tv.mediabrowser.service.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.google.common.base.Preconditions;
import com.google.tv.mediabrowser.MyLog;

import java.util.Set;

/**
 * Abstract helper class to make receiving broadcasts easier.
 */
public abstract class AbstractBroadcastReceiver extends BroadcastReceiver {

    /**
     * Non-null exactly while registered; unregister uses this context.
     */
    protected Context mContext;

    public AbstractBroadcastReceiver() {
        super();
    }

    /**
     * Get the list of actions that the subclass would like to handle
     * 
     * @return never null
     */
    protected abstract Set<String> getActions();

    /**
     * Request registration with the provided context.
     * <p/>
     * Only broadcasts from senders holding the
     * com.google.tv.mediabrowser.CAN_SEND_BROADCASTS permission are received.
     * 
     * @param context
     */
    public final void register(Context context) {
        Preconditions.checkState(mContext == null);
        IntentFilter filter = new IntentFilter();

        for (String action : getActions()) {
            filter.addAction(action);
        }
        // The new Handler uses the calling thread's looper, so onReceive runs on the thread that
        // called register. Only senders holding the given permission reach it.
        context.registerReceiver(this, filter, "com.google.tv.mediabrowser.CAN_SEND_BROADCASTS", new Handler());
        mContext = context;
    }

    /**
     * Unregister the receiver
     */
    public final void unregister() {
        Preconditions.checkState(mContext != null);
        mContext.unregisterReceiver(this);
        mContext = null;
    }

    /**
     * Passes intents whose action is handled on to onReceiveInternal
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        MyLog.d(this, "Received: " + intent);
        // getActions is called again on each broadcast, so the action is checked against the
        // current set rather than the one used for the filter.
        if (getActions().contains(intent.getAction())) {
            onReceiveInternal(intent);
        }
    }

    /**
     * Callback method. This will only be called if the action is contained in
     * the set returned by getActions()
     * 
     * @param intent
     */
    protected abstract void onReceiveInternal(Intent intent);
}
