package com.alravik.android.subscriptions

import com.alravik.android.content.gup.entities.GupUser

/**
 * Receives the outcome of a GUP sign-in flow or user request.
 */
interface GupListener {
    fun onSuccess(user: GupUser, jsonUser: String)
    fun onAuthenticated(llSessionKey: String?, sessionKey: String?)
    fun onCancel()
    fun onError(failOpen: Boolean, isNetworkError: Boolean)
}
