package com.evlelio.developer.northjerseylatestnews.ui.activity;

import android.content.BroadcastReceiver;

import com.alravik.android.news.ui.activity.MyApplication;
import com.evlelio.developer.northjerseylatestnews.receiver.PushIntentReceiver;

/**
 * {@link LocalApplication} is used to override getIntentReceiver method for push notifications.
 */
@SuppressWarnings("unused")
public class LocalApplication extends MyApplication {

    /**
     * Supplies this app's PushIntentReceiver subclass as the broadcast receiver class used for
     * push notifications.
     */
    @Override
    protected Class<? extends BroadcastReceiver> getIntentReceiver() {
        return PushIntentReceiver.class;
    }

}
