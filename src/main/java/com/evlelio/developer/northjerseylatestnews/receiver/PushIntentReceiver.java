package com.evlelio.developer.northjerseylatestnews.receiver;

/**
 * {@link PushIntentReceiver} handles push notifications and is an extension of
 * {@link com.alravik.android.news.receiver.PushIntentReceiver} from common frontend.
 */
@SuppressWarnings("unused")
public class PushIntentReceiver extends com.alravik.android.news.receiver.PushIntentReceiver {
    // Re-using the PushIntentReceiver that is a part of common frontend
}
