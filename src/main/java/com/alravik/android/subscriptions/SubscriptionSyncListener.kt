/*
 * Chains a GUP status response into a user-data request and stores the result. onResponse ignores
 * the status and requests user data with the session keys and anonymous id given at construction,
 * passing itself as the listener. onSuccess saves the user and recomputes the access flags. All
 * the error, cancel and authentication callbacks do nothing, so a failed sync leaves stored data
 * unchanged.
 */
package com.alravik.android.subscriptions

import com.alravik.android.content.ContentRetrievalListener
import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.content.gup.impl.GupStatus

class SubscriptionSyncListener(subscriptionManager: SubscriptionManager, private val llSessionKey: String?, private val sessionKey: String?, private val anonymousId: String?) : ContentRetrievalListener<GupStatus?>, GupListener {
    private val subscriptionStore: SubscriptionStore = subscriptionManager.subscriptionStore
    override fun onResponse(data: GupStatus?) {
        Gup.requestUserData(llSessionKey, sessionKey, anonymousId, this)
    }

    override fun onError(e: Exception?) {}
    override fun onSuccess(user: GupUser, jsonUser: String) {
        // No tracker events or access sync happen here, unlike in SubscriptionGupListener.
        subscriptionStore.saveUserData(user, jsonUser)
        subscriptionStore.updateSubscriptionAccess()
    }

    override fun onAuthenticated(llSessionKey: String?, sessionKey: String?) {
        // Not implemented
    }

    override fun onError(failOpen: Boolean, isNetworkError: Boolean) {
        // Not implemented
    }

    override fun onCancel() {
        // Not implemented
    }
}
