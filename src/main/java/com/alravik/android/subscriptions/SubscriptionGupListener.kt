/*
 * Reacts to the outcome of a GUP user request. On success it stores the returned user, recomputes
 * the stored access flags and reports sign-in events to the optional tracker. On error it clears
 * the login data and recomputes access. The ActionType only changes behaviour on error, where only
 * REQUEST_USER reports a failed sign-in.
 */
package com.alravik.android.subscriptions

import com.alravik.android.content.gup.entities.GupUser

class SubscriptionGupListener(private val subscriptionManager: SubscriptionManager, val tracker: SubscriptionTracker?, val type: ActionType) : GupListener {
    private val subscriptionStore: SubscriptionStore = subscriptionManager.subscriptionStore

    enum class ActionType {
        ACTIVATE_ACCESS, CREATE_ACCOUNT, LOGIN, REQUEST_USER
    }

    override fun onSuccess(user: GupUser, jsonUser: String) {
        // Reads whether the previous stored user was absent or anonymous before saveUserData
        // overwrites it; no stored user counts as new.
        val userData: GupUser? = subscriptionStore.getUserData()
        val newUser = userData?.isAnonymous ?: true
        subscriptionStore.saveUserData(user, jsonUser)
        // Runs after saving because updateSubscriptionAccess reads entitlements from the stored
        // user JSON.
        subscriptionStore.updateSubscriptionAccess()
        if (newUser) {
            subscriptionManager.syncAccessSubscription(user)
        }

        if (user.isNewlyCreated) {
            // The guid is read back from the freshly stored user rather than taken from the user
            // argument.
            val storedUser: GupUser? = subscriptionStore.getUserData()
            storedUser?.guid?.let {
                Gup.postAccountCreatedEvent(it)
            }
            tracker?.onAccountCreated(user.fireflyUserIdString, subscriptionManager.applicationContext)
        }
        // Sign-in success is reported only when the user carries a firefly id.
        user.fireflyUserIdString?.let { tracker?.onSignInSuccess(it, subscriptionManager.applicationContext) }
    }

    override fun onAuthenticated(llSessionKey: String?, sessionKey: String?) {
        subscriptionStore.saveUserLoginData(llSessionKey, sessionKey)
    }

    override fun onCancel() {}

    override fun onError(failOpen: Boolean, isNetworkError: Boolean) {
        if (failOpen) {
            SubscriptionStore.gupFailOpen()
        }
        // Clears both session keys, the GUP access flag and the stored user, then recomputes
        // access without them; deleteUserLoginData already recomputes once on its own.
        subscriptionStore.deleteUserLoginData()
        subscriptionStore.updateSubscriptionAccess()
        if (type == ActionType.REQUEST_USER) {
            tracker?.onSignInFailed(subscriptionManager.applicationContext, isNetworkError)
        }
    }
}
