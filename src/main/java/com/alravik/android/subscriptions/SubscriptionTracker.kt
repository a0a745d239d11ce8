/*
 * Defines optional analytics callbacks for subscription and sign-in events. Every method has an
 * empty default, so subclasses override only what they need. The featureName overloads are
 * separate methods, so overriding one does not receive calls made to the other.
 */
package com.alravik.android.subscriptions

import android.content.Context

import com.android.billingclient.api.SkuDetails

abstract class SubscriptionTracker {
    open fun onSubscribe(context: Context, sku: String, orderId: String, skuDetails: SkuDetails?) {}
    open fun onSubscribe(featureName: String, context: Context, sku: String, orderId: String, skuDetails: SkuDetails?) {}
    open fun onSubscribeFailed(context: Context) {}
    open fun onSubscribeFailed(featureName: String, context: Context) {}
    open fun onSignInSuccess(userId: String, context: Context) {}
    open fun onSignInFailed(context: Context, networkError: Boolean) {}
    open fun onAccountCreated(userId: String, context: Context) {}
    open fun onSignOut(context: Context) {}
}
