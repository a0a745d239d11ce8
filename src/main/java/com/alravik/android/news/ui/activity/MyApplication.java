package com.alravik.android.news.ui.activity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Resources;

import com.alravik.android.commonfrontend.R;
import com.alravik.android.news.receiver.PushIntentReceiver;
import com.alravik.android.subscriptions.SubscriptionManager;

/**
 * The common front end's application: sets up subscriptions from the app's settings and listens
 * for push broadcasts.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Resources resources = getResources();
        SubscriptionManager.initializeSharedPreferences(this);
        SubscriptionManager.initialize(this, resources.getBoolean(R.bool.gup_is_test),
                resources.getBoolean(R.bool.subscriptions_enabled), getString(R.string.gup_host),
                getString(R.string.gup_uaid), getString(R.string.custom_scheme), getString(R.string.access_sku));
        try {
            registerReceiver(getIntentReceiver().newInstance(), new IntentFilter(PushIntentReceiver.ACTION_PUSH),
                    RECEIVER_EXPORTED);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Push receiver can't be created", e);
        }
    }

    /**
     * The receiver class for push broadcasts; apps give their own subclass.
     */
    protected Class<? extends BroadcastReceiver> getIntentReceiver() {
        return PushIntentReceiver.class;
    }
}
